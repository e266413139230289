/*
 * Serves as the process-wide application object: at start-up it sets the default font, starts
 * OneSignal push handling, records itself as the shared instance and loads three sound clips.
 * Screens reach it through getInstance() and then read or write login and settings values, all
 * kept as flat keys in one private SharedPreferences file that each accessor reopens before use.
 * Sound playback goes through playSound, which checks the stored sound setting on every call, so a
 * change made with saveIsSound takes effect on the next play without rebuilding any player.
 */
package com.norrolor.patwari

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log

import androidx.multidex.MultiDex

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class MyApplication : Application() {
    /**
     * Name of the single SharedPreferences file behind every accessor below; changing it would
     * leave previously saved login and settings values unreachable.
     */
    private var prefName: String = "QuizApp"
    /**
     * Reassigned at the start of every accessor, so no method reads it before setting it itself.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Created once in initSounds and reused for every play; a player stays null if
     * MediaPlayer.create fails, and playSound then skips it.
     */
    private var coinsGainedMediaPlayer: MediaPlayer? = null
    private var wheelSpinMediaPlayer: MediaPlayer? = null
    private var clickButtonMediaPlayer: MediaPlayer? = null

    companion object {
        /**
         * Set in onCreate; getInstance() returns null before that point.
         */
        private var instance: MyApplication? = null

        fun getInstance(): MyApplication? = instance
        private var socketFactory: SSLSocketFactory? = null

        /**
         * Builds the factory lazily and keeps it in the companion, so later calls reuse it; if one
         * of the caught exceptions is thrown, the trace is printed, null is returned, and the next
         * call tries again.
         */
        fun returnSSLSocketFactory(): SSLSocketFactory? {
            if (socketFactory == null) {
                try {
                    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
                    trustStore.load(null, null)

                    socketFactory = SSLSocketFactory.getSocketFactory()
                    socketFactory!!.hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER

                } catch (e: KeyStoreException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: CertificateException) {
                    e.printStackTrace()
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: UnrecoverableKeyException) {
                    e.printStackTrace()
                } catch (e: KeyManagementException) {
                    e.printStackTrace()
                }

            }
            return socketFactory
        }
    }

    override fun onCreate() {
        super.onCreate()
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/custom.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )
        // Opened notifications are routed to NotificationOpenedHandler, and the Notification
        // display option makes pushes that arrive while the app is in the foreground still appear
        // as system notifications.
        OneSignal.startInit(this)
            .setNotificationOpenedHandler(NotificationOpenedHandler())
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
        instance = this
        initSounds()

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            builder.detectFileUriExposure()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed in attachBaseContext so that classes in secondary dex files can be loaded
        // before onCreate runs.
        MultiDex.install(this)
    }

    private inner class NotificationOpenedHandler : OneSignal.NotificationOpenedHandler {
        override fun notificationOpened(result: OSNotificationOpenResult) {
            // additionalData is the push's custom JSON; when it is null, opening the notification
            // does nothing.
            val data = result.notification.payload.additionalData
            Log.e("data", "" + data)
            if (data != null) {
                // A missing key yields the default "false", so the string "false" doubles as "no
                // link". For example, a payload with an external_link URL opens that URL, while an
                // empty payload opens SplashActivity.
                val externalLink = data.optString("external_link", "false")
                if (externalLink != "false") {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(externalLink))
                    // NEW_TASK is required because startActivity is called on the Application
                    // context rather than on an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@MyApplication, SplashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        }

    }

    fun saveIsLogin(flag: Boolean) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putBoolean("IsLoggedIn", flag)
        editor?.apply()
    }

    /**
     * Reads false when saveIsLogin has never been called.
     */
    val isLogin: Boolean get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getBoolean("IsLoggedIn", false)
    }

    /**
     * The caller supplies the key, so each key holds its own flag in the same file; a key that was
     * never saved reads false.
     */
    fun getFreePoint(prefValue: String?): Boolean {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getBoolean(prefValue, false)
    }

    fun saveFreePoint(flag: Boolean, prefValue: String?) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putBoolean(prefValue, flag)
        editor?.apply()
    }

    fun saveUserImage(userImage: String?) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putString("image", userImage)
        editor?.apply()
    }

    /**
     * The three strings are written in one apply; the IsLoggedIn flag is not touched here and is
     * set separately through saveIsLogin.
     */
    fun saveLogin(user_id: String?, user_name: String?, email: String?) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putString("user_id", user_id)
        editor?.putString("user_name", user_name)
        editor?.putString("email", email)
        editor?.apply()

    }

    /**
     * Like the other string getters, returns an empty string rather than null when nothing was
     * saved; ScoreBoardActivity relies on this when it checks the image length.
     */
    val userId: String? get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getString("user_id", "")
    }

    val userName: String? get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getString("user_name", "")
    }

    val userEmail: String? get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getString("email", "")
    }

    val userImage: String? get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getString("image", "")
    }

    fun saveIsSound(flag: Boolean) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putBoolean("IsSound", flag)
        editor?.apply()
    }

    /**
     * Sound and notification settings both default to on until they are explicitly saved.
     */
    val sound: Boolean get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getBoolean("IsSound", true)
    }

    fun saveIsNotification(flag: Boolean) {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.putBoolean("IsNotification", flag)
        editor?.apply()
    }

    val notification: Boolean get() {
        preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE)
        return preferences!!.getBoolean("IsNotification", true)
    }

    /**
     * MediaPlayer.create returns an already prepared player, or null on failure, so playSound can
     * call start without a prepare step.
     */
    private fun initSounds() {
        coinsGainedMediaPlayer = MediaPlayer.create(applicationContext, R.raw.coin_gained)
        wheelSpinMediaPlayer = MediaPlayer.create(applicationContext, R.raw.spinner_sound)
        clickButtonMediaPlayer = MediaPlayer.create(applicationContext, R.raw.click_button)
    }

    fun playCoinsGainedSound() {
        playSound(coinsGainedMediaPlayer)
    }

    fun playWheelSpinSound() {
        playSound(wheelSpinMediaPlayer)
    }

    fun playClickButtonSound() {
        playSound(clickButtonMediaPlayer)
    }

    /**
     * Does nothing when the player is null or sound is off. A clip that is still playing is
     * paused, rewound and started again, so rapid taps restart the sound instead of being dropped.
     * Any exception is logged at info level and swallowed.
     */
    fun playSound(mp: MediaPlayer?) {

        try {
            if (mp != null && sound) {
                if (mp.isPlaying) {
                    mp.pause()
                    mp.seekTo(0)
                    mp.start()
                } else {
                    mp.start()
                }
            }
        } catch (e: Exception) {
            Log.i("Exe", e.toString())
        }

    }

}
