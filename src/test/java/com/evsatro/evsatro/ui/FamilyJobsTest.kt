/*
 * Tests the family features opened from the More tab's banner, in three Robolectric classes, each
 * in its own sandbox. FamilyEnv extends AlbumsEnv with helpers. openMoreTab opens Photos, waits
 * for its home screen and switches to More. openMembers waits for the banner to show an existing
 * family, then taps its icon and waits for two member rows. names reads the member names from the
 * rows on screen. Each test changes the server's family state, through photos or FamilyRoutes or
 * by clicking, then settles until the screens show the change.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.backendstub.FamilyRoutes
import com.evsatro.evsatro.StartTestApp
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import com.evsatro.evsatro.ui.more.MoreRootFragment
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.family.AddPhotosFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineDateFormatter
import com.evsatro.evsatro.work.ConnectionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The family jobs from the More tab's family banner, against the stand-in's families. */
abstract class FamilyEnv : AlbumsEnv() {
    /** The app opens on Photos (which starts the photos sync), then the More tab is chosen. */
    fun openMoreTab(): NavActivity {
        // Opens ConnectionManager's connection with the session token from PreferencesStore before
        // any screen is shown.
        ConnectionManager.initConnection(PreferencesStore.getAuthToken())
        return openPhotosTab().apply {
            // The tab switch waits until the Photos home screen is resumed, so it never races the
            // first screen's start.
            settle { find<PhotosHomeFragment>()?.isResumed == true }
            // Setting selectedItemId selects the More destination as a tap on its bottom-bar item
            // would.
            findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.fragment_more
        }
    }

    fun NavActivity.bannerTitle() = find<MoreHomeFragment>()?.view?.findViewById<TextView>(R.id.family_banner_title)?.text?.toString()

    /** The family banner's icon opens the members screen, here of the owner and one member. */
    fun NavActivity.openMembers(): ManageFamilyFragment {
        // The banner must have loaded a title other than the create text, which means a family
        // exists before the icon is tapped. The assert calls only check anything when JVM
        // assertions are enabled.
        settle { bannerTitle() != null && bannerTitle() != getString(R.string.a_family_createCollection_title) }
        assert(findViewById<View>(R.id.family_banner_icon).performClick())
        // Two rows match the owner plus the one member that each caller joins beforehand.
        settle { find<ManageFamilyFragment>()?.names()?.size == 2 }
        return find<ManageFamilyFragment>()!!
    }

