/*
 * Shows the app's about screen: name, version, author, contact details, logo and an HTML
 * description fetched from the server. onCreateView binds the views and, when a connection is
 * reported, posts a get_app_details request; otherwise it only shows a toast. The response handler
 * switches between the progress bar and the scroll view and parses the QUIZ_APP array into the
 * shared itemAbout field. setResult then copies that item into the text views, Picasso and the
 * WebView.
 */
package com.norrolor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.norrolor.item.ItemAbout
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

class AboutFragment : Fragment() {

    private var txtAppName: TextView? = null
    private var txtVersion: TextView? = null
    private var txtCompany: TextView? = null
    private var txtEmail: TextView? = null
    private var txtWebsite: TextView? = null
    private var txtContact: TextView? = null
    private var imgAppLogo: ImageView? = null
    private var webView: WebView? = null
    /**
     * The success handler fills this and setResult reads it; it is never reset, so its fields keep
     * the values from the last element parsed.
     */
    private val itemAbout = ItemAbout()
    private var mScrollView: ScrollView? = null
    private var mProgressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about_us, container, false)

        txtAppName = view.findViewById(R.id.text_app_name)
        txtVersion = view.findViewById(R.id.text_version)
        txtCompany = view.findViewById(R.id.text_company)
        txtEmail = view.findViewById(R.id.text_email)
        txtWebsite = view.findViewById(R.id.text_website)
        txtContact = view.findViewById(R.id.text_contact)
        imgAppLogo = view.findViewById(R.id.image_app_logo)
        webView = view.findViewById(R.id.webView)
        mScrollView = view.findViewById(com.ixidev.gdpr.R.id.scrollView)
        mProgressBar = view.findViewById(R.id.progressBar)

        //set webview transparent
        webView?.setBackgroundColor(0)

        //check internet connection
        if (NetworkUtils.isConnected(activity)) {
            getAboutUs()
        } else {
            showToast(getString(R.string.conne_msg1))
        }
        return view
    }

    private fun getAboutUs() {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())

        val params = RequestParams()
        // Gson turns the API object into a JSON tree, which must be a JSON object for this cast to
        // succeed; the method name is then added next to its fields.
        val jsObj = Gson().toJsonTree(API()) as JsonObject
        jsObj.addProperty("method_name", "get_app_details")

        // The JSON text is Base64-encoded with API.toBase64 and sent as the single form field
        // data.
        params.put("data", API.toBase64(jsObj.toString()))

        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                // called before request is started
                super.onStart()
                // While the request runs, the progress bar takes the place of the content; both
                // the success and failure callbacks swap them back.
                mProgressBar!!.visibility = View.VISIBLE
                mScrollView!!.visibility = View.GONE
            }

            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                // called when response HTTP status is "200 OK"; a reply that comes after the user
                // left has no screen to fill
                if (!isAdded) return
                mProgressBar!!.visibility = View.GONE
                mScrollView!!.visibility = View.VISIBLE
                val result = String(responseBody, Charsets.UTF_8)
                try {
                    val mainJson = JSONObject(result)
                    // Each element overwrites the same itemAbout, so when there are several
                    // elements the last one wins, and an empty array leaves it unchanged.
                    val jsonArray = mainJson.getJSONArray("QUIZ_APP")

                    for (i in 0 until jsonArray.length()) {
                        val objJson = jsonArray.getJSONObject(i)

                        itemAbout.appName = objJson.getString("app_name")
                        itemAbout.appLogo = objJson.getString("app_logo")
                        itemAbout.appVersion = objJson.getString("app_version")
                        itemAbout.appAuthor = objJson.getString("app_author")
                        itemAbout.appEmail = objJson.getString("app_email")
                        itemAbout.appWebsite = objJson.getString("app_website")
                        itemAbout.appContact = objJson.getString("app_contact")
                        itemAbout.appDescription = objJson.getString("app_description")
                    }

                } catch (e: JSONException) {
                    // A missing key or a malformed body stops parsing at that point, but setResult
                    // below still runs and shows whatever fields were set before the error.
                    e.printStackTrace()
                }
                setResult()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                // called when the request fails

                mProgressBar!!.visibility = View.GONE
                // On failure nothing is parsed or filled in, so the revealed content keeps the
                // values it had from the layout.
                mScrollView!!.visibility = View.VISIBLE

            }
        })
    }

    private fun setResult() {
        if (txtAppName != null) {
            txtAppName!!.text = itemAbout.appName
        }
        if (txtVersion != null) {
            txtVersion!!.text = itemAbout.appVersion
        }
        if (txtCompany != null) {
            txtCompany!!.text = itemAbout.appAuthor
        }
        if (txtEmail != null) {
            txtEmail!!.text = itemAbout.appEmail
        }
        if (txtWebsite != null) {
            txtWebsite!!.text = itemAbout.appWebsite
        }
        if (txtContact != null) {
            txtContact!!.text = itemAbout.appContact
        }

        // The logo URL is IMAGE_PATH with the returned app_logo appended directly, so the server
        // value must be a path relative to that prefix.
        Picasso.get().load(Constant.IMAGE_PATH + itemAbout.appLogo)
                .into(imgAppLogo)

        val description = itemAbout.appDescription

        // parseBoolean gives true only for the text "true", in any letter case; any other value of
        // the isRTL string gives ltr.
        val isRtl = java.lang.Boolean.parseBoolean(resources.getString(R.string.isRTL))
        val dir = if (isRtl) "rtl" else "ltr"
        // The description is inserted as-is inside body, so the WebView renders its HTML markup.
        // The style block loads custom.otf from the assets fonts folder and shows grey, justified
        // text with 1.2 line height.
        val applyCss = "<html dir=$dir><head><style type=\"text/css\">" +
                //configure your font from assets folder
                "@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + "fonts/" + "custom.otf" + "\")}" +
                "body{" +
                "font-family: MyFont;" +
                "color: #a5a5a5;" +
                "text-align:justify;" +
                "line-height:1.2}" +
                "</style></head>" +
                "<body>" +
                description +
                "</body></html>"

        // The page is built from this string alone, with no base URL and no history URL.
        webView!!.loadDataWithBaseURL(null, applyCss, "text/html", "utf-8", null)
    }

    private fun showToast(msg: String) {
        // requireActivity throws if the fragment is not attached; here it is only called from
        // onCreateView.
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
    }
}
