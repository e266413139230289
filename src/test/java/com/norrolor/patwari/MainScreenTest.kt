/*
 * Covers MainActivity after sign-in: the drawer header and point label, drawer navigation,
 * back-button handling, the logout dialog and notification opening. Tests build the screen through
 * AppTest's mainActivity. choose performs a drawer action and then settles, and shown reads
 * whichever fragment currently sits in R.id.Container. Checks look at that fragment, the action
 * bar title, the point label's visibility, the local score tables and the started-intent queue.
 */
package com.norrolor.patwari

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.ixidev.gdpr.GDPRChecker
import com.norrolor.fragment.HomeFragment
import com.norrolor.fragment.LeaderBoardFragment
import com.norrolor.fragment.ProfileFragment
import com.norrolor.fragment.RuleFragment
import com.norrolor.fragment.SettingFragment
import com.norrolor.util.Constant
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.Container)

    /**
     * The toolbar's navigation (up) button is its only ImageButton child found here; first throws
     * if the toolbar has none.
     */
    private fun upArrow(main: MainActivity): View {
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
    }

    @Test
    fun mainShowsTheUserAndTheirPointsAndLoadsTheAdSettings() {
        // The point row is added and signIn is called before setup, because setup runs onCreate
        // and onResume, which read both.
        addPoints("0", "LU", 7)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        signIn()
        val main = controller.setup().get()
        val header = main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("Ramesh Meena", header.findViewById<TextView>(R.id.header_name).text.toString())
        assertEquals("ramesh@example.com", header.findViewById<TextView>(R.id.header_email).text.toString())
        waitFor("the picture") { header.findViewById<ImageView>(R.id.header_image).drawable?.javaClass?.simpleName == "PicassoDrawable" }
        assertEquals("7", main.findViewById<TextView>(R.id.txtPoint).text.toString())

        // Three more points, then pause and resume: the label now reads 7 + 3 = 10, showing the
        // total is re-read on resume.
        addPoints("0", "LU", 3)
        controller.pause().resume()
        assertEquals("10", main.findViewById<TextView>(R.id.txtPoint).text.toString())

        val adView = main.findViewById<LinearLayout>(R.id.adView)
        // AppTest.startServer turned all ad flags off and zeroed the counters, so the true flags,
        // IDs and count checked below can only have come from the settings reply that also loads
        // the banner.
        waitFor("the banner") { adView.childCount == 1 }
        assertTrue(adView.getChildAt(0) is AdView)
        assertTrue(Constant.isBanner && Constant.isInterstitial && Constant.isRewardVideoAds)
        assertEquals("banner-1", Constant.adMobBannerId)
        assertEquals("rewarded-1", Constant.adMobRewardVideoId)
        assertEquals(3, Constant.AD_COUNT_SHOW)
        assertEquals(GDPRChecker.Request.NON_PERSONALIZED, GDPRChecker.getRequest())
    }

    @Test
    fun drawerItemsOpenTheirScreensAndBackReturnsHome() {
        val main = mainActivity()
        assertTrue(main.shown() is HomeFragment)
        // Maps each drawer item to the fragment class it should show and the action bar title it
        // should set.
        val screens = mapOf(
            R.id.menu_go_profile to (ProfileFragment::class.java to "Profile"),
            R.id.menu_go_leader to (LeaderBoardFragment::class.java to "Leader Board"),
            R.id.menu_go_setting to (SettingFragment::class.java to "Settings")
        )
        for ((item, screen) in screens) {
            main.choose(item)
            assertTrue(screen.first.isInstance(main.shown()))
            assertEquals(screen.second, main.supportActionBar!!.title)
            assertEquals(View.GONE, main.findViewById<View>(R.id.txtPoint).visibility)
            // Settings is left through the toolbar up arrow and the other screens through back;
            // every path must land on HomeFragment titled Home with the point label visible again.
            if (item == R.id.menu_go_setting) upArrow(main).performClick() else main.onBackPressed()
            settle()
            assertTrue(main.shown() is HomeFragment)
            assertEquals("Home", main.supportActionBar!!.title)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtPoint).visibility)
        }
        // Choosing Home from the drawer while on Profile returns to home as well.
        main.choose(R.id.menu_go_profile)
        main.choose(R.id.menu_go_home)
        assertTrue(main.shown() is HomeFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtPoint).visibility)
        // The free-points item starts EarnPointActivity instead of swapping a fragment.
        main.choose(R.id.menu_go_free_point)
        assertEquals(EarnPointActivity::class.java.name, startedClass(main))
    }

    @Test
    fun backPopsPushedScreensThenTwoBacksOnHomeLeave() {
        val main = mainActivity()
        // Start pushes RuleFragment under the tag Rules onto the back stack. The first back pops
        // it, leaving an empty stack. On home, a single back does not finish the activity, but a
        // second one does.
        main.findViewById<View>(R.id.buttonStart).performClick()
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("Rules") is RuleFragment)
        assertEquals("Rules", main.supportActionBar!!.title)
        main.onBackPressed()
        settle()
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutAsksThenClearsTheLoginAndTheLocalTables() {
        // Five points are stored first, so clearing the local tables shows up as a change from 5
        // to 0.
        addPoints("1", "LU", 5)
        val main = mainActivity()
        main.choose(R.id.menu_go_logout)
        // Declining keeps the login and the points, and starts nothing.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(app.isLogin)
        assertEquals(5, database.totalScore)
        assertNull(started(main))

        main.choose(R.id.menu_go_logout)
        // Confirming clears the login flag and the local tables, opens SignInActivity and finishes
        // MainActivity.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(app.isLogin)
        assertEquals(0, database.totalScore)
        assertEquals(SignInActivity::class.java.name, startedClass(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun aTappedNotificationOpensTheAppOrItsLink() {
        // Three payloads are opened in turn. An external_link of "false" and a missing key both
        // start SplashActivity, while a URL starts ACTION_VIEW with that URL as data.
        OneSignal.openNotification(JSONObject().put("external_link", "false"))
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        OneSignal.openNotification(JSONObject().put("external_link", "https://example.com/notice"))
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.com/notice", link.dataString)

        OneSignal.openNotification(JSONObject())
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
