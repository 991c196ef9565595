// Stands in for the data-binding runtime (androidx.databinding): notifies property change callbacks.
package androidx.databinding

class PropertyChangeRegistry : CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void?>(NOTIFIER) {

    fun notifyChange(observable: Observable, propertyId: Int) {
        notifyCallbacks(observable, propertyId, null)
    }

    private companion object {
        val NOTIFIER = object : NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void?>() {
            override fun onNotifyCallback(callback: Observable.OnPropertyChangedCallback, sender: Observable, arg: Int, arg2: Void?) {
                callback.onPropertyChanged(sender, arg)
            }
        }
    }
}
