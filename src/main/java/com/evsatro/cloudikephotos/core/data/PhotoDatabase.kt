/*
 * Declares the Room database for photo data, with one DAO accessor per data group. It adds a
 * throttled transaction helper that spaces out the transactions run through it.
 */
package com.evsatro.cloudikephotos.core.data

import androidx.room.RoomDatabase
import com.evsatro.cloudikephotos.core.data.dao.AlbumDao
import com.evsatro.cloudikephotos.core.data.dao.FamilyDao
import com.evsatro.cloudikephotos.core.data.dao.FavoriteDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoCacheDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoMasterDao
import com.evsatro.cloudikephotos.core.data.dao.PhotoUploadDao
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoDao
import com.evsatro.cloudikephotos.search.CleanerDataSource
import com.evsatro.logging.Logger
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

abstract class PhotoDatabase : RoomDatabase() {
    abstract fun photoMasterDao(): PhotoMasterDao
    abstract fun familyDao(): FamilyDao
    abstract fun photoAttrDao(): FavoriteDao
    abstract fun albumDao(): AlbumDao
    abstract fun localFileDao(): PhotoCacheDao
    abstract fun uploadDao(): PhotoUploadDao
    abstract fun monthSectionDao(): PhotoDao
    abstract fun evsatroDao(): CleanerDataSource
    abstract fun mediaStoreDao(): DeletedPhotoDao

    /**
     * Time in epoch millis when the last throttled transaction finished. Its start value of 0
     * means the first call never waits.
     */
    private val lastCallTime = AtomicLong(0)

    // Runs the block in a transaction, keeping at least 700 ms between consecutive calls.
    @Synchronized
    fun <T> runThrottled(block: () -> T): T {
        // Example: if the last call finished 200 ms ago, waitTime is 500 and the thread sleeps 500
        // ms; zero or negative means no wait. Because the method is synchronized, the sleep holds
        // the lock and later callers queue behind it.
        val waitTime = 700 - (System.currentTimeMillis() - lastCallTime.get())
        if (waitTime > 0) {
            Logger.getDefaultLogger().info("PhDb", "Throttling for $waitTime millis")
            Thread.sleep(waitTime)
        }
        // The time is stored only after the transaction returns, so the gap counts from the end of
        // one transaction. A block that throws leaves lastCallTime unchanged.
        return runInTransaction(Callable { block.invoke() }).also {
            lastCallTime.set(System.currentTimeMillis())
        }
    }

    companion object
}
