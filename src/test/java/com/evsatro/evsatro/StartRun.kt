/*
 * Runs the app's start path end to end and writes each screen it reaches under target/start. It
 * starts a BackendServer seeded with an account, three photos and a folder, reports a validated
 * Wi-Fi network and grants the needed permissions. Robolectric does not launch started activities,
 * so each step reads the Intent the previous screen started and builds the next activity from it.
 * The path runs through login, its sign-in and plans requests, first-run setup and every bottom
 * tab. Native graphics mode lets draw produce real pixels for the PNGs.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.BackendConfig
import com.backendstub.BackendServer
import com.backendstub.FileRoutes
import com.backendstub.PhotoState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evsatro.evsatro.ui.NavActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vestel.cloud.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.evsatro.evsatro.subscriptions.SubscriptionsActivity
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not one of the tests): starts the backend stand-in, boots the app
 * from its launcher, signs in with a stand-in account and writes what each screen it reaches
 * shows (view tree as text, and a PNG) under app/target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.start"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    /**
     * The path is relative to the working directory, and the folder is created when the class is
     * constructed.
     */
    private val out = File("target/start").apply { mkdirs() }

    /**
     * Depth-first and indented two spaces per level. A hidden view is skipped together with its
     * whole subtree. runCatching is needed because getResourceEntryName throws for ids that are
     * not resource entries. Each line reads like: indent, class name, #id, [WxH], then any quoted
     * text.
     */
    private fun tree(v: View, depth: Int, sb: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        sb.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        if (v.id != View.NO_ID) runCatching { sb.append(" #").append(v.resources.getResourceEntryName(v.id)) }
        sb.append(" [${v.width}x${v.height}]")
        if (v is TextView && v.text.isNotEmpty()) sb.append(" \"").append(v.text).append('"')
        sb.append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) tree(v.getChildAt(i), depth + 1, sb)
    }

    private fun write(name: String, activity: Activity) {
        // Idling first lets pending layout and posted updates land before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        File(out, "$name.txt").writeText(StringBuilder().also { tree(root, 0, it) }.toString())
        // createBitmap rejects a zero width or height, so a view not yet laid out still gets a 1x1
        // image.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Polls for up to 10 seconds for a started-for-result activity with this request code. Reading
     * nextStartedActivityForResult consumes each entry, so entries with other codes are discarded.
     * Idling between reads lets background results post the next start. A timeout fails with the
     * request code in the message.
     */
    private fun next(activity: Activity, requestCode: Int): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(activity).nextStartedActivityForResult?.let { if (it.requestCode == requestCode) return it.intent }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        error("screen $requestCode not opened")
    }

    @Test
    fun run() {
        val server = BackendServer().apply { start() }
        System.setProperty(BackendConfig.SETTING, server.url())
        val account = server.state.account("start@example.test")
        // Photos and a folder on the stand-in, and a device online on Wi-Fi, for the tabs to show
        val photos = PhotoState.of(server)
        // Three photos 30 days apart. Month 1 gives 1_600_000_000_000 + 2_592_000_000 =
        // 1_602_592_000_000 ms.
        for (month in 1L..3L) photos.addPhoto(account, month * 30 * 86_400_000L + 1_600_000_000_000L, false, 1000, "Izmir")
        FileRoutes.store(server).put(account.id, "/Documents", true, null)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network reports Wi-Fi, internet, validated and not roaming.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) shadowOf(it).addCapability(c)
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // MainActivity's first started Intent is the one LoginActivity is built from.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        write("1-login", login)
        // The screen login opened under request code 101 is answered with RESULT_OK and the
        // account's name, as a Google sign-in result.
        shadowOf(login).receiveResult(next(login, 101), Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "start@example.test"))
        val plansIntent = next(login, 100)
        write("2-subscriptions", Robolectric.buildActivity(SubscriptionsActivity::class.java, plansIntent).setup().get())
        // After the plans screen is captured, login receives a cancel for it and then starts the
        // first-run setup screen.
        shadowOf(login).receiveResult(plansIntent, Activity.RESULT_CANCELED, null)
        val setup = Robolectric.buildActivity(PreloaderActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        write("3-first-run-setup", setup)
        // Clicking skip makes the setup screen start NavActivity, whose Intent the next line
        // takes.
        setup.findViewById<View>(ViewIds.Id.buttonSkip).performClick()
        val nav = Robolectric.buildActivity(NavActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        val tabs = listOf(R.id.fragment_photos to "4-photos", R.id.fragment_contacts to "5-contacts",
            R.id.fragment_cleaning to "6-cleaner", R.id.fragment_files to "7-files", R.id.fragment_more to "8-more")
        for ((item, name) in tabs) {
            nav.findViewById<BottomNavigationView>(ViewIds.bottom_nav_view).selectedItemId = item
            val end = System.currentTimeMillis() + 3_000
            // Each tab gets a fixed 3 seconds of sleeping and idling so its loads can finish
            // before capture.
            while (System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            write(name, nav)
        }
        server.shutdown()
    }
}
