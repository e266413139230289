package com.norrolor.patwari

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashActivityTest : AppTest() {
    @Test
    fun launcherWithoutLoginLandsOnSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
    }
}
