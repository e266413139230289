/*
 * Loads the user's profile from the server into editable fields, lets the user pick one gallery
 * image, validates the form and posts the changes back. onCreateView wires up the views and starts
 * getUserProfile, which fills in the fields. Either the toolbar save item or the save text runs
 * the Saripaar validator, and its success callback checks the password length before
 * putEditProfile sends base64-encoded JSON plus an optional image file. The reply's message,
 * success flag and image URL are stored in fields, and setResult reads them to either show the
 * message or save the new login data and swap in ProfileFragment.
 */
package com.norrolor.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.fragment.app.Fragment
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.norrolor.patwari.MainActivity
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixidev.gdpr.R as GdprR
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.mobsandgeeks.saripaar.annotation.Email
import com.mobsandgeeks.saripaar.annotation.Length
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.Header
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONException
import org.json.JSONObject

class EditProfileFragment : Fragment(), Validator.ValidationListener {

    private var imageUser: ShapedImageView? = null
    /**
     * Holds the picker's result list; only its first entry is used, both for the preview and for
     * the upload.
     */
    private var userImage: ArrayList<Image>? = ArrayList()

    /**
     * Saripaar reads these field annotations when validate() runs; the password has none and is
     * checked by hand in onValidationSucceeded.
     */
    @Email
    private var edtEmail: EditText? = null

    @NotEmpty
    private var edtName: EditText? = null

    private var edtPassword: EditText? = null

    /**
     * The phone text must be 6 to 14 characters long, or this message is shown on the field.
     */
    @Length(min = 6, max = 14, message = "Enter valid Phone Number")
    private var edtPhone: EditText? = null

