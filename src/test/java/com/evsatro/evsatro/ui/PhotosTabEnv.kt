package com.evsatro.evsatro.ui

import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import com.evsatro.cloudikephotos.TestMediaStore
import com.evsatro.cloudikephotos.core.PhotoManager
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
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

    /** The device's media store, installed on first use. */
    val media by lazy { TestMediaStore.install() }

    /**
     * Device photos in the media store (as PhotoManagerTest.local puts them: each in the camera folder
     * named in buckets, DCIM/<bucket>, whose buckets the scan enables), read in by the app's own scan
     * once the user has let it read the device's media; then the battery level the uploads wait for.
     * Each is a photo or a video.
     */
    fun localPhotos(vararg videos: Boolean, buckets: List<String> = videos.map { "Camera" }): List<ByteArray> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val files = videos.mapIndexed { i, video ->
            val file = File(Environment.getExternalStorageDirectory(), "DCIM/${buckets[i]}/$i." + if (video) "mp4" else "jpg").apply { parentFile!!.mkdirs() }
            file.writeBytes(ByteArray(1000 + i).also { java.util.Random(i.toLong()).nextBytes(it) })
            media.put(file, if (video) "video/mp4" else "image/jpeg", JAN_2023 + i)
            file.path
        }
        // A scan begun before they were put in (the tab's) ends without them: the reload is asked again until one reads them.
        fun scanned() = PhotoManager.timeline.getPhotoItemsInRange(0..Long.MAX_VALUE).blockingFirst().mapNotNull { it.localPath }.containsAll(files)
        settle(every = { PhotosHelper.reloadLocal() }) { scanned() }
        assertTrue(scanned())
        battery()
        return files.map { File(it).readBytes() }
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
