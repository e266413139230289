/*
 * Robolectric tests of the settings screen opened from the drawer: its sound and notification
 * switches, the rate, more-apps and share rows, the About and Privacy pages filled from the
 * server, and resetting points. Reset is checked in both stores: addPoints fills the local
 * database and post("question_solved") fills the server. After a confirmed reset, both must be
 * empty. Tests that stop the server or leave a page early check that the screen keeps its state.
 */
package com.norrolor.patwari

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.norrolor.fragment.AboutFragment
import com.norrolor.fragment.PrivacyFragment
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private fun settings() = mainActivity().apply { choose(R.id.menu_go_setting) }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun switchesAreSavedAndRowsStartTheirIntents() {
        val main = settings()
        val sound = main.findViewById<Switch>(R.id.switchSound)
        val notification = main.findViewById<Switch>(R.id.switch_notification)
        // Both switches start on.
        assertTrue(sound.isChecked && notification.isChecked)
        sound.performClick()
        notification.performClick()
        assertFalse(app.sound)
        assertFalse(app.notification)
        // Turning notifications off also unsubscribes from OneSignal, and turning them on again
        // subscribes once more.
        assertFalse(OneSignal.isSubscribed())
        notification.performClick()
        assertTrue(OneSignal.isSubscribed())

        main.click(R.id.lyt_rate_app)
        assertEquals("market://details?id=com.norrolor.patwari", started(main)!!.dataString)
        main.click(R.id.lyt_more_app)
        assertEquals(main.getString(R.string.play_more_apps), started(main)!!.dataString)
        main.click(R.id.lyt_share)
        val share = started(main)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text must end with the package name, the same id the rate row opens in the
        // market link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("com.norrolor.patwari"))
    }

    @Test
    fun aboutShowsTheAppDetailsFromTheServer() {
        val main = settings()
        main.click(R.id.lyt_about)
        assertEquals("About Us", main.supportActionBar!!.title)
        val about = main.supportFragmentManager.findFragmentByTag("About Us") as AboutFragment
        val view = about.requireView()
        waitFor("the details") { view.findViewById<TextView>(R.id.text_app_name).text.isNotEmpty() }
        val texts = listOf(R.id.text_app_name, R.id.text_version, R.id.text_company, R.id.text_email, R.id.text_website, R.id.text_contact)
            .map { view.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Patwari Quiz", "0.04dec", "Norrolor", "support@example.com", "www.patwari.example", "+91 98765 43210"), texts)
        // The page body goes in through loadDataWithBaseURL, so the shadow's last such call holds
        // the HTML.
        val page = shadowOf(view.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<body><p>Practise for the <b>Patwari</b> exam"))
        waitFor("the logo") { view.findViewById<ImageView>(R.id.image_app_logo).drawable?.javaClass?.simpleName == "PicassoDrawable" }
    }

    @Test
    fun privacyShowsThePolicyFromTheServer() {
        val main = settings()
        main.click(R.id.lyt_privacy)
        assertEquals("Privacy Policy", main.supportActionBar!!.title)
        val privacy = main.supportFragmentManager.findFragmentByTag("Privacy Policy") as PrivacyFragment
        val web = shadowOf(privacy.requireView().findViewById<WebView>(R.id.webView))
        waitFor("the policy") { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<body><p>We keep your name, email and phone"))
    }

    @Test
    fun resetAsksThenRemovesThePointsHereAndOnTheServer() {
        // Five points go onto both the server and the local database, so the reset has something
        // to remove in both places.
        post("question_solved", "user_id" to 1, "user_level_id" to 1, "user_question_id" to 1, "point" to 5)
        addPoints("1", "1", 5)
        val main = settings()
        assertEquals("5", main.findViewById<TextView>(R.id.txtPoint).text.toString())

        main.click(R.id.lyt_reset)
        // Declining the dialog leaves the 5 points untouched.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(5, database.totalScore)

        main.click(R.id.lyt_reset)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("the reset") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.reset_success) }
        assertEquals(0, database.totalScore)
        assertEquals("0", main.findViewById<TextView>(R.id.txtPoint).text.toString())
        // After the reset, the server holds no levels and no questions for user 1.
        assertEquals("{\"QUIZ_APP\":{\"Level\":[],\"Question\":[]}}", post("user_data", "user_id" to 1))
    }

    /**
     * Each row is opened and left at once inside replyLater, so its reply arrives after the page
     * is gone. The title staying Settings shows the screen came back intact.
     */
    @Test
    fun leavingAboutOrPrivacyBeforeTheReplyKeepsSettings() {
        val main = settings()
        for (row in listOf(R.id.lyt_about, R.id.lyt_privacy)) {
            replyLater {
                main.click(row)
                main.onBackPressed()
            }
            settle()
        }
        assertEquals("Settings", main.supportActionBar!!.title)
    }

    @Test
    fun resetWithTheServerDownKeepsThePoints() {
        addPoints("1", "1", 5)
        val main = settings()
        stopServer()
        main.click(R.id.lyt_reset)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The progress dialog must close even though the request fails, and the local 5 points are
        // kept.
        waitFor("the progress dialog to close") { !latestDialog().isShowing }
        assertEquals(5, database.totalScore)
    }
}
