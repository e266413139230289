/*
 * Shows the name, email, phone and photo of the user whose id MyApplication holds, fetched from
 * the server, and offers an edit action in the options menu. onCreate turns the options menu on.
 * onCreateView binds the views and, when connected, calls getUserProfile, which hides the scroll
 * view behind a progress bar until the reply arrives. The reply fills the text views, loads the
 * photo with Picasso and stores its URL through MyApplication. Picking the edit item hides this
 * fragment and adds EditProfileFragment over it with a back-stack entry.
 */
package com.norrolor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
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
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ProfileFragment : Fragment() {

    /**
     * The application singleton; it supplies userId for the request and receives the returned
     * image URL.
     */
    private var MyApp: MyApplication? = null
    private var imageUser: ShapedImageView? = null
    private var txtName: TextView? = null
    private var txtEmail: TextView? = null
    private var txtPhone: TextView? = null
    private var mScrollView: ScrollView? = null
    private var mProgressBar: ProgressBar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, so the edit item would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_profile, container, false)
        MyApp = MyApplication.getInstance()
        imageUser = view.findViewById(R.id.image_profile)
        txtName = view.findViewById(R.id.text_name)
        txtEmail = view.findViewById(R.id.text_email)
        txtPhone = view.findViewById(R.id.text_telephone)
        mScrollView = view.findViewById(com.ixidev.gdpr.R.id.scrollView)
        mProgressBar = view.findViewById(R.id.progressBar1)
        // Offline, only a toast is shown and the views keep the values from the layout.
        if (NetworkUtils.isConnected(activity)) {
            getUserProfile()
        } else {
            Toast.makeText(activity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    /**
     * Requests "user_profile" for MyApp.userId, encoded the same way as the other API calls:
     * Gson JSON, Base64, form field "data".
     */
    private fun getUserProfile() {
        val client = AsyncHttpClient()
        val params = RequestParams()
        val jsonObject = Gson().toJsonTree(API()) as JsonObject
        jsonObject.addProperty("method_name", "user_profile")
        // The server picks the profile by the id held in MyApp.
        jsonObject.addProperty("id", MyApp?.userId)
        params.put("data", API.toBase64(jsonObject.toString()))
        client.post(
            Constant.API_URL, params,
            object : AsyncHttpResponseHandler() {
                override fun onStart() {
                    super.onStart()
                    // The content stays hidden while the request is running.
                    mProgressBar!!.visibility = View.VISIBLE
                    mScrollView!!.visibility = View.GONE
                }

                override fun onSuccess(i: Int, headers: Array<Header>, response: ByteArray) {
                    mProgressBar!!.visibility = View.GONE
                    mScrollView!!.visibility = View.VISIBLE
                    val result = String(response, Charsets.UTF_8)
                    try {
                        val mainJson = JSONObject(result)
                        val jsonArray = mainJson.getJSONArray("QUIZ_APP")

                        // Each element writes to the same views, so when there are several
                        // elements the last one wins. With an empty array the views keep their
                        // earlier text.
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            txtName!!.text = jsonObject.getString("name")
                            txtEmail!!.text = jsonObject.getString("email")
                            txtPhone!!.text = jsonObject.getString("phone")
                            // Picasso loads the image in the background and sets it on imageUser
                            // when it arrives.
                            Picasso.get().load(
                                "" + jsonObject.getString("user_pro_image")
                            )
                                .into(imageUser)
                            MyApp!!.saveUserImage(jsonObject.getString("user_pro_image"))
                        }
                    } catch (e: JSONException) {
                        // Fields are assigned one by one, so a missing key stops there. For
                        // example, if "phone" is absent, name and email are already shown but the
                        // image is not loaded.
                        e.printStackTrace()
                    }
                }

                override fun onFailure(
                    i: Int,
                    headers: Array<Header>?,
                    response: ByteArray?,
                    e: Throwable?
                ) {
                    // Failure only makes the content visible again; the views keep whatever they
                    // held.
                    mProgressBar!!.visibility = View.GONE
                    mScrollView!!.visibility = View.VISIBLE
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only menu_edit is handled here; every item still falls through to super, which supplies
        // the return value.
        if (item.itemId == R.id.menu_edit) {
            changeFragment(EditProfileFragment(), getString(R.string.menu_edit_profile))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hiding instead of replacing keeps this fragment and its loaded data alive underneath.
     * Popping the back-stack entry named by name removes f and shows this fragment again. The
     * toolbar title is set on MainActivity, so the host activity must be one.
     */
    private fun changeFragment(f:Fragment, name:String) {
        val mFragmentManager = requireFragmentManager()
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        mFragmentTransaction.hide(this)
        mFragmentTransaction.add(R.id.Container, f, name)
        mFragmentTransaction.addToBackStack(name)
        mFragmentTransaction.commit()
        (requireActivity() as MainActivity).setToolbarTitle(name)
    }

}
