/*
 * Shows a full-screen splash. When a network connection exists, it waits SPLASH_DURATION
 * milliseconds, then routes to MainActivity if MyApplication reports a login or to SignInActivity
 * otherwise, finishing itself either way. Pressing back sets mIsBackButtonPressed so the delayed
 * callback skips navigation.
 */
package com.norrolor.patwari

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.norrolor.util.NetworkUtils
import com.norrolor.util.StatusBarUtil

class SplashActivity : AppCompatActivity() {

    private var mIsBackButtonPressed: Boolean = false
    private var app: MyApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_splash)

        app = MyApplication.getInstance()

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        if (NetworkUtils.isConnected(this)) {
            // The posted callback still runs after the user leaves with back; the flag check stops
            // it from opening another screen.
            Handler().postDelayed({
                if (!mIsBackButtonPressed) {
                    if (app!!.isLogin) {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(applicationContext, SignInActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            }, SPLASH_DURATION.toLong())
        } else {
            // Without a connection no navigation is scheduled, so the splash stays until the user
            // leaves it.
            Toast.makeText(this, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        mIsBackButtonPressed = true
        super.onBackPressed()
    }

    companion object {

        // Splash screen timer
        private const val SPLASH_DURATION = 1500
    }
}
