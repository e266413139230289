package com.norrolor.patwari

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.norrolor.db.DatabaseHelper
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import quizserver.QuizServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * Android creates the manifest's content providers when the app starts (Picasso's among them);
 * Robolectric creates them only on first use.
 */
fun startProviders() {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.norrolor.patwari.com.squareup.picasso")
}

/**
 * Each test runs the app under Robolectric against a fresh quiz server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var server: QuizServer

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication
    val database: DatabaseHelper get() = DatabaseHelper(app)

    @Before
    fun startServer() {
        startProviders()
        server = QuizServer()
        server.start(5000, false)
        Constant.isBanner = false
        Constant.isInterstitial = false
        Constant.isRewardVideoAds = false
        Constant.AD_COUNT = 0
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs the main looper until the condition holds, as replies from the server arrive. The clock
     * moves on with it, so that delayed work on other threads (Picasso's batches) comes through.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Holds the server's replies back while the block runs, as a slow network does. */
    fun replyLater(block: () -> Unit) = synchronized(server) { block() }

    /** Lets pending requests come back, for checks that nothing changed. */
    fun settle() {
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The seeded user, signed in as SignInActivity leaves it. */
    fun signIn(userId: String = "1", name: String = "Ramesh Meena", email: String = "ramesh@example.com") {
        app.saveIsLogin(true)
        app.saveLogin(userId, name, email)
        app.saveUserImage("http://127.0.0.1:${QuizServer.PORT}${QuizServer.ROOT}images/user.png")
    }

    /** MainActivity, opened by the signed-in seeded user. */
    fun mainActivity(): MainActivity {
        signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A drawer item, picked. */
    fun MainActivity.choose(item: Int) {
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(item, 0)
        settle()
    }

    /** A point row in the local table, as the app stores them. */
    fun addPoints(levelId: String, stageId: String, points: Int) {
        val values = ContentValues()
        values.put("level_id", levelId)
        values.put("stage_id", stageId)
        values.put("total_point", points)
        database.addStageClear("point_store", values, null)
    }

    /** A list's row, laid out. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Calls the quiz server as the app does. */
    fun post(method: String, vararg fields: Pair<String, Any>): String {
        val json = JsonObject()
        json.addProperty("method_name", method)
        for ((key, value) in fields) json.addProperty(key, value.toString())
        val connection = URL(Constant.API_URL).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use {
            it.write(("data=" + URLEncoder.encode(API.toBase64(json.toString()), "UTF-8")).toByteArray())
        }
        return connection.inputStream.use { String(it.readBytes()) }
    }

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun startedClass(activity: Activity): String? = started(activity)?.component?.className

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Dialog.press(which: Int) {
        (if (this is AlertDialog) getButton(which) else (this as android.app.AlertDialog).getButton(which)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