    private var pDialog: ProgressDialog? = null
    private var mProgressBar: ProgressBar? = null
    private var mScrollView: ScrollView? = null
    private var myApp: MyApplication? = null
    private var strName: String? = null
    private var strEmail: String? = null
    private var strPassword: String? = null
    private var strUserImage: String? = null
    private var strMessage: String? = null
    private var validator: Validator? = null
    /**
     * Set only after a successful pick, so a file is attached to the update only when the user
     * chose a new image.
     */
    private var isImage = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the save icon never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        myApp = MyApplication.getInstance()
        imageUser = view.findViewById(R.id.image_profile)
        edtName = view.findViewById(R.id.edt_name)
        edtEmail = view.findViewById(R.id.edt_email)
        edtPassword = view.findViewById(R.id.edt_password)
        edtPhone = view.findViewById(R.id.edt_phone)
        pDialog = ProgressDialog(activity)
        // This id comes from the imported library's R class, not the app's own R.
        mScrollView = view.findViewById(GdprR.id.scrollView)
        mProgressBar = view.findViewById(R.id.progressBar1)
        val imgBtnUploadImage: ImageView =
            view.findViewById(R.id.imageUpload)
        // Without a connection the fields stay empty, but the form and its save actions are still
        // wired up below.
        if (NetworkUtils.isConnected(activity)) {
            getUserProfile()
        } else {
            Toast.makeText(
                activity, getString(R.string.conne_msg1),
                Toast.LENGTH_SHORT
            ).show()
        }
        imgBtnUploadImage.setOnClickListener { chooseGalleryImage() }
        // Validator(this) scans this fragment's annotated fields; both save triggers call
        // validate() on it.
        validator = Validator(this)
        validator!!.setValidationListener(this)
        // The save word under the toolbar's save icon does what the icon does.
        view.findViewById<View>(R.id.textSave).setOnClickListener { validator!!.validate() }
        return view
    }

    private fun getUserProfile() {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // Starts from the API object's fields as serialised by Gson and adds the method name and
        // id; the whole JSON is sent base64-encoded as the single data parameter.
        val jsObj = Gson().toJsonTree(API()) as JsonObject
        jsObj.addProperty("method_name", "user_profile")
        jsObj.addProperty("id", myApp?.userId)
        params.put("data", API.toBase64(jsObj.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                // The form is hidden while loading, so the user does not edit fields that are
                // about to be overwritten.
                mProgressBar!!.visibility = View.VISIBLE
                mScrollView!!.visibility = View.GONE
            }

            override fun onSuccess(
                statusCode: Int, headers: Array<Header>,
                responseBody: ByteArray
            ) {
                mProgressBar!!.visibility = View.GONE
                mScrollView!!.visibility = View.VISIBLE
                val response = String(responseBody, Charsets.UTF_8)
                try {
                    val jobjMain = JSONObject(response)
                    val jarrayQuiz = jobjMain.getJSONArray("QUIZ_APP")
                    // Each entry of the QUIZ_APP array overwrites the same fields, so with several
                    // entries the last one wins.
                    for (i in 0 until jarrayQuiz.length()) {
                        val jobjQuiz = jarrayQuiz.getJSONObject(i)
                        edtName!!.setText(jobjQuiz.getString("name"))
                        edtEmail!!.setText(jobjQuiz.getString("email"))
                        edtPhone!!.setText(jobjQuiz.getString("phone"))
                        Picasso.get().load("" + jobjQuiz.getString("user_pro_image"))
                            .into(imageUser)
                    }
                } catch (e: JSONException) {
                    // A reply that doesn't parse leaves the fields as they were, with the form
                    // already visible again.
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                // On failure the form is shown again with empty fields, so the user can still
                // type.
                mProgressBar!!.visibility = View.GONE
                mScrollView!!.visibility = View.VISIBLE
            }
        })
    }

    override fun onValidationSucceeded() {
        if (NetworkUtils.isConnected(activity)) {
            strPassword = edtPassword!!.text.toString()
            val len = strPassword!!.length
            // The password is optional: an empty one passes, 1 to 5 characters are rejected, and 6
            // or more are sent. For example, "abc" has length 3, so the error is set and no
            // request is made.
            if (1 <= len && 5 >= len) {
                edtPassword!!.error = "Invalid Password"
            } else {
                putEditProfile()
            }
        } else {
            showToast(getString(R.string.conne_msg1))
        }
    }

    /**
     * Each error goes onto its EditText where possible; otherwise it is shown as a toast.
     */
    override fun onValidationFailed(errors: List<ValidationError>) {
        for (error in errors) {
            val view = error.view
            val message = error.getCollatedErrorMessage(activity)
            if (view is EditText) {
                view.error = message
            } else {
                showToast(message)
            }
        }
    }

    /**
     * The name and email are kept in fields because setResult saves them once the reply arrives.
     */
    private fun putEditProfile() {
        strName = edtName!!.text.toString()
        strEmail = edtEmail!!.text.toString()
        strPassword = edtPassword!!.text.toString()
        val strPhone = edtPhone!!.text.toString()

        val client = AsyncHttpClient()

        val params = RequestParams()
        val jsObj = Gson().toJsonTree(API()) as JsonObject
        jsObj.addProperty("method_name", "user_profile_update")
        jsObj.addProperty("user_id", myApp?.userId)
        jsObj.addProperty("name", strName)
        jsObj.addProperty("email", strEmail)
        if (strPassword!!.isEmpty()) {
            jsObj.addProperty("password", "")
        } else {
            jsObj.addProperty("password", strPassword)
        }
        jsObj.addProperty("phone", strPhone)

        try {
            // The file is sent as an extra part next to data only when a new image was picked; if
            // the file is missing, the exception is logged and the request goes without it.
            if (isImage) {
                params.put("user_pro_image", File(userImage!![0].path))
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }



        params.put("data", API.toBase64(jsObj.toString()))

        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                showProgressDialog()
            }

            override fun onSuccess(
                statusCode: Int, headers: Array<Header>,
                responseBody: ByteArray
            ) {
                dismissProgressDialog()
                val response = String(responseBody, Charsets.UTF_8)
                try {
                    val jobjMain = JSONObject(response)
                    val jarrayQuiz = jobjMain.getJSONArray("QUIZ_APP")
                    for (i in 0 until jarrayQuiz.length()) {
                        val jobjQuiz = jarrayQuiz.getJSONObject(i)
                        strMessage = jobjQuiz.getString("msg")
                        // The success flag is stored in a shared Constant field that setResult
                        // reads, where 0 means the update was refused.
                        Constant.GET_SUCCESS_MSG = jobjQuiz.getInt("success")
                        strUserImage = jobjQuiz.getString("user_pro_image")
                    }
                } catch (e: JSONException) {
                    // A reply that doesn't parse changes nothing, so stale values aren't read.
                    e.printStackTrace()
                    return
                }
                // Reached only after a full parse, so setResult sees the values from this reply.
                setResult()
            }

            override fun onFailure(
                statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?,
                error: Throwable
            ) {
                // No message is shown on failure; only the dialog closes, and the form keeps what
                // was typed.
                dismissProgressDialog()
            }
        })
    }

    /**
     * On any nonzero flag, saves the new name, email and image locally, then replaces this screen
     * with ProfileFragment and refreshes the toolbar title and header.
     */
    private fun setResult() {
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast(strMessage)
        } else {
            myApp!!.saveLogin(myApp?.userId, strName, strEmail)
            myApp!!.saveUserImage(strUserImage)
            showToast(strMessage)
            // When the user left before the reply, the update is kept and there is no screen to
            // rebuild.
            if (!isAdded) return
            val tag = getString(R.string.menu_profile)
            // Pops the top back-stack entry before a fresh ProfileFragment replaces whatever the
            // Container holds.
            requireFragmentManager().popBackStack()
            val fragmentTransaction = requireFragmentManager().beginTransaction()
            fragmentTransaction.replace(R.id.Container, ProfileFragment(), tag)
            fragmentTransaction.commit()
            (requireActivity() as MainActivity).setToolbarTitle(tag)
            (requireActivity() as MainActivity).setHeader()
        }
    }

    private fun showToast(msg: String?) {
        // Uses the application context rather than the fragment's activity, so no activity is
        // needed to show the toast.
        Toast.makeText(myApp, msg, Toast.LENGTH_LONG).show()
    }

    private fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        // The dialog can be cancelled, but cancelling it does not stop the request that is
        // running.
        pDialog!!.setCancelable(true)
        pDialog!!.show()
    }

    private fun dismissProgressDialog() {
        pDialog!!.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu xml.
        inflater.inflate(R.menu.menu_profile, menu)
        // Reuses the profile menu but gives its edit item a save icon; selecting that item
        // validates the form.
        menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_save)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle menu item clicks
        if (item.itemId == R.id.menu_edit) {
            validator!!.validate()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun chooseGalleryImage() {
        // Opens the picker for a single image without the camera; the result comes back through
        // onActivityResult.
        ImagePicker.with(requireActivity())
            .setFolderMode(true)
            .setFolderTitle("Folder")
            .setImageTitle("Tap to select")
            .setMaxSize(1)
            .setCameraOnly(false)
            .setShowCamera(false)
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result with request code 100 and data is used; a cancelled pick leaves the
        // previous image and isImage unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            userImage = data.getParcelableArrayListExtra<Image>("ImagePickerImages")
            // The first picked image is previewed at once from its file path; it is uploaded only
            // when the user saves.
            val uri = Uri.fromFile(File(userImage!![0].path))
            Picasso.get().load(uri).into(imageUser)
            isImage = true
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
