// Stands in for the data-binding runtime (androidx.databinding): an observable boolean.
package androidx.databinding

class ObservableBoolean(@Volatile private var value: Boolean = false) : BaseObservable() {

    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
