/*
 * Builds the settings screen: onCreateView inflates the layout, loads the notification and sound
 * switches from MyApplication, and wires each row to a click sound plus an action. Rows either
 * launch external intents (store page, more apps, share), push the About or Privacy fragment over
 * this one through changeFragment, or start the reset flow. Reset runs from a confirmation dialog
 * to a POST to Constant.API_URL. Only a parsed reply clears the local tables through
 * DatabaseHelper and refreshes the points shown by MainActivity. The progress dialog created in
 * onCreateView is shared by the request callbacks, so onCreateView has to run before any reset.
 */
package com.norrolor.fragment

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.norrolor.db.DatabaseHelper
import com.norrolor.patwari.MainActivity
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.onesignal.OneSignal
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class SettingFragment : Fragment() {

    /**
     * Application singleton that holds the notification and sound flags, the user id and the click
     * sound; it is fetched in onCreateView.
     */
    private var myApplication: MyApplication? = null
    /**
     * Created once in onCreateView and reused for every reset request; showProgressDialog and
     * dismissProgressDialog both work on this one instance.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * lateinit, so it is usable only after onCreateView has assigned it; the reset success path
     * reads it.
     */
    private lateinit var databaseHelper: DatabaseHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_setting, container, false)

        pDialog = ProgressDialog(activity)
        myApplication = MyApplication.getInstance()
        databaseHelper = DatabaseHelper(activity)

        val rateLyt = view.findViewById<LinearLayout>(R.id.lyt_rate_app)
        val moreAppLyt = view.findViewById<LinearLayout>(R.id.lyt_more_app)
        val shareLyt = view.findViewById<LinearLayout>(R.id.lyt_share)
        val policyLyt = view.findViewById<LinearLayout>(R.id.lyt_privacy)
        val aboutLyt = view.findViewById<LinearLayout>(R.id.lyt_about)
        val resetLyt = view.findViewById<LinearLayout>(R.id.lyt_reset)
        val switchSound = view.findViewById<Switch>(R.id.switchSound)
        val switchNotification = view.findViewById<Switch>(R.id.switch_notification)

        // A switch shows as checked only when the application instance exists and its stored flag
        // is true; a null instance leaves both switches unchecked.
        switchNotification.isChecked = myApplication != null && myApplication!!.notification
        switchSound.isChecked = myApplication != null && myApplication!!.sound

        // Each toggle saves the new state and sets the OneSignal push subscription to match, so
        // the stored flag and the subscription change together.
        switchNotification
                .setOnCheckedChangeListener { _, b ->
                    myApplication!!.saveIsNotification(b)
                    OneSignal.setSubscription(b)
                }

        switchSound
                .setOnCheckedChangeListener { _, b -> myApplication!!.saveIsSound(b) }

        rateLyt.setOnClickListener {
            myApplication!!.playClickButtonSound()
            rateApp()
        }

        moreAppLyt.setOnClickListener {
            myApplication!!.playClickButtonSound()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_more_apps))))
        }

        shareLyt.setOnClickListener {
            myApplication!!.playClickButtonSound()
            shareApp()
        }

        aboutLyt.setOnClickListener {
            myApplication!!.playClickButtonSound()
            changeFragment(AboutFragment(), getString(R.string.menu_about_us))
        }

        policyLyt.setOnClickListener {
            myApplication!!.playClickButtonSound()
            changeFragment(PrivacyFragment(), getString(R.string.menu_privacy))
        }

        // Unlike the other rows, reset plays no click sound, and it acts only after the user
        // confirms in a dialog.
        resetLyt.setOnClickListener { resetDatabase() }

        return view
    }

    /**
     * Only the positive button leads on to the network call; the negative button closes the dialog
     * with no other effect.
     */
    private fun resetDatabase() {

        AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.menu_reset))
                .setMessage(getString(R.string.reset_database_msg))
                .setPositiveButton(android.R.string.yes) { _, _ -> resetDatabaseOnline() }
                .setNegativeButton(android.R.string.no) { _, _ -> }
                .setIcon(R.mipmap.ic_launcher)
                .show()
    }

    /**
     * The request body is the fields of a fresh API object serialized by Gson, plus method_name
     * and user_id. It is turned into a string and passed through API.toBase64 as the single data
     * parameter. If the application instance is null, user_id goes in as a JSON null.
     */
    private fun resetDatabaseOnline() {
        val client = AsyncHttpClient()
        // Uses the socket factory from MyApplication.returnSSLSocketFactory instead of the
        // client's default one.
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val requestParams = RequestParams()
        val jsObj = Gson().toJsonTree(API()).asJsonObject
        jsObj.addProperty("method_name", "reset_user_data")
        jsObj.addProperty("user_id", myApplication?.userId)
        requestParams.put("data", API.toBase64(jsObj.toString()))
        client.post(Constant.API_URL, requestParams, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                showProgressDialog()
            }

            // Expects a QUIZ_APP array whose first element carries a msg string. A missing key or
            // an empty array throws JSONException, which is only logged, so nothing is cleared and
            // no toast appears.
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                dismissProgressDialog()
                val result = String(responseBody)
                try {
                    val mainJson = JSONObject(result)
                    val jsonArray = mainJson.getJSONArray("QUIZ_APP")
                    val objJson = jsonArray.getJSONObject(0)
                    Log.i("deleted", objJson.getString("msg"))
                    // Local tables are emptied only after the reply parses and holds a QUIZ_APP
                    // array, so a malformed reply leaves local progress in place.
                    databaseHelper.clearBothTables()
                    // The total is re-read after the clear, so the toolbar points show the emptied
                    // state rather than a cached value.
                    (requireActivity() as MainActivity).setPoint(databaseHelper.totalScore)
                    Toast.makeText(requireActivity(), getString(R.string.reset_success), Toast.LENGTH_SHORT).show()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            // On failure the dialog closes, but no message is shown and local data stays as it
            // was.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    /**
     * Hides this fragment and adds the new one on top in R.id.Container, which keeps this instance
     * alive. The title serves as the fragment tag, the back-stack name and the toolbar title, so
     * pressing back pops the transaction and shows settings again.
     */
    private fun changeFragment(fragment: Fragment, title: String) {
        val fragmentManager = requireFragmentManager()
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.hide(this)
        fragmentTransaction.add(R.id.Container, fragment, title)
        fragmentTransaction.addToBackStack(title)
        fragmentTransaction.commit()
        (requireActivity() as MainActivity).setToolbarTitle(title)
    }

    private fun shareApp() {
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        val shareBody = resources.getString(R.string.share_msg)
        // The package name is appended straight to the end of share_msg with no separator, so any
        // spacing or URL prefix has to come from that string.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + requireActivity().packageName)
        sharingIntent.type = "text/plain"
        startActivity(sharingIntent)
    }

    /**
     * Tries the market: scheme first. When no installed app handles it, the
     * ActivityNotFoundException branch opens the web store page for the same package id.
     */
    private fun rateApp() {
        val packageName = requireActivity().packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
        }

    }

    /**
     * The dialog is non-cancelable, so the user cannot dismiss it while the reset request is in
     * flight; only the response callbacks close it.
     */
    private fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        pDialog!!.setCancelable(false)
        pDialog!!.show()
    }

    private fun dismissProgressDialog() {
        // The isShowing check means a second dismiss call does nothing.
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }
}
