/*
 * Wraps a Realm query as an RxJava stream of Unit signals that fire whenever the query's results
 * change, plus one optional signal right after subscribing. Subscribe gets a Realm from
 * FileManager, runs queryFun on it and attaches a listener. Disposal removes that listener and
 * closes the same Realm. Subscribers receive only a change signal and must query again for data.
 */
package com.evsatro.cloudikefiles.cache

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class QueryObservable<T> constructor(private val queryFun: (Realm) -> RealmResults<T>, private val emitInitial: Boolean = false)
    : ObservableOnSubscribe<Unit> {
    private lateinit var realm: Realm
    private lateinit var results: RealmResults<T>
    private lateinit var listener: ResultsListener<T>

    override fun subscribe(emitter: ObservableEmitter<Unit>) {
        realm = FileManager.instance.realm
        results = queryFun(realm)
        listener = ResultsListener(emitter)
        results.addChangeListener(listener)
        if (emitInitial) {
            emitter.onNext(Unit)
        }
        // Registered after all three lateinit fields are set, so release can always use them.
        emitter.setCancellable { release() }
    }

    private fun release() {
        results.removeChangeListener(listener)
        realm.close()
    }

    class ResultsListener<T>(private val emitter: ObservableEmitter<Unit>): RealmChangeListener<RealmResults<T>> {
        override fun onChange(modelList: RealmResults<T>) {
            emitChange(modelList)
        }

        fun emitChange(modelList: RealmResults<T>) {
            // A change can still arrive after disposal; it is logged and dropped rather than
            // emitted.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().warn("FsChangeObservable", "Emitter is disposed")
            } else {
                emitter.onNext(Unit)
            }
        }
    }

}
