/*
 * Backs an RxJava Observable of whether any subscription-expiring core event exists. On subscribe
 * it opens a Realm through LogBook and builds a query on the type key. It keeps the live results
 * so that a change listener can run the count again after each update. The Realm and listener stay
 * alive until the emitter's cancellable runs, so every subscription holds its own open Realm until
 * disposal.
 */
package com.evsatro.cloudikelogbook.timeline

import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.manager.LogBook
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults

// Emits whether a subscription-expiring event is stored, once on subscribe and again on every change.
internal class SubscriptionExpiringSource : ObservableOnSubscribe<Boolean> {
    private lateinit var realm: Realm

    private lateinit var query: RealmQuery<CoreEventModel>
    private lateinit var results: RealmResults<CoreEventModel>

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // The listener ignores the results it receives and calls hasExpiringEvents, which runs the
        // stored query again.
        val changeListener = RealmChangeListener<RealmResults<CoreEventModel>> { results ->
            notifyEmitter(emitter, this, results)
        }

        realm = LogBook.getInstance().openRealm()
        query = realm.where(CoreEventModel::class.java)
                .equalTo("type", CoreEventModel.Type.SUBSCRIPTION_EXPIRING.key)
        results = query.findAll()

        results.addChangeListener(changeListener)

        if (!emitter.isDisposed) {
            emitter.onNext(hasExpiringEvents())
        }

        // On disposal this removes the listener first and then closes the Realm opened above,
        // undoing subscribe in reverse order.
        emitter.setCancellable { disposeResults(this, changeListener) }
    }

    private fun notifyEmitter(emitter: ObservableEmitter<Boolean>, source: SubscriptionExpiringSource, results: RealmResults<CoreEventModel>) {
        emitter.onNext(source.hasExpiringEvents())
    }

    private fun disposeResults(source: SubscriptionExpiringSource, changeListener: RealmChangeListener<RealmResults<CoreEventModel>>) {
        source.results.removeChangeListener(changeListener)
        source.realm.close()
    }

    private fun hasExpiringEvents(): Boolean {
        // Counts live on each call rather than using a cached size. For example, one stored
        // expiring event gives a count of 1 and emits true.
        val count = query.count()

        return count > 0
    }
}
