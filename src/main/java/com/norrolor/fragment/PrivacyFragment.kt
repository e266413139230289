/*
 * Fetches the app's privacy policy from the server and shows it in a WebView. onCreateView binds
 * the views and calls getPrivacyPolicy only when NetworkUtils reports a connection; otherwise it
 * shows a toast and nothing is loaded. The request sends a Base64-encoded JSON body with
 * method_name get_app_details. The response handler switches the progress bar off and the WebView
 * on, and stores the policy markup in htmlPrivacy. setResult then wraps htmlPrivacy in a styled
 * HTML page and loads it, so it has to run after that field is set.
 */
package com.norrolor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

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

import cz.msebera.android.httpclient.Header

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class PrivacyFragment : Fragment() {

    private var webView: WebView? = null
    private var mProgressBar: ProgressBar? = null
    /**
     * Holds the policy markup from the last parsed response; it stays null until a reply parses.
     */
    private var htmlPrivacy: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View =
            inflater.inflate(R.layout.fragment_privacy_policy, container, false)
        webView = rootView.findViewById(R.id.webView)
        mProgressBar = rootView.findViewById(R.id.progressBar)
        // Colour value 0 is fully transparent ARGB, so the layout behind the WebView shows through
        // the page.
        webView?.setBackgroundColor(0)
        if (NetworkUtils.isConnected(activity)) {
            getPrivacyPolicy()
        } else {
            showToast(getString(R.string.conne_msg1))
        }
        return rootView
    }

    private fun getPrivacyPolicy() {
        val client = AsyncHttpClient()
        // HTTPS connections use the socket factory supplied by MyApplication instead of the
        // client's default.
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The body starts from the fields Gson serializes from a new API instance. method_name is
        // added to them, and the whole object is Base64-encoded and posted as the form field
        // "data".
        val jsonObject = Gson().toJsonTree(API()) as JsonObject
        jsonObject.addProperty("method_name", "get_app_details")
        params.put("data", API.toBase64(jsonObject.toString()))
        client.post(
            Constant.API_URL, params,
            object : AsyncHttpResponseHandler() {
                override fun onStart() {
                    super.onStart()
                    // The spinner replaces the WebView until onSuccess or onFailure swaps them
                    // back.
                    mProgressBar!!.visibility = View.VISIBLE
                    webView!!.visibility = View.GONE
                }

                override fun onSuccess(i: Int, headers: Array<Header>, response: ByteArray) {
                    // A reply that comes after the user left has no screen to fill.
                    if (!isAdded) return
                    mProgressBar!!.visibility = View.GONE
                    webView!!.visibility = View.VISIBLE
                    val result = String(response, Charsets.UTF_8)
                    try {
                        val mainJson = JSONObject(result)
                        // The reply must look like {"QUIZ_APP":[{"app_privacy_policy": ...}]}, and
                        // only element 0 is read. An empty array or a missing key also throws
                        // JSONException.
                        val jsonArray = mainJson.getJSONArray("QUIZ_APP")

                        val jsonObject = jsonArray.getJSONObject(0)
                        htmlPrivacy = jsonObject.getString("app_privacy_policy")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Returning here skips setResult, so after a bad reply the WebView is
                        // visible but nothing new is loaded into it.
                        return
                    }
                    setResult()
                }

                override fun onFailure(
                    i: Int,
                    headers: Array<Header>?,
                    response: ByteArray?,
                    e: Throwable?
                ) {
                    // A failed request only restores visibility; no message is shown and nothing
                    // is loaded.
                    mProgressBar!!.visibility = View.GONE
                    webView!!.visibility = View.VISIBLE
                }
            })
    }

    private fun setResult() {
        // toBoolean yields true only for "true" in any letter case, so any other value of isRTL
        // lays the page out left to right.
        val rtl = resources.getString(R.string.isRTL).toBoolean()
        val dir = if (rtl) "rtl" else "ltr"

        // For example, with isRTL set to "true" the page opens with <html dir=rtl>. The @font-face
        // rule points at fonts/custom.otf in the app assets, and htmlPrivacy is inserted into the
        // body without escaping.
        val html = "<html dir=${dir}><head>" +
                "<style type=\"text/css\">" +
                "@font-face {" +
                "font-family: MyFont;" +
                "src: url(\"file:///android_asset/fonts/custom.otf\")" +
                "}" +
                "body{" +
                "font-family: MyFont;" +
                "color: #000000;" +
                "text-align:justify;" +
                "line-height:1.2" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>" +
                htmlPrivacy +
                "</body></html>"
        // Both the base URL and the history URL are null; the page is passed as UTF-8 text/html.
        webView!!.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    private fun showToast(msg: String) {
        // requireActivity throws if the fragment is not attached; here it is reached only from
        // onCreateView.
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }
}
