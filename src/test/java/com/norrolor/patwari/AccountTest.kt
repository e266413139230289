/*
 * Exercises the account screens (splash, sign-in, sign-up and forgot password) under Robolectric
 * against the quiz server that AppTest starts on this machine before each test. A test builds an
 * activity, types into its EditTexts and clicks its button. Because the reply arrives on another
 * thread, it then either polls with waitFor until a started intent or toast shows up, or calls
 * settle and checks that nothing was started. Results are read from the app's saved login, from
 * the DatabaseHelper tables and from the shadow activity's started-intent queue. started takes an
 * intent off that queue, so each intent can be checked only once.
 */
package com.norrolor.patwari

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class AccountTest : AppTest() {
    /**
     * The splash moves on only after its 1.5 s delay, so the paused main looper's clock is
     * advanced 1500 ms before the caller reads which activity it started.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    @Test
    fun launcherWithoutLoginLandsOnSignInWithItsViews() {
        // With no saved login the splash starts SignInActivity. Its intent is passed to
        // buildActivity so the sign-in screen opens exactly as the splash launched it.
        val next = started(splash())!!
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, next).setup().get()
        for (id in listOf(R.id.edt_email, R.id.edt_password, R.id.buttonLogin, R.id.text_forget, R.id.txt_create_sign_up)) {
            assertEquals(View.VISIBLE, signIn.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun splashGoesToMainWithLoginAndStaysOffline() {
        // signIn only writes the saved login values and makes no server call, so the splash sees a
        // logged-in user and goes straight to MainActivity.
        signIn()
        assertEquals(MainActivity::class.java.name, startedClass(splash()))

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // With no active network info, NetworkUtils.isConnected returns false, so the splash shows
        // conne_msg1 as a toast and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = splash()
        assertEquals(app.getString(R.string.conne_msg1), ShadowToast.getTextOfLatestToast())
        assertNull(started(offline))
    }

    /**
     * Fills the sign-in form and clicks Login. The request is answered asynchronously, so callers
     * must follow with waitFor or settle.
     */
    private fun signInWith(email: String, password: String) =
        Robolectric.buildActivity(SignInActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.edt_email).setText(email)
            findViewById<EditText>(R.id.edt_password).setText(password)
            findViewById<View>(R.id.buttonLogin).performClick()
        }

    @Test
    fun signInLoadsTheUsersLevelsAndPointsThenOpensMain() {
        // Server rows are seeded before sign-in: 5 points on a question of level 1 and -10 points
        // on level 2. Sign-in copies them into the local tables, so the total becomes 5 + (-10) =
        // -5, level 2 is unlocked and level 1 scores 5 without lifelines.
        post("question_solved", "user_id" to 1, "user_level_id" to 1, "user_question_id" to 1, "point" to 5)
        post("level_solved", "user_id" to 1, "user_level_id" to 2, "point" to -10)
        val activity = signInWith("ramesh@example.com", "123456")
        waitFor("MainActivity") { startedClass(activity) == MainActivity::class.java.name }
        assertTrue(app.isLogin)
        assertEquals("1", app.userId)
        assertEquals("Ramesh Meena", app.userName)
        assertEquals(-5, database.totalScore)
        assertFalse(database.getLevelLockById("2"))
        assertEquals(5, database.getScoreByLevelWithoutLifeLine("1"))

        // A fresh MainActivity reads the total from the local tables, so its point label shows the
        // same -5.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("-5", main.findViewById<TextView>(R.id.txtPoint).text.toString())
    }

    @Test
    fun signInRefusesAWrongPasswordAndABadEmail() {
        // The server rejects this password; the toast comes from its reply, and the login flag
        // stays false with no activity started.
        val wrong = signInWith("ramesh@example.com", "654321")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Invalid email or password") == true }
        assertFalse(app.isLogin)
        assertNull(started(wrong))

        // An empty email and one without an @ are each refused with an error on the email field.
        // settle lets any pending reply land, so the null started check is meaningful.
        for (email in listOf("", "ramesh.patwari")) {
            ShadowToast.reset()
            val bad = signInWith(email, "123456")
            settle()
            assertNotNull(bad.findViewById<EditText>(R.id.edt_email).error)
            assertNull(started(bad))
            assertFalse(app.isLogin)
        }
    }

    @Test
    fun signInTextsOpenForgotAndSignUp() {
        // Both texts are clicked in turn. Because started pops each intent, the second check sees
        // only the SignUpActivity intent.
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.text_forget).performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, startedClass(activity))
        activity.findViewById<View>(R.id.txt_create_sign_up).performClick()
        assertEquals(SignUpActivity::class.java.name, startedClass(activity))
    }

    private fun signUp(email: String, phone: String) =
        Robolectric.buildActivity(SignUpActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.edt_name).setText("Sita Devi")
            findViewById<EditText>(R.id.edt_email).setText(email)
            findViewById<EditText>(R.id.edt_password).setText("secret1")
            findViewById<EditText>(R.id.edt_phone).setText(phone)
            findViewById<View>(R.id.buttonRegister).performClick()
        }

    @Test
    fun signUpRegistersAndTheNewAccountSignsIn() {
        // Success sends the user back to SignInActivity with a toast. Signing in with the same
        // email and password then proves the account was stored on the server.
        val activity = signUp("sita@example.com", "9123456789")
        waitFor("SignInActivity") { startedClass(activity) == SignInActivity::class.java.name }
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast())

        val signIn = signInWith("sita@example.com", "secret1")
        waitFor("MainActivity") { startedClass(signIn) == MainActivity::class.java.name }
        assertEquals("Sita Devi", app.userName)
    }

    @Test
    fun signUpRefusesAUsedEmailAndAShortPhone() {
        // The seeded email is already registered. The server's message is toasted, and the email
        // field is emptied and focused for a new entry.
        val used = signUp("ramesh@example.com", "9123456789")
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == "Email address already used" }
        val email = used.findViewById<EditText>(R.id.edt_email)
        assertEquals("", email.text.toString())
        assertTrue(email.hasFocus())
        assertNull(started(used))

        ShadowToast.reset()
        // A five-digit phone is refused on the form with an error and no toast. The direct
        // user_login call returning success 0 shows the account was never created on the server.
        val short = signUp("gita@example.com", "12345")
        settle()
        assertNotNull(short.findViewById<EditText>(R.id.edt_phone).error)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(post("user_login", "email" to "gita@example.com", "password" to "secret1").contains("\"success\":0"))
    }

    private fun forgot(email: String) =
        Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.edt_email).setText(email)
            findViewById<View>(R.id.buttonSubmit).performClick()
        }

    @Test
    fun forgotPasswordAnswersKnownAndUnknownEmails() {
        // A registered email returns the user to SignInActivity with the server's confirmation
        // toast.
        val known = forgot("ramesh@example.com")
        waitFor("SignInActivity") { startedClass(known) == SignInActivity::class.java.name }
        assertEquals("Password sent to your email", ShadowToast.getTextOfLatestToast())

        // An unknown email gets the failure toast, an emptied email field and no navigation.
        val unknown = forgot("nobody@example.com")
        waitFor("the message") { ShadowToast.getTextOfLatestToast()?.startsWith("Opps.") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Email address not found"))
        assertEquals("", unknown.findViewById<EditText>(R.id.edt_email).text.toString())
        assertNull(started(unknown))
    }

    @Test
    fun withTheServerDownSignInForgotAndMainStayPut() {
        // With the server stopped, every request fails. settle gives the failures time to come
        // back, and neither form moves on. MainActivity, built afterwards, also stays open rather
        // than finishing.
        stopServer()
        val signIn = signInWith("ramesh@example.com", "123456")
        val forgot = forgot("ramesh@example.com")
        settle()
        assertFalse(app.isLogin)
        assertNull(started(signIn))
        assertNull(started(forgot))
        assertFalse(mainActivity().also { settle() }.isFinishing)
    }
}
