package com.evsatro.evsatro.ui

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
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        })
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(BackendConfig.SETTING)
    }

    fun settle(every: () -> Unit = {}, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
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

    companion object {
        const val DAY = 24 * 3600 * 1000L
        const val JAN_2023 = 1673000000000L
        const val MAR_2023 = 1678000000000L
    }
}