    fun ManageFamilyFragment.names(): List<String> {
        // Reads only the recycler's attached children, which is enough for the two or three
        // members these tests show.
        val rv = requireView().findViewById<RecyclerView>(R.id.membersRecycler)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.memberName).text.toString() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.familycreate"])
class FamilyCreateTest : FamilyEnv() {
    @Test
    fun theBannerCreatesAFamilyThePhotosPickedNextGoToItsTimelineAndItsAlbumsShow() {
        val first = photos.addPhoto(account, JAN_2023, false, 100, null)
        val second = photos.addPhoto(account, MAR_2023, false, 200, null)
        val activity = openMoreTab()
        val create = activity.getString(R.string.a_family_createCollection_title)
        settle { activity.bannerTitle() == create }
        assert(activity.findViewById<View>(R.id.family_banner).performClick())

        // The family is read from the server only after the picker has loaded, by which time the
        // banner tap has created it; the !! fails the test otherwise.
        settle { activity.find<AddPhotosFragment>()?.getAdapter()?.itemCount == 4 }
        val family = photos.familyOf(account.id)!!
        // The album is made on the server while the picker is open, so the albums page later has
        // to fetch it.
        photos.addAlbum(family.shared, "Holiday")
        activity.find<AddPhotosFragment>()!!.pick(first.id, second.id)
        assert(activity.findViewById<View>(R.id.toolbar_confirm).performClick())
        // Done, the family's photos open (the photos screens in the More tab).
        val more = activity.find<MoreRootFragment>()!!
        settle { more.all().any { it is PhotosHomeFragment && it.isResumed } }
        // The family's copies are the photos owned by its shared owner, newest original date
        // first, the same order the timeline uses. A count of 2 means each picked photo was copied
        // once.
        val copies = photos.photos.values.filter { it.ownerId == family.shared.id }.sortedBy { -it.createdOriginal }.map { it.id }
        assertEquals(2, copies.size)
        assert(more.all().none { it is AddPhotosFragment })
        fun timeline() = more.all().filterIsInstance<TimelineFragment>().lastOrNull { it.isResumed }
        settle { timeline()?.getAdapter()?.itemCount == 4 }
        val (mar, jan) = listOf(MAR_2023, JAN_2023).map { TimelineDateFormatter.formatTimelineHeader(it) }
        // The rows expected are the March header, the March copy, the January header and the
        // January copy: newest month first, each header followed by its photo.
        assertEquals(listOf(mar, copies[0], jan, copies[1]), timeline()!!.rows())

        // Its albums page lists the family's albums (one made meanwhile on another device).
        assert(activity.findViewById<View>(R.id.toolbar_btn_right).performClick())
        fun albums() = more.all().filterIsInstance<AlbumsFragment>().lastOrNull { it.isResumed }
        settle { albums()?.names() == listOf("Holiday") }
        assertEquals(listOf("Holiday"), albums()?.names())

        // Adding more from its timeline and closing comes back to one family home: one back reaches More.
        assert(more.all().filterIsInstance<TimelineFragment>().last().requireView().findViewById<View>(R.id.add_family_photos_button).performClick())
        settle { activity.find<AddPhotosFragment>()?.isResumed == true }
        assert(activity.findViewById<View>(R.id.toolbar_close).performClick())
        settle { more.all().any { it is PhotosHomeFragment && it.isResumed } }
        // After the picker is closed, a single popBackStack on the More nav host must reach the
        // More home screen.
        val moreNav = (more.childFragmentManager.findFragmentById(R.id.more_nav_host) as NavHostFragment).navController
        moreNav.popBackStack()
        assertEquals(R.id.fragment_more_home, moreNav.currentDestination?.id)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.familymanage"])
class FamilyManageTest : FamilyEnv() {
    @Test
    fun membersAreListedInvitedJoinLiveAndOneIsRemoved() {
        // The signed-in account owns the family, and kid is joined to it before any screen opens.
        val family = photos.addFamily(account, "Ours", true)
        val kid = server.state.account("kid@example.test")
        photos.join(family, kid)
        val activity = openMoreTab()
        val manage = activity.openMembers()

        manage.click(R.id.inviteButton)
        // The share is started as a chooser, so the invite intent is read from its EXTRA_INTENT.
        val invite = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the server URL plus "/invite?fchash=i" and the family id; a family id
        // of 7 gives ".../invite?fchash=i7".
        assertEquals("${server.url()}/invite?fchash=i${family.id}", invite.getStringExtra(Intent.EXTRA_TEXT))

        // Another account opens the link: the backend tells the family's devices, and the list grows.
        val gran = server.state.account("gran@example.test")
        // gran joins through the same hash the link carries. Nothing is clicked, so the list must
        // grow to 3 from the server's side.
        FamilyRoutes.join(server, "i${family.id}", gran)
        settle { manage.names().size == 3 }
        assert("user ${gran.id}" in manage.names())

        val rv = manage.requireView().findViewById<RecyclerView>(R.id.membersRecycler)
        // The kid's row is found by its index in names(), which lists rows in child order.
        rv.getChildAt(manage.names().indexOf("user ${kid.id}")).findViewById<View>(R.id.memberAction).performClick()
        // button1 is the dialog's positive button, which confirms the removal.
        clickInDialog(android.R.id.button1)
        settle { manage.names().size == 2 }
        // Checks the server's member map, not just the screen, for the kid's removal.
        assertEquals(false, kid.id in family.members.values)

        // The owner leaving from their own row deletes the family cloud, and the banner offers "create" again.
        rv.getChildAt(manage.names().indexOf("user ${account.id}")).findViewById<View>(R.id.memberAction).performClick()
        clickInDialog(android.R.id.button1)
        settle { activity.bannerTitle() == activity.getString(R.string.a_family_createCollection_title) }
        assertEquals(activity.getString(R.string.a_family_createCollection_title), activity.bannerTitle())
        assertEquals(null, photos.familyOf(account.id))
    }
}

/** What the owner does elsewhere (the web, another device) reaches the open screens by websocket. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartTestApp::class, instrumentedPackages = ["com.evsatro.evsatro.familyevents"])
class FamilyEventsTest : FamilyEnv() {
    @Test
    fun aMemberRemovedAndTheFamilyDeletedElsewhereUpdateTheOpenMembersScreenAndBanner() {
        val family = photos.addFamily(account, "Ours", true)
        val kid = server.state.account("kid@example.test")
        photos.join(family, kid)
        val activity = openMoreTab()
        val create = activity.getString(R.string.a_family_createCollection_title)
        val manage = activity.openMembers()

        // The kid is removed on the server through FamilyRoutes, with no click on this device; the
        // open screen must drop to the owner alone.
        FamilyRoutes.remove(server, family, kid.id)
        settle { manage.names() == listOf("user ${account.id}") }
        assertEquals(listOf("user ${account.id}"), manage.names())

        // The family gone, its members screen closes and the banner offers "create" again.
        FamilyRoutes.delete(server, family)
        settle { activity.bannerTitle() == create }
        assertEquals(create, activity.bannerTitle())
        // find returns null once the members screen has closed.
        assertEquals(null, activity.find<ManageFamilyFragment>())
    }
}
