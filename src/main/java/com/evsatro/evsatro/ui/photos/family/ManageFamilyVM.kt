/*
 * Supplies the manage-family screen by subscribing, at construction, to two familyManager streams.
 * Member lists go to LiveData through postValue, so emissions on any thread are delivered on the
 * main thread. The latest family is kept in familyItem. An error on either stream is reported
 * through onOperationFailed with handle = true, and that stream then stops emitting. Both
 * subscriptions are held in one CompositeDisposable, which is cleared when the view model is
 * cleared.
 */
package com.evsatro.evsatro.ui.photos.family

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

class ManageFamilyVM : ViewModel() {
    private val disposables = CompositeDisposable()

    private val membersMutable = MutableLiveData<List<FamilyMemberItem>>()
    val members: LiveData<List<FamilyMemberItem>> = membersMutable

    /**
     * This stays null until observeFamily first emits. It is written from the stream's callback
     * without synchronisation.
     */
    var familyItem: FamilyItem? = null

    init {
        PhotoManager.familyManager.apply {
            disposables += observeFamilyMembers()
                .subscribeBy(
                    onError = { error ->
                        App.getInstance().onOperationFailed(error, "Obtain family members", handle = true)
                    },

                    onNext = { data ->
                        membersMutable.postValue(data)
                    }
                )
            disposables += observeFamily()
                .subscribeBy(
                    onError = { error ->
                        App.getInstance().onOperationFailed(error, "Obtain FamilyItem", handle = true)
                    },

                    onNext = {
                        familyItem = it.value as FamilyItem
                    }
                )
        }

    }

    override fun onCleared() {
        // Clearing disposes both subscriptions, so no further postValue or familyItem writes
        // happen after the screen is gone.
        disposables.clear()
        super.onCleared()
    }
}
