/*
 * Robolectric tests of the profile, edit-profile and leader-board screens reached from the drawer,
 * checked against what the server returns and stores. The signed-in user is user 1; a test that
 * needs another account makes one with post("user_register"). The toolbar's menu_edit item serves
 * twice: on the profile it opens the edit screen, and on the edit screen it saves. So menuEdit()
 * is called once to open the form and again to submit it. Saves are judged by toasts, app fields,
 * the drawer header, the profile screen and a fresh login with the new details.
 */
package com.norrolor.patwari

import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.norrolor.fragment.EditProfileFragment
import com.norrolor.fragment.ProfileFragment
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ProfileTest : AppTest() {
    private fun MainActivity.menuEdit() {
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_edit, 0)
        settle()
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Gives the drawable's class name, or null when there is no drawable; PicassoDrawable marks an
     * image that Picasso has set.
     */
    private fun Fragment.picture(id: Int) = requireView().findViewById<ImageView>(id).drawable?.javaClass?.simpleName

    /** Profile from the drawer, then its edit item. */
    private fun editProfile(main: MainActivity): EditProfileFragment {
        main.choose(R.id.menu_go_profile)
        main.menuEdit()
        val edit = main.supportFragmentManager.findFragmentByTag("Edit Profile") as EditProfileFragment
        assertEquals("Edit Profile", main.supportActionBar!!.title)
        // The edit fields fill in only after the profile loads, so callers must wait for a
        // non-empty name before typing over them.
        waitFor("the profile") { edit.text(R.id.edt_name).isNotEmpty() }
        return edit
    }

    private fun EditProfileFragment.type(vararg fields: Pair<Int, String>) {
        // Sets the fields in argument order; any field not named keeps its text.
        for ((id, text) in fields) requireView().findViewById<EditText>(id).setText(text)
    }

    @Test
    fun profileShowsTheUserFromTheServer() {
        val main = mainActivity()
        main.choose(R.id.menu_go_profile)
        val profile = main.supportFragmentManager.findFragmentById(R.id.Container) as ProfileFragment
        waitFor("the profile") { profile.text(R.id.text_name).isNotEmpty() }
        assertEquals("Ramesh Meena", profile.text(R.id.text_name))
        assertEquals("ramesh@example.com", profile.text(R.id.text_email))
        assertEquals("9876543210", profile.text(R.id.text_telephone))
        waitFor("the picture") { profile.picture(R.id.image_profile) == "PicassoDrawable" }
    }

    @Test
    fun editProfileSavesTheFieldsAndAPickedPicture() {
        // An 8x8 PNG in the public Pictures folder gives the image picker a picture to list.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        val photo = File(pictures, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val main = mainActivity()
        val edit = editProfile(main)
        assertEquals("ramesh@example.com", edit.text(R.id.edt_email))
        assertEquals("9876543210", edit.text(R.id.edt_phone))

        edit.requireView().findViewById<View>(R.id.imageUpload).performClick()
        val pick = started(main)!!
        // The picker runs as its own activity from the intent the fragment started. Its result is
        // handed back to main by hand with receiveResult, using the picker's own result code and
        // intent.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick).setup().get()
        // The picker's content view holds a ListView as its first child; tapping item 0 makes the
        // pick.
        val list = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(null, 0, 0)
        shadowOf(main).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("the picked picture") { edit.picture(R.id.image_profile) == "PicassoDrawable" }

        edit.type(R.id.edt_name to "Ramesh Kumar", R.id.edt_email to "rk@example.com", R.id.edt_phone to "9000000001", R.id.edt_password to "newpass")
        main.menuEdit()
        waitFor("the saved profile") { ShadowToast.getTextOfLatestToast() == "Profile updated" }
        settle()
        assertEquals("Ramesh Kumar", app.userName)
        assertEquals("rk@example.com", app.userEmail)
        assertTrue(app.userImage!!.endsWith("/images/user_1_1.jpg"))
        val header = main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("Ramesh Kumar", header.findViewById<TextView>(R.id.header_name).text.toString())
        val profile = main.supportFragmentManager.findFragmentById(R.id.Container) as ProfileFragment
        waitFor("the new profile") { profile.text(R.id.text_name) == "Ramesh Kumar" }
        assertEquals("9000000001", profile.text(R.id.text_telephone))
        // Logging in with the new email and password shows the server stored them, not only the
        // app.
        assertTrue(post("user_login", "email" to "rk@example.com", "password" to "newpass").contains("\"success\":1"))
    }

    @Test
    fun editProfileRefusesBadFieldsAndAnotherUsersEmail() {
        // A second account, so its email is already taken when the duplicate check runs.
        post("user_register", "name" to "Sita Devi", "email" to "sita@example.com", "password" to "secret1", "phone" to "9123456789")
        val main = mainActivity()
        val edit = editProfile(main)
        val bad = listOf(
            R.id.edt_name to "", R.id.edt_email to "sita.example.com", R.id.edt_phone to "12345", R.id.edt_password to "abc"
        )
        // Each round first resets every field to valid values with an empty password, then spoils
        // one field, so each error belongs to that field alone. An empty password therefore
        // passes, while abc is rejected with Invalid Password.
        for ((id, text) in bad) {
            edit.type(R.id.edt_name to "Ramesh Meena", R.id.edt_email to "ramesh@example.com", R.id.edt_phone to "9876543210", R.id.edt_password to "")
            edit.type(id to text)
            ShadowToast.reset()
            main.menuEdit()
            settle()
            val field = edit.requireView().findViewById<EditText>(id)
            assertNotNull(field.error)
            if (id == R.id.edt_password) assertEquals("Invalid Password", field.error.toString())
            field.error = null
            // No toast means neither the success message nor the server's refusal appeared.
            assertNull(ShadowToast.getTextOfLatestToast())
        }

        // Every field is valid except an email the other account holds. The server refuses it, the
        // app keeps the old email, and the edit screen stays open.
        edit.type(R.id.edt_password to "", R.id.edt_email to "sita@example.com")
        main.menuEdit()
        waitFor("the message") { ShadowToast.getTextOfLatestToast() == "Email address already used" }
        assertEquals("ramesh@example.com", app.userEmail)
        assertTrue(main.supportFragmentManager.findFragmentByTag("Edit Profile")!!.isVisible)
    }

    @Test
    fun theLeaderBoardRanksEveryUserByPoints() {
        // User 2 gets 30 points and user 1 gets 12. The other user therefore ranks first, and the
        // signed-in user's own row shows rank 2 with (You) and 12 Points.
        post("user_register", "name" to "Sita Devi", "email" to "sita@example.com", "password" to "secret1", "phone" to "9123456789")
        post("question_solved", "user_id" to 2, "user_level_id" to 1, "user_question_id" to 1, "point" to 30)
        post("question_solved", "user_id" to 1, "user_level_id" to 1, "user_question_id" to 2, "point" to 12)
        val main = mainActivity()
        main.choose(R.id.menu_go_leader)
        val board = main.supportFragmentManager.findFragmentById(R.id.Container)!!
        val list = board.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the ranks") { list.adapter?.itemCount == 2 }
        assertEquals("2", board.text(R.id.textNumber))
        assertEquals("Ramesh Meena (You)", board.text(R.id.textName))
        assertEquals("12 Points", board.text(R.id.textPoint))
        val first = list.row(0)
        assertEquals("Sita Devi", first.findViewById<TextView>(R.id.textName).text.toString())
        assertEquals("30 Points", first.findViewById<TextView>(R.id.textPoint).text.toString())
        assertFalse(board.requireView().findViewById<View>(R.id.lyt_not_found).isShown)
    }

    /**
     * replyLater wraps steps that leave the screen before the server answers, and the app must
     * survive the late reply. Leaving the leader board returns the title to Home. For the save,
     * the dialog is cancelled and the screen is left, yet the reply still stores the new name and
     * shows the success toast.
     */
    @Test
    fun leavingTheLeaderBoardOrASaveBeforeTheReplyKeepsTheApp() {
        val main = mainActivity()
        replyLater {
            main.choose(R.id.menu_go_leader)
            main.onBackPressed()
            settle()
        }
        settle()
        assertEquals("Home", main.supportActionBar!!.title)

        val edit = editProfile(main)
        edit.type(R.id.edt_name to "Ramesh Kumar")
        replyLater {
            main.menuEdit()
            latestDialog().cancel()
            main.onBackPressed()
            settle()
        }
        waitFor("the saved name") { app.userName == "Ramesh Kumar" }
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The server stops before the edit screen opens, so the fields never load and are typed in
     * full. The save then changes nothing, and the edit screen stays visible.
     */
    @Test
    fun editProfileWithTheServerDownSavesNothing() {
        val main = mainActivity()
        main.choose(R.id.menu_go_profile)
        stopServer()
        main.menuEdit()
        val edit = main.supportFragmentManager.findFragmentByTag("Edit Profile") as EditProfileFragment
        edit.type(R.id.edt_name to "Ramesh Kumar", R.id.edt_email to "ramesh@example.com", R.id.edt_phone to "9876543210")
        main.menuEdit()
        settle()
        assertEquals("Ramesh Meena", app.userName)
        assertTrue(edit.isVisible)
    }
}
