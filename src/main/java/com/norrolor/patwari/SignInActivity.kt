/*
 * Signs a user in. Saripaar checks the email and password fields first. If the network is up,
 * putSignIn posts a user_login request, and setResult reads the shared Constant.GET_SUCCESS_MSG
 * flag that the reply leaves. A successful login stores the user through MyApplication and calls
 * addOnlineScore, which fetches the user's levels and points, writes them to the local database,
 * and only then opens MainActivity and finishes this screen. Both requests show one non-cancelable
 * progress dialog from onStart and dismiss it on success or failure.
 */
package com.norrolor.patwari

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norrolor.db.DatabaseHelper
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
import com.mobsandgeeks.saripaar.annotation.Password
import cz.msebera.android.httpclient.Header
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SignInActivity : AppCompatActivity(), Validator.ValidationListener {
    private var databaseHelper: DatabaseHelper? = null
    private var btnLogin: FloatingActionButton? = null
    private var textForgot: TextView? = null
    private var textSignUp: TextView? = null

    /**
     * Saripaar reads these annotations when validate runs, so an empty or malformed email stops
     * the flow before any request is sent.
     */
    @NotEmpty
    @Email
    private var edtEmail: EditText? = null

    /**
     * Checked in the same validate pass as edtEmail; any failure here routes to onValidationFailed
     * instead of putSignIn.
     */
    @NotEmpty
    @Password
    private var edtPassword: EditText? = null
    private var pDialog: ProgressDialog? = null
    private var validator: Validator? = null
    /**
     * strEmail through strName keep their values between attempts. setResult reads whatever the
     * latest reply wrote, so a key missing from a reply leaves the previous attempt's value in
     * place.
     */
    private var strEmail: String? = null
    private var strPassword: String? = null
    private var strMessage: String? = null
    private var strUserImage: String? = null
    private var strUserId: String? = null
    private var strName: String? = null
    private var MyApp: MyApplication? = null
    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so its interceptors apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        StatusBarUtil.setStatusBarGradiant(this)
        IsRTL.ifSupported(this)

        pDialog = ProgressDialog(this@SignInActivity)
        MyApp = MyApplication.getInstance()
        edtEmail = findViewById(R.id.edt_email)
        edtPassword = findViewById(R.id.edt_password)
        btnLogin = findViewById(R.id.buttonLogin)
        textForgot = findViewById(R.id.text_forget)
        textSignUp = findViewById(R.id.txt_create_sign_up)


        // Shows the fixed hint toast whenever the password changes and holds zero or one
        // character. It therefore appears on the first keystroke and again each time the field is
        // cleared.
        edtPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (edtPassword?.text?.length!! <= 1) {
                    Toast.makeText(
                        MyApp!!,
                        "पासवर्ड 123456 लगा सकते है।",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        databaseHelper = DatabaseHelper(this)
        // The click only triggers validate(). Saripaar then calls back onValidationSucceeded or
        // onValidationFailed on this activity.
        btnLogin?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validator!!.validate()
            }
        })
        textForgot?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SignInActivity, ForgotPasswordActivity::class.java)
                // CLEAR_TOP: if that screen is already in the task, the activities above it are
                // removed and it is reused instead of stacking a new copy.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        })
        textSignUp?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        })
        // Created at the end of onCreate, which is still before any click can arrive. The listener
        // must be set before validate, or no callback reaches this activity.
        validator = Validator(this)
        validator!!.setValidationListener(this)
    }

    override fun onValidationSucceeded() {
        // Offline, only a toast is shown and no request is made; the user can press login again.
        if (NetworkUtils.isConnected(this@SignInActivity)) {
            putSignIn()
        } else {
            showToast(getString(R.string.conne_msg1))
        }
    }

    /**
     * Reads the typed credentials at call time and sends them asynchronously. The reply is handled
     * in onSuccess, which fills the fields and flag that setResult then reads.
     */
    fun putSignIn() {
        strEmail = edtEmail!!.text.toString()
        strPassword = edtPassword!!.text.toString()

        val asyncHttpClient = AsyncHttpClient()
        asyncHttpClient.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The request body is API() serialised by Gson, plus method_name, email and password. The
        // whole JSON string is Base64-encoded and sent as the single form field data.
        var obj: JsonObject = Gson().toJsonTree(API()) as JsonObject
        obj.addProperty("method_name", "user_login")
        obj.addProperty("email", strEmail)
        obj.addProperty("password", strPassword)

        params.put("data", API.toBase64(obj.toString()))
        asyncHttpClient.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            public override fun onStart() {
                super.onStart()
                showProgressDialog()
            }

            public override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>,
                responseBody: ByteArray
            ) {
                dismissProgressDialog()
                val result = String(responseBody)
                try {
                    val mainJson = JSONObject(result)
                    // Each entry overwrites the flag, so the last one decides. For example,
                    // [{"msg":"…","success":0}] sets strMessage and flag 0, and setResult shows
                    // the error toast. [{"success":1,"name":…,"user_id":…,"user_pro_image":…}]
                    // fills the user fields and leads to saving the login.
                    val jsonArray: JSONArray = mainJson.getJSONArray("QUIZ_APP")
                    for (i in 0 until jsonArray.length()) {
                        val objJson: JSONObject = jsonArray.getJSONObject(i)
                        if (objJson.has("msg")) {
                            strMessage = objJson.getString("msg")
                            Constant.GET_SUCCESS_MSG = objJson.getInt("success")
                        } else {
                            Constant.GET_SUCCESS_MSG = objJson.getInt("success")
                            strName = objJson.getString("name")
                            strUserId = objJson.getString("user_id")
                            strUserImage = objJson.getString("user_pro_image")
                        }
                    }
                } catch (e: JSONException) {
                    // A reply that doesn't parse signs no one in, so a success flag left by an
                    // earlier request isn't read.
                    e.printStackTrace()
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
                dismissProgressDialog()
            }
        })
    }

    /**
     * A flag of 0 appends the server's msg to the toast. Any other value counts as success.
     */
    fun setResult() {
        if (Constant.GET_SUCCESS_MSG == 0) {
            showToast("Invalid email or password. \n$strMessage")
        } else {
            // The login is stored before addOnlineScore runs, because that request sends
            // MyApp?.userId, which is read only after saveLogin.
            MyApp!!.saveIsLogin(true)
            MyApp!!.saveUserImage(strUserImage)
            MyApp!!.saveLogin(strUserId, strName, strEmail)
            if (NetworkUtils.isConnected(this@SignInActivity)) {
                addOnlineScore()
            } else {
                showToast(getString(R.string.conne_msg1))
            }
        }
    }

    /**
     * Posts user_data with the same Base64 encoding as putSignIn. It expects QUIZ_APP to be an
     * object holding Question and Level arrays, not the array that user_login returns.
     */
    private fun addOnlineScore() {
        val asyncHttpClient = AsyncHttpClient()
        asyncHttpClient.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        var obj: JsonObject = Gson().toJsonTree(API()) as JsonObject
        obj.addProperty("method_name", "user_data")
        obj.addProperty("user_id", MyApp?.userId)
        params.put("data", API.toBase64(obj.toString()))
        asyncHttpClient.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            public override fun onStart() {
                super.onStart()
                showProgressDialog()
            }

            public override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>,
                responseBody: ByteArray
            ) {
                dismissProgressDialog()
                val result = String(responseBody)
                try {
                    val mainJson = JSONObject(result)
                    val objQuizApp: JSONObject =
                        mainJson.getJSONObject("QUIZ_APP")
                    val objQuestion = objQuizApp.getJSONArray("Question")
                    val objLevel = objQuizApp.getJSONArray("Level")
                    // Each level from the server is written as opened through addStageClear. An
                    // empty Level array writes nothing.
                    if (objLevel.length() > 0) {
                        for (i in 0 until objLevel.length()) {
                            val objLevelPoints: JSONObject = objLevel.getJSONObject(i)
                            val values = ContentValues()
                            values.put("level_id", objLevelPoints.getString("level_id"))
                            values.put("level_open", "true")
                            databaseHelper!!.addStageClear("level", values, null)
                        }
                    }
                    if (objQuestion.length() > 0) {
                        for (i in 0 until objQuestion.length()) {
                            val objQuestionPoints: JSONObject = objQuestion.getJSONObject(i)
                            val values = ContentValues()
                            values.put("level_id", objQuestionPoints.getString("level_id"))
                            // The server's question_id is stored in the stage_id column, together
                            // with its level and points.
                            values.put("stage_id", objQuestionPoints.getString("question_id"))
                            values.put("total_point", objQuestionPoints.getString("points"))
                            databaseHelper!!.addStageClear("point_store", values, null)
                        }
                    }
                    // MainActivity opens only after both arrays are written. A JSONException from
                    // a missing key or array skips this, and the user stays on this screen.
                    goMainActivity()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                dismissProgressDialog()
            }
        })
    }

    private fun goMainActivity() {
        // finish() removes the sign-in screen, so Back from MainActivity does not return here.
        val inMain = Intent(this@SignInActivity, MainActivity::class.java)
        startActivity(inMain)
        finish()
    }

    /**
     * Each failed rule's message goes inline on its EditText. A failure on any other view type
     * becomes a toast instead.
     */
    override fun onValidationFailed(errors: List<ValidationError>) {
        for (error in errors) {
            val view = error.view
            val message = error.getCollatedErrorMessage(this)
            if (view is EditText) {
                view.error = message
            } else {
                showToast(message)
            }
        }
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        // The dialog cannot be cancelled, so the user waits until onSuccess or onFailure dismisses
        // it.
        pDialog!!.setCancelable(false)
        pDialog!!.show()
    }

    fun dismissProgressDialog() {
        // Guards against a dialog that is not showing, since both handlers dismiss it on every
        // outcome.
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }
}
