package com.evsatro.cloudikephotos

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.work.Configuration
import androidx.work.WorkManager
import com.backendstub.BackendServer
import com.backendstub.BackendState
import com.backendstub.PhotoState
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhotoManagerTest {

    private lateinit var server: BackendServer
    private lateinit var account: BackendState.Account
    private lateinit var photos: PhotoState

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        Logger.init(app, null)
        ShadowEnvironment.addExternalDir("sdcard")
        // Robolectric's default network is roaming cellular, which the photos client refuses.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        })
        WorkManager.initialize(app, Configuration.Builder().build())
        // As App.initComponents starts it, and PhotosHelper prepares it once signed in.
        PhotoManager.initialize(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", true)
        server = BackendServer().apply { start() }
        account = server.state.account("photos@example.com")
        photos = PhotoState.of(server)
        PhotoManager.prepare(server.url() + "/", server.state.openSession(account), account.id.toString(), "test")
    }

    /** PhotoManager, WorkManager and Logger keep their first setup for the JVM; undo them. */
    @After
    fun tearDown() {
        PhotoManager.logout().blockingAwait(10, TimeUnit.SECONDS)
        server.shutdown()
        PhotoManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.set(null, false)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        for (name in listOf("initialized", "loggers", "appContext")) {
            Logger::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "initialized") false else null)
        }
    }

    @Test
    fun backendScansFillTheTimelineByMonthNewestFirst() {
        val january = photos.addPhoto(account, JAN_2023, false, 100, "Izmir, Turkey")
        val march = photos.addPhoto(account, MAR_2023, false, 200, "Manisa, Turkey")
        val video = photos.addPhoto(account, MAR_2023 + DAY, true, 300, null)
        assertTrue(PhotoManager.timeline.scanBackend(true).blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(listOf(video.id, march.id, january.id), timeline().map { it.backendId })
        val months = PhotoManager.timeline.monthlySections.blockingFirst().flatMap { it.monthSections }
        // One section a month (January: one photo, March: two), as the month query groups them.
        assertEquals(listOf(1, 2), months.map { it.photoCount })

        // Another client adds one photo and moves one to the trash: the incremental scan follows.
        val april = photos.addPhoto(account, MAR_2023 + 30 * DAY, false, 400, null)
        photos.trash(march.id)
        assertTrue(PhotoManager.timeline.scanBackend(false).blockingAwait(10, TimeUnit.SECONDS))
        assertEquals(listOf(april.id, video.id, january.id), timeline().map { it.backendId })
    }

    private fun timeline() = page(PhotoManager.timeline.createPagingFlow())

    /** The items a list shows once the flow's first page has settled. */
    private fun <T : Any> page(flow: Flow<PagingData<T>>): List<T> = runBlocking(Dispatchers.IO) {
        val differ = AsyncPagingDataDiffer(object : DiffUtil.ItemCallback<T>() {
            override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        }, object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {}
            override fun onRemoved(position: Int, count: Int) {}
            override fun onMoved(fromPosition: Int, toPosition: Int) {}
            override fun onChanged(position: Int, count: Int, payload: Any?) {}
        }, Dispatchers.Unconfined, Dispatchers.Unconfined)
        val job = launch { differ.submitData(flow.first()) }
        var last = -1
        withTimeoutOrNull(5000) {
            while (true) {
                delay(300)
                if (differ.itemCount == last && last >= 0) break
                last = differ.itemCount
            }
        }
        job.cancel()
        differ.snapshot().items
    }

    companion object {
        const val DAY = 24 * 3600 * 1000L
        const val JAN_2023 = 1673000000000L
        const val MAR_2023 = 1678000000000L
    }
}
