// Stands in for the data-binding runtime (androidx.databinding): an observable value holder.
package androidx.databinding

open class ObservableField<T>(@Volatile private var value: T? = null) : BaseObservable() {

    fun get(): T? = value

    fun set(value: T?) {
        if (value !== this.value) {
            this.value = value
            notifyChange()
        }
    }
}
