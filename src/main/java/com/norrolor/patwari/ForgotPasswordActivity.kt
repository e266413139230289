/*
 * Collects an email address, checks it with the Saripaar validator and posts a forgot-password
 * request to the API. On submit the validator runs, and a pass leads to putForgotPassword when the
 * device is online. The response handler stores the reply's message in strMessage and its flag in
 * the shared Constant.GET_SUCCESS_MSG. setResult then branches on that flag: zero clears the field
 * for another try, and any other value returns to SignInActivity.
 */
package com.norrolor.patwari

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.IsRTL
import com.norrolor.util.NetworkUtils
import com.norrolor.util.StatusBarUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.mobsandgeeks.saripaar.annotation.Email
import com.mobsandgeeks.saripaar.annotation.NotEmpty

import cz.msebera.android.httpclient.Header

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity(), Validator.ValidationListener {
    /**
     * Saripaar reads these field annotations when validate() runs, so an empty or malformed
     * address ends in onValidationFailed instead of a request.
     */
    @field:Email
    @field:NotEmpty
    private var edtEmail: EditText? = null
    private var btnSubmit: FloatingActionButton? = null
    private var pDialog: ProgressDialog? = null
    private var strMessage: String? = null
    private var strEmail: String? = null
    private var validator: Validator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_forgot_password)
        IsRTL.ifSupported(this)
        pDialog = ProgressDialog(this)
        edtEmail = findViewById(R.id.edt_email)
        btnSubmit = findViewById(R.id.buttonSubmit)
        // The lambda only runs on a later click, by which time validator has been assigned just
        // below.
        btnSubmit?.setOnClickListener { validator!!.validate() }
        validator = Validator(this)
        validator!!.setValidationListener(this)
    }

    override fun onValidationSucceeded() {
        // Without a connection nothing is posted and only a toast is shown.
        if (NetworkUtils.isConnected(this)) {
            putForgotPassword()
        } else {
            showToast(getString(R.string.conne_msg1))
        }
    }

    override fun onValidationFailed(errors: List<ValidationError>) {
        // An error tied to an EditText is shown inline on that field; any other error becomes a
        // long toast.
        for (error: ValidationError in errors) {
            val view = error.view
            val message = error.getCollatedErrorMessage(this)
            if (view is EditText) {
                view.error = message
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun putForgotPassword() {
        strEmail = edtEmail!!.text.toString()
        val asyncHttpClient = AsyncHttpClient()
        asyncHttpClient.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // Gson serialises the API object's fields as the base of the payload, so each request
        // carries them next to the method name and email.
        val obj = Gson().toJsonTree(API()) as JsonObject
        obj.addProperty("method_name", "forgot_pass")
        obj.addProperty("user_email", strEmail)
        // The whole JSON text travels Base64-encoded in a single "data" form field.
        params.put("data", API.toBase64(obj.toString()))
        asyncHttpClient.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                showProgressDialog()
            }

            override fun onSuccess(i: Int, headers: Array<Header>, response: ByteArray) {
                dismissProgressDialog()
                val result = String(response, Charsets.UTF_8)
                try {
                    val jobject = JSONObject(result)
                    val jsonArray = jobject.getJSONArray("QUIZ_APP")
                    // With several entries the last one's msg and success win; an empty array
                    // leaves both values as they were before this call.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        strMessage = jsonObject.getString("msg")
                        Constant.GET_SUCCESS_MSG = jsonObject.getInt("success")
                    }
                } catch (e: JSONException) {
                    // A reply that doesn't parse leaves the user here, so stale values aren't read.
                    e.printStackTrace()
                    return
                }
                // Reached only when the reply parsed without an exception.
                setResult()
            }

            // Only the dialog is closed, so the user stays on the form with the email still
            // entered.
            override fun onFailure(i: Int, headers: Array<Header>?, bytes: ByteArray?, error: Throwable) {
                dismissProgressDialog()
            }
        })
    }

    fun setResult() {
        // The flag comes from the last reply; for example success 0 shows the message, clears the
        // field and refocuses it, while success 1 shows the message and opens sign-in.
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast("Opps. \n" + strMessage)
            edtEmail!!.setText("")
            edtEmail!!.requestFocus()
        } else {
            showToast(strMessage)
            val intent = Intent(this, SignInActivity::class.java)
            // If SignInActivity is already in the back stack, activities above it are removed, so
            // the user returns to that existing screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here lets ViewPump intercept view inflation, because this runs before onCreate
        // inflates the layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        // A user can dismiss the dialog with back, but the request keeps running and its callbacks
        // still fire.
        pDialog!!.setCancelable(true)
        pDialog!!.show()
    }

    fun dismissProgressDialog() {
        // The check makes a call with no dialog showing do nothing.
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }
}
