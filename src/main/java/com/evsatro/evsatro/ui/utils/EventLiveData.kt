/*
 * Each observer added through observe or observeForever is wrapped in an EventObserver and kept in
 * a set, so a value set afterwards reaches each observer at most once. setValue flags every
 * wrapper as pending before the base class dispatches. removeObserver accepts either a wrapper or
 * the original observer.
 */
package com.evsatro.evsatro.ui.utils

import androidx.collection.ArraySet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

@Suppress("UNCHECKED_CAST")
class EventLiveData<T: ConsumableValue<*>>: MutableLiveData<T>() {

    private val observers = ArraySet<EventObserver<T>>()

    // Every registered observer becomes eligible for exactly the next value
    override fun setValue(value: T) {
        observers.forEach { it.markPending() }
        // The flags must be set first, because the base call delivers to active wrappers right
        // away.
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val wrapper = EventObserver(observer)
        observers.add(wrapper)
        super.observe(owner, wrapper)
    }

    override fun observeForever(observer: Observer<in T>) {
        val wrapper = EventObserver(observer)
        observers.add(wrapper)
        super.observeForever(wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        if (observer is EventObserver<*>) {
            observers.remove(observer as EventObserver<T>)
            super.removeObserver(observer)
            return
        }
        // A plain observer was registered only as its wrapper, so the first wrapper holding it is
        // removed from both the set and LiveData.
        val iterator = observers.iterator()
        while (iterator.hasNext()) {
            val w = iterator.next()
            if (w.wrappedObserver == observer) {
                iterator.remove()
                super.removeObserver(w)
                break
            }
        }
    }
}
