/*
 * Shows a prize wheel whose segments are downloaded from the server, lets the user spin it, and
 * credits the points it lands on both to the server and to a local score table. onCreate shows the
 * stored total, then reading the luckyWheel property posts a request that fills the shared data
 * list and hands it to the wheel. Each Play tap spins to a random index. The wheel's selection
 * listener maps the landed segment back to data, and a nonzero value goes through addPoint, which
 * posts it, stores a row and refreshes the total. A tap counter kept in the companion object loads
 * an interstitial on the second tap and shows it on the third.
 */
package com.norrolor.patwari

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.norrolor.db.DatabaseHelper
import com.norrolor.util.API
import com.norrolor.util.BannerAds
import com.norrolor.util.Constant
import com.norrolor.util.IsRTL
import com.norrolor.util.NetworkUtils
import com.norrolor.util.StatusBarUtil
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixidev.gdpr.GDPRChecker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import java.util.Random
import org.json.JSONException
import org.json.JSONObject
import rubikstudio.library.LuckyWheelView
import rubikstudio.library.model.LuckyItem

@Suppress("DEPRECATION")
class LuckyWheelActivity : AppCompatActivity() {

    private var myApplication: MyApplication? = null
    private var luckyWheelView: LuckyWheelView? = null
    /**
     * Filled only by the segment download. Both randomIndex and the selection listener index into
     * it, so it must stay in the same order as the wheel's segments.
     */
    private var data: MutableList<LuckyItem?> = ArrayList()
    private var toolbar: Toolbar? = null

