/*
 * Registers a new user. Saripaar annotations check the form fields, and the data is posted to the
 * server only when they pass and a network connection exists. The validator calls back into
 * onValidationSucceeded or onValidationFailed. Success leads to putSignUp, which sends the request
 * and, once the reply is parsed, hands off to setResult. The reply's message and success flag are
 * kept in strMessage and Constant.GET_SUCCESS_MSG, which setResult reads to either reset the email
 * field or go to sign-in.
 */
package com.norrolor.patwari

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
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
import com.mobsandgeeks.saripaar.annotation.Length
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.mobsandgeeks.saripaar.annotation.Password

import cz.msebera.android.httpclient.Header

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.json.JSONException
import org.json.JSONObject

class SignUpActivity : AppCompatActivity(), Validator.ValidationListener {

    private var pDialog: ProgressDialog? = null

    @NotEmpty
    private var edtFullName: EditText? = null

    @Email
    private var edtEmail: EditText? = null

    @Password
    private var edtPassword: EditText? = null

    /**
     * Only the character count is checked, from 6 to 14, so 12345 fails and 1234567 passes
     * whatever the characters are.
     */
    @Length(min = 6, max = 14, message = "Enter Valid Phone Number")
    private var edtMobile: EditText? = null
    private var txtLogin: TextView? = null
    private var btnSignUp: FloatingActionButton? = null
    private var validator: Validator? = null

    private var strName: String? = null
    private var strEmail: String? = null
    private var strPassword: String? = null
    private var strMobi: String? = null
    private var strMessage: String? = null

    /**
     * Wraps the base context with ViewPump so its interceptors apply to views inflated by this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_sign_up)

        IsRTL.ifSupported(this)
        pDialog = ProgressDialog(this)
        edtFullName = findViewById(R.id.edt_name)
        edtEmail = findViewById(R.id.edt_email)
        edtPassword = findViewById(R.id.edt_password)
        edtMobile = findViewById(R.id.edt_phone)
        edtPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // True for an empty field and for a single character, so typing the first
                // character or deleting back to one or none shows the hint toast.
                if (edtPassword?.text?.length!! <= 1) {
                    Toast.makeText(
                        this@SignUpActivity,
                        "पासवर्ड 123456 लगा सकते है।",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        txtLogin = findViewById(R.id.txt_login)
        btnSignUp = findViewById(R.id.buttonRegister)

        txtLogin?.setOnClickListener {
            val intent = Intent(this@SignUpActivity, SignInActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing SignInActivity in the task, if there
            // is one, and removes the activities above it instead of stacking another copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        // The validator is assigned just below; the lambda only dereferences it on a click, which
        // can only come after onCreate has set it.
        btnSignUp?.setOnClickListener { validator!!.validate() }
        validator = Validator(this)
        validator!!.setValidationListener(this)

    }

    override fun onValidationSucceeded() {
        // The request is sent only when NetworkUtils reports a connection; otherwise a toast is
        // shown and nothing is posted.
        if (NetworkUtils.isConnected(this)) {
            putSignUp()
        } else {
            showToast(getString(R.string.conne_msg1))
        }
    }

    override fun onValidationFailed(errors: List<ValidationError>) {
        // Each failing field gets its collated message: an EditText shows it inline through its
        // error property, and any other view gets a long toast.
        for (error in errors) {
            val view = error.view
            if (view is EditText) {
                view.error = error.getCollatedErrorMessage(this)
            } else {
                val message = error.getCollatedErrorMessage(this)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Reads the flag and message stored by the last parsed reply. A success value of 0 clears and
     * focuses the email field so another address can be entered. Any other value shows the
     * message, returns to sign-in and finishes this screen so that back does not lead to the form.
     */
    fun setResult() {
        if (Constant.GET_SUCCESS_MSG == 0) {
            edtEmail!!.setText("")
            edtEmail!!.requestFocus()
            showToast(strMessage)
        } else {
            showToast(strMessage)

            val intent = Intent(applicationContext, SignInActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    fun putSignUp() {
        strName = edtFullName!!.text.toString()
        strEmail = edtEmail!!.text.toString()
        strPassword = edtPassword!!.text.toString()
        strMobi = edtMobile!!.text.toString()

        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())

        val params = RequestParams()

        // The request starts from whatever fields API carries, as serialized by Gson, and the
        // sign-up fields are added on top. The whole JSON string is then Base64 encoded and sent
        // as the single form parameter data.
        val jsObj = Gson().toJsonTree(API()) as JsonObject

        jsObj.addProperty("method_name", "user_register")
        jsObj.addProperty("name", strName)
        jsObj.addProperty("email", strEmail)
        jsObj.addProperty("password", strPassword)
        jsObj.addProperty("phone", strMobi)

        params.put("data", API.toBase64(jsObj.toString()))

        client.post(
            Constant.API_URL,
            params,
            object : AsyncHttpResponseHandler() {

                override fun onStart() {
                    super.onStart()
                    showProgressDialog()
                }

                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    responseBody: ByteArray
                ) {

                    // The dialog is dismissed before parsing, so it closes on every outcome,
                    // including a parse failure below.
                    dismissProgressDialog()

                    val result = String(responseBody, Charsets.UTF_8)

                    try {
                        val mainJson = JSONObject(result)
                        val jsonArray = mainJson.getJSONArray("QUIZ_APP")

                        // Each element overwrites strMessage and the flag, so only the last one
                        // counts. With an empty array, the values from an earlier request stay and
                        // setResult still runs with them.
                        for (j in 0 until jsonArray.length()) {
                            val objJson = jsonArray.getJSONObject(j)

                            strMessage = objJson.getString("msg")
                            Constant.GET_SUCCESS_MSG = objJson.getInt("success")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A malformed reply or a missing key returns here without calling
                        // setResult, so the user stays on the form with no message.
                        return
                    }

                    setResult()
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseBody: ByteArray?,
                    error: Throwable
                ) {
                    // Only the dialog is closed; no message is shown and the form keeps its
                    // contents.
                    dismissProgressDialog()
                }
            })
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        // The dialog is cancelable, so back can close it while the request keeps running.
        pDialog!!.setCancelable(true)
        pDialog!!.show()
    }

    fun dismissProgressDialog() {
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }
}
