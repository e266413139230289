/*
 * Robolectric tests of how points are earned: the earn screen's rate, website and share rows, the
 * reward ads, and the lucky wheel. Each test checks the screen's total, the local database and,
 * through post("user_data"), the server. earn() signs in before it builds the activity, so every
 * earn screen opens for a signed-in user. serverHas looks for the level 0, question LU entry that
 * carries a given number of points. The last test stops the server and checks that points are
 * still added locally.
 */
package com.norrolor.patwari

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.norrolor.util.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PointsTest : AppTest() {
    private fun earn(): Activity {
        signIn()
        return Robolectric.buildActivity(EarnPointActivity::class.java).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility

    /**
     * Matches the exact JSON text of one entry, so a different key order, or points not sent as a
     * string, would not count as a match.
     */
    private fun serverHas(points: Int) = post("user_data", "user_id" to 1).contains("{\"level_id\":\"0\",\"question_id\":\"LU\",\"points\":\"$points\"}")

    /**
     * Rate and website each add 2 at once, but share's 2 arrive only with its result, even a
     * cancelled one. The total goes 2 after rate, 4 after website, stays 4 once the share starts,
     * then becomes 6. Three server entries with points 2 split the reply into four parts. A fresh
     * screen then shows all three ticks again.
     */
    @Test
    fun rateWebsiteAndShareEachAddTwoPointsOnce() {
        val earn = earn()
        assertEquals(listOf("2", "2", "2", "5", "3"), listOf(R.id.txtPointRate, R.id.txtPointShare, R.id.txtPointWebsite, R.id.txtPointVideoAds, R.id.txtPointPageAds).map { earn.text(it) })
        assertEquals("0", earn.text(R.id.txtPoint))

        earn.findViewById<View>(R.id.txtPointRate).performClick()
        assertEquals("market://details?id=com.norrolor.patwari", started(earn)!!.dataString)
        assertEquals("2", earn.text(R.id.txtPoint))
        assertEquals(View.VISIBLE, earn.shown(R.id.imageTickRate))
        assertEquals(View.INVISIBLE, earn.shown(R.id.txtPointRate))

        earn.findViewById<View>(R.id.txtPointWebsite).performClick()
        assertEquals(Intent.ACTION_VIEW, started(earn)!!.action)
        assertEquals(View.VISIBLE, earn.shown(R.id.imageTickWebsite))

        earn.findViewById<View>(R.id.txtPointShare).performClick()
        val share = started(earn)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("4", earn.text(R.id.txtPoint))
        shadowOf(earn).receiveResult(share, Activity.RESULT_CANCELED, null)
        assertEquals("6", earn.text(R.id.txtPoint))
        assertEquals(6, database.totalScore)
        waitFor("question_solved") { post("user_data", "user_id" to 1).split("\"points\":\"2\"").size == 4 }

        val again = earn()
        for (tick in listOf(R.id.imageTickRate, R.id.imageTickShare, R.id.imageTickWebsite)) assertEquals(View.VISIBLE, again.shown(tick))
    }

    /**
     * The ad rows stay GONE while both Constant flags are off, so a second screen is built after
     * setting them. Video adds 5 and page adds 3, which gives 8.
     */
    @Test
    fun adsAddPointsWhenOnAndHideWhenOff() {
        val off = earn()
        assertEquals(View.GONE, off.shown(R.id.lytVideoAds))
        assertEquals(View.GONE, off.shown(R.id.lytPageAds))

        Constant.isRewardVideoAds = true
        Constant.isInterstitial = true
        val earn = earn()
        assertEquals(View.VISIBLE, earn.shown(R.id.lytVideoAds))
        earn.findViewById<View>(R.id.txtPointVideoAds).performClick()
        settle()
        assertEquals(5, database.totalScore)
        earn.findViewById<View>(R.id.txtPointPageAds).performClick()
        settle()
        assertEquals(8, database.totalScore)
        assertEquals("8", earn.text(R.id.txtPoint))
        waitFor("question_solved") { serverHas(5) && serverHas(3) }
    }

    @Test
    fun theLuckyWheelAddsThePointsOfTheSegmentItStopsOn() {
        signIn()
        val wheel = Robolectric.buildActivity(LuckyWheelActivity::class.java).setup().get()
        waitFor("the blocks") { wheel.shown(R.id.play) == View.VISIBLE }
        assertEquals(View.VISIBLE, wheel.shown(R.id.luckyWheel))
        val segments = listOf(5, 10, 0, 15, 20, 25)
        val rotation = wheel.findViewById<View>(R.id.luckyWheel)
        wheel.findViewById<View>(R.id.play).performClick()
        settle()
        // Advances the main looper three seconds so the spin has stopped before its rotation is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // Six 60-degree segments, counted from 270 degrees against the rotation. Kotlin's % keeps
        // the sign of a negative rotation, so the added 360 and the second modulo keep the angle
        // in 0..360. Rotation 100 gives 170/60 = 2, the 0-point segment. Rotation 300 gives -30 +
        // 360 = 330, which is segment 5, worth 25 points.
        val stopped = ((270f - rotation.rotation % 360f + 360f) % 360f / 60f).toInt()
        assertEquals(segments[stopped], database.totalScore)
        assertEquals(segments[stopped].toString(), wheel.text(R.id.txtPoint))
        // A stop on the 0-point segment has nothing to send, so the server is only checked when
        // the segment is positive.
        if (segments[stopped] > 0) waitFor("question_solved") { serverHas(segments[stopped]) }
    }

    @Test
    fun theLuckyWheelNeedsAConnection() {
        signIn()
        // With no active network, the wheel screen shows the connection toast as soon as it
        // starts.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Robolectric.buildActivity(LuckyWheelActivity::class.java).setup()
        assertEquals(app.getString(R.string.conne_msg1), ShadowToast.getTextOfLatestToast())
    }

    /**
     * With the server stopped, rate still adds its 2 points locally and the wheel screen stays
     * open.
     */
    @Test
    fun withTheServerDownPointsAreStillEarnedHere() {
        val earn = earn()
        stopServer()
        earn.findViewById<View>(R.id.txtPointRate).performClick()
        val wheel = Robolectric.buildActivity(LuckyWheelActivity::class.java).setup().get()
        settle()
        assertEquals(2, database.totalScore)
        assertFalse(wheel.isFinishing)
    }
}