    private var btnPlay: Button? = null
    private var databaseHelper: DatabaseHelper? = null
    private var progressBar: ProgressBar? = null
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through its
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_lucky_wheel)
        IsRTL.ifSupported(this)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        BannerAds.ShowBannerAds(this, findViewById(R.id.adView))
        myApplication = MyApplication.getInstance()
        title = getString(R.string.free_point_lucky_wheel)
        databaseHelper = DatabaseHelper(this@LuckyWheelActivity)


        // Shows the locally stored total before any network call, so the counter is filled even
        // offline.
        setPoint(databaseHelper!!.totalScore)
        luckyWheelView = findViewById(R.id.luckyWheel)
        btnPlay = findViewById(R.id.play)
        progressBar = findViewById(R.id.progressBar)

        if (NetworkUtils.isConnected(this@LuckyWheelActivity)) {
            // Reading this property is what starts the segment download; without a connection the
            // wheel receives no data.
            luckyWheel
        } else {
            Toast.makeText(this@LuckyWheelActivity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }
        if (btnPlay != null) {
            btnPlay!!.setOnClickListener {
                // Counting only runs when interstitials are enabled. mClickCount survives new
                // activity instances because it lives in the companion object.
                if (Constant.isInterstitial) {
                    mClickCount++
                    if (mClickCount == 2) {
                        loadFullScreenAd()
                    }
                    if (mClickCount == 3) {
                        showFullScreenAd()
                    }
                }
                myApplication!!.playWheelSpinSound()
                // The target is picked here, before the spin starts; the points are awarded later,
                // in the selection listener, once the wheel stops.
                val index = randomIndex
                if (luckyWheelView != null) {
                    luckyWheelView!!.startLuckyWheelWithTargetIndex(index)
                }
            }
        }
        if (luckyWheelView != null) {
            luckyWheelView!!.setLuckyRoundItemSelectedListener(object : LuckyWheelView.LuckyRoundItemSelectedListener {
                override fun LuckyRoundItemSelected(i: Int) {
                    // Index 0 is used as is and any other index is shifted down by one before
                    // reading data, so a reported 3 reads data[2].
                    var arrow = i
                    if (i != 0) {
                        arrow = i - 1
                    }
                    val text = data[arrow]!!.text
                    // block_points must hold an integer string for toInt; a segment worth 0 gives
                    // no points and no sound.
                    val point = text.toInt()
                    if (point != 0) {
                        addPoint(point)
                        //Sound
                        myApplication!!.playCoinsGainedSound()
                    }
                }
            })
        }

    }

    /**
     * A getter with side effects: each read sends a new request and appends the returned segments
     * to data without clearing it.
     */
    private val luckyWheel: Unit
        get() {
            val client = AsyncHttpClient()
            client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
            val params = RequestParams()
            val jsObj = Gson().toJsonTree(API()) as JsonObject
            jsObj.addProperty("method_name", "get_spinner_blocks")
            // The request object, with method_name added, is serialized and Base64-encoded into
            // the single data parameter; addPointOnline sends its call the same way.
            params.put("data", API.toBase64(jsObj.toString()))
            client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
                override fun onStart() {
                    super.onStart()
                    // The wheel and the Play button are hidden while the request runs, so no spin
                    // can start on an empty list.
                    showProgress(true)
                }

                override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray) {
                    showProgress(false)
                    val inString = String(response)
                    try {
                        val jsonObject = JSONObject(inString)
                        val jsonArray = jsonObject.getJSONArray("QUIZ_APP")
                        for (i in 0 until jsonArray.length()) {
                            val item = jsonArray.getJSONObject(i)
                            val luckyItem = LuckyItem()
                            luckyItem.text = item.getString("block_points")
                            luckyItem.icon = R.drawable.coins
                            // block_bg must be a color string that Color.parseColor accepts, such
                            // as #RRGGBB.
                            luckyItem.color = Color.parseColor(item.getString("block_bg"))
                            data.add(luckyItem)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (data.size > 0) {
                        luckyWheelView!!.setData(data)
                        // Only called when at least one segment was parsed.
                        luckyWheelView!!.setRound(2)
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, e: Throwable) {
                    // The wheel and button are shown again even though no segments were loaded.
                    showProgress(false)
                }
            })
        }

    private fun showProgress(show: Boolean) {
        if (show) {
            progressBar!!.visibility = View.VISIBLE
            luckyWheelView!!.visibility = View.GONE
            btnPlay!!.visibility = View.GONE
        } else {
            progressBar!!.visibility = View.GONE
            luckyWheelView!!.visibility = View.VISIBLE
            btnPlay!!.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the points to the server first, then records them locally whatever that request's
     * outcome, since the post is asynchronous.
     */
    private fun addPoint(pointAdd: Int) {
        //add point api call
        addPointOnline(pointAdd)
        //add point in local db
        val values = ContentValues()
        values.put("level_id", "0")
        // Stored with level "0" and stage "LU", the same literal values addPointOnline sends as
        // user_level_id and user_question_id.
        values.put("stage_id", "LU")
        values.put("total_point", pointAdd)
        databaseHelper!!.addStageClear("point_store", values, null)
        // Re-reads the total from the database, so the display shows the stored sum rather than
        // adding pointAdd to the old text.
        setPoint(databaseHelper!!.totalScore)
    }

    private fun addPointOnline(pointAdd: Int) {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        val jsObj = Gson().toJsonTree(API()) as JsonObject
        jsObj.addProperty("method_name", "question_solved")
        jsObj.addProperty("user_id", myApplication?.userId)
        jsObj.addProperty("user_level_id", "0")
        jsObj.addProperty("user_question_id", "LU")
        jsObj.addProperty("point", pointAdd)
        params.put("data", API.toBase64(jsObj.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray) {
                val inString = String(response)
                try {
                    val jsonObject = JSONObject(inString)
                    val jsonArray = jsonObject.getJSONArray("QUIZ_APP")
                    val resultObj = jsonArray.getJSONObject(0)
                    // Only the server's msg is logged; the local score does not depend on this
                    // reply.
                    Log.i("updated", resultObj.getString("msg"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Failures are ignored; the local row written in addPoint remains.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, e: Throwable) {}
        })
    }

    private val randomIndex: Int
        get() {
            // nextInt(data.size - 1) returns 0 to data.size - 2, so with 8 segments the target is
            // 0 to 6.
            return Random().nextInt(data.size - 1)
        }

    /**
     * Called both on create and after each award.
     */
    fun setPoint(point: Int) {
        val tv = findViewById<TextView>(R.id.txtPoint)
        tv.text = point.toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadFullScreenAd() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId = Constant.adMobInterstitialId
        val adRequestBuilder = AdRequest.Builder()
        // When consent allows only non-personalized ads, the npa=1 extra asks AdMob for
        // non-personalized ads.
        if (GDPRChecker.getRequest() == GDPRChecker.Request.NON_PERSONALIZED) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        val adRequest = adRequestBuilder.build()
        // Loading is asynchronous, so the ad is usually ready only by the next tap, when
        // showFullScreenAd checks isLoaded.
        mInterstitialAd!!.loadAd(adRequest)
    }

    fun showFullScreenAd() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
            }
        }
        // The count resets whether or not an ad was shown, so the three-tap cycle starts over.
        mClickCount = 0
    }

    companion object {
        private var mClickCount = 0
    }
}
