package com.evsatro.evsatro.ui

import android.content.ContentUris
import android.content.Intent
import android.os.BatteryManager
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanDaoHelper
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanItem
import com.evsatro.cloudikephotos.util.CryptoUtil
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ui.PlayerView
import com.BackendConfig
import com.backendstub.BackendServer
import com.backendstub.PhotoState
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.preview.PreviewFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.ui.photos.utils.isUnset
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The Photos tab as NavActivity opens it (PhotosRootFragment, the photos graph's home screen and
 * its Timeline page) against the stand-in's photos: each test class runs in a sandbox of its own,
 * since the photos library keeps its first session and server for the JVM.
 */
abstract class PhotosTabEnv {
    val server = BackendServer()
    lateinit var photos: PhotoState
    lateinit var account: com.backendstub.BackendState.Account

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BackendConfig.SETTING, server.url())
        account = server.state.account("photos@example.test")
        photos = PhotoState.of(server)
        PreferencesStore.setAuthToken(server.state.openSession(account))
        PreferencesStore.setProfileUserId(account.id)
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** The device's network (validated, not roaming) on the transport, as its registered callbacks hear. */
    fun network(transport: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    fun settle(every: () -> Unit = {}, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        var tick = 0
        while (!until() && System.currentTimeMillis() < end) {
            if (tick++ % 50 == 0) every()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    fun Fragment.all(): List<Fragment> = listOf(this) + childFragmentManager.fragments.flatMap { it.all() }

    inline fun <reified T : Fragment> NavActivity.find(): T? =
        supportFragmentManager.fragments.flatMap { it.all() }.filterIsInstance<T>().lastOrNull()

    fun openPhotosTab(): NavActivity = Robolectric.buildActivity(NavActivity::class.java).setup().get()

    /** The timeline's rows: a month header's text, or a photo's backend id. */
    fun TimelineFragment.rows() = getAdapter().snapshot().map {
        if (it!!.isUnset()) TimelineDateFormatter.formatTimelineHeader(it.createdAt) else it.backendId
    }

    /** The upload status widget's title, or null while it is hidden. */
    fun TimelineFragment.widget(): String? = requireView().let { v ->
        v.findViewById<View>(R.id.status_widget_layout).takeIf { it.visibility == View.VISIBLE }
            ?.let { v.findViewById<android.widget.TextView>(R.id.status_widget_title).text.toString() }
    }

    /**
     * Device photos as the local scan stores them (as PhotoManagerTest.local does: an enabled bucket,
     * each file readable by path and by media Uri), then the battery level the uploads wait for.
     * Each is a photo or a video, in the bucket of its place in buckets.
     */
    fun localPhotos(vararg videos: Boolean, buckets: List<String> = videos.map { "Camera" }): List<ByteArray> {
        val app = RuntimeEnvironment.getApplication()
        val db = PhotoManager.getDatabase(false)
        // The app's scan of the device gallery runs first and ends (it finds no MediaStore rows here).
        PhotosHelper.reloadLocal()
        settle { PhotoManager.uploadController.scanStatus.value!!.localScanStatus.let { it == ScanStatus.Status.FAILED || it == ScanStatus.Status.SUCCEEDED } }
        val files = videos.mapIndexed { i, video ->
            val bytes = ByteArray(1000 + i).also { java.util.Random(i.toLong()).nextBytes(it) }
            val file = java.io.File(app.cacheDir, "$i." + if (video) "mp4" else "jpg").apply { writeBytes(bytes) }
            val type = if (video) LocalMediaTypeContainer.VIDEO else LocalMediaTypeContainer.PHOTO
            shadowOf(app.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(type.contentUri, i + 1L)) { bytes.inputStream() }
            LocalScanItem(i + 1L, file.path, buckets[i], JAN_2023 + i, JAN_2023, file.lastModified(), 0.0, 0.0, 1600, 1200, bytes.size.toLong(),
                if (video) "video/mp4" else "image/jpeg", type.mediaType, false, CryptoUtil.formatSha1(CryptoUtil.getDigest("SHA1").digest(bytes)))
        }
        Completable.fromAction {
            db.photoAttrDao().insertBuckets(buckets.distinct().map { BucketEntity(it, "DCIM/$it", it, true) })
            LocalScanDaoHelper().run { initNonExistingFileIds(db); processLocalItems(files, db) }
        }.subscribeOn(Schedulers.io()).blockingAwait()
        // What the scan signals once it has stored them.
        PhotoManager.uploadController.localGalleryFirstChunkRead.onNext(true)
        PhotoManager.uploadController.scanStatus.run { onNext(value!!.copy(localScanStatus = ScanStatus.Status.SUCCEEDED)) }
        battery()
        return files.map { java.io.File(it.path).readBytes() }
    }

    /** The battery level (percent, not charging) that the upload controller waits for: a sticky broadcast. */
    fun battery(level: Int = 80) {
        val app = RuntimeEnvironment.getApplication()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
    }

    companion object {
        const val DAY = 24 * 3600 * 1000L
        const val JAN_2023 = 1673000000000L
        const val MAR_2023 = 1678000000000L
    }
}
