/*
 * Emits whether any storage-low event is stored, as a stream of Booleans. Subscribing opens a
 * Realm and a live result set of events of that type, then emits the current answer once and again
 * on every change to that set. Cancelling detaches the listener and closes the Realm.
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

class StorageLowObservable : ObservableOnSubscribe<Boolean> {

    private lateinit var realm: Realm
    private lateinit var query: RealmQuery<CoreEventModel>
    private lateinit var results: RealmResults<CoreEventModel>

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {

        val listener = RealmChangeListener<RealmResults<CoreEventModel>> {
            emitter.onNext(isStorageLow())
        }

        realm = LogBook.getInstance().openRealm()
        query = realm.where(CoreEventModel::class.java)
            .equalTo("type", CoreEventModel.Type.STORAGE_SPACE_LOW.key)
        results = query.findAll()
        results.addChangeListener(listener)

        if (!emitter.isDisposed) {
            emitter.onNext(isStorageLow())
        }

        emitter.setCancellable {

            results.removeChangeListener(listener)
            realm.close()
        }
    }

    private fun isStorageLow(): Boolean {

        // Counts again on each call, so a single stored event is enough to give true.
        return query.count() > 0L
    }
}
