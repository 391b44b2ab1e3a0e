/*
 * Declares a library Realm module whose schema holds only the SubscriptionItem class.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.realm

import com.evsatro.evsatro.subscriptions.inappbilling.model.SubscriptionItem
import io.realm.annotations.RealmModule

@RealmModule(classes = [SubscriptionItem::class], library = true)
class BillingRealmModule
