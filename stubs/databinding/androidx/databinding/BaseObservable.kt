// Stands in for the data-binding runtime (androidx.databinding): an Observable that keeps its callbacks.
package androidx.databinding

open class BaseObservable : Observable {

    @Transient
    private var callbacks: PropertyChangeRegistry? = null

    @Synchronized
    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        (callbacks ?: PropertyChangeRegistry().also { callbacks = it }).add(callback)
    }

    @Synchronized
    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks?.remove(callback)
    }

    /** Tells the listeners that every property changed. */
    fun notifyChange() {
        synchronized(this) { callbacks }?.notifyCallbacks(this, 0, null)
    }
}
