/*
 * Presents the ways a user can earn quiz points: a lucky wheel, rating the app, sharing it,
 * visiting a website, and watching a rewarded video or an interstitial ad. Each reward goes
 * through addPoint, which reports it to the server, stores it as a row in the local point store,
 * and refreshes the total on screen. The rate, share and website rewards are one-time: a flag
 * saved through MyApplication under the companion keys marks each as claimed, and its point label
 * is replaced by a tick. The ad rewards can be earned repeatedly and are granted from the ad SDK
 * callbacks. One progress dialog covers the wait while either ad loads.
 */
package com.norrolor.patwari

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.norrolor.db.DatabaseHelper
import com.norrolor.util.API
import com.norrolor.util.BannerAds
import com.norrolor.util.Constant
import com.norrolor.util.IsRTL
import com.norrolor.util.QuizUtil
import com.norrolor.util.StatusBarUtil
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixidev.gdpr.GDPRChecker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.json.JSONException
import org.json.JSONObject

/**
 * The point-value text views double as the buttons that start each way of earning.
 */
class EarnPointActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null
    private var databaseHelper: DatabaseHelper? = null
    private var lytLuckyWheel: RelativeLayout? = null
    private var txtRate: TextView? = null
    private var txtShare: TextView? = null
    private var txtWebsite: TextView? = null
    private var txtVideoAd: TextView? = null
    private var txtPageAd: TextView? = null
    /**
     * Shared by both ad flows; it is created once in onCreate and shown while an ad loads.
     */
    private var pDialog: ProgressDialog? = null
    private var lytPageAds: RelativeLayout? = null
    private var lytVideoAds: RelativeLayout? = null
    private var viewPageAds: View? = null
    private var viewVideoAds: View? = null
    private var imgTickRate: ImageView? = null
    private var imgTickShare: ImageView? = null
    private var imgTickWebsite: ImageView? = null
    private var myApplication: MyApplication? = null

    /**
     * Wraps the base context so ViewPump's inflation interceptors apply to this activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_earn_point)
        IsRTL.ifSupported(this)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        pDialog = ProgressDialog(this)
        title = getString(R.string.earn_point)
        databaseHelper = DatabaseHelper(this)
        BannerAds.ShowBannerAds(this, findViewById(R.id.adView))
        myApplication = MyApplication.getInstance()
        lytLuckyWheel = findViewById(R.id.lytLuckyWheel)
        lytVideoAds = findViewById(R.id.lytVideoAds)
        lytPageAds = findViewById(R.id.lytPageAds)
        viewVideoAds = findViewById(R.id.viewVideoAds)
        viewPageAds = findViewById(R.id.viewPageAds)
        txtRate = findViewById(R.id.txtPointRate)
        txtShare = findViewById(R.id.txtPointShare)
        txtWebsite = findViewById(R.id.txtPointWebsite)
        txtVideoAd = findViewById(R.id.txtPointVideoAds)
        txtPageAd = findViewById(R.id.txtPointPageAds)
        // Each label shows how many points its action is worth, taken from the QuizUtil constants.
        txtVideoAd?.text = QuizUtil.VIDEO_ADS.toString()
        txtPageAd?.text = QuizUtil.PAGE_ADS.toString()
        txtRate?.text = QuizUtil.RATE_APP.toString()
        txtShare?.text = QuizUtil.SHARE_APP.toString()
        txtWebsite?.text = QuizUtil.WEBSITE.toString()
        imgTickRate = findViewById(R.id.imageTickRate)
        imgTickShare = findViewById(R.id.imageTickShare)
        imgTickWebsite = findViewById(R.id.imageTickWebsite)
        // A disabled ad type hides both its row and its divider view, and the matching click
        // handlers below check the same flag again.
        if (!Constant.isRewardVideoAds) {
            lytVideoAds?.visibility = View.GONE
            viewVideoAds?.visibility = View.GONE
        }
        if (!Constant.isInterstitial) {
            lytPageAds?.visibility = View.GONE
            viewPageAds?.visibility = View.GONE
        }
        // Free points that were already claimed show a tick instead of the point value
        if (myApplication!!.getFreePoint(RATE_PREF)) {
            hideShowView(imgTickRate, txtRate)
        }
        if (myApplication!!.getFreePoint(SHARE_PREF)) {
            hideShowView(imgTickShare, txtShare)
        }
        if (myApplication!!.getFreePoint(WEBSITE_PREF)) {
            hideShowView(imgTickWebsite, txtWebsite)
        }
        // The lucky wheel is a separate activity; any points it changes are shown on return
        // because onResume reloads the total.
        lytLuckyWheel?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            startActivity(Intent(this@EarnPointActivity, LuckyWheelActivity::class.java))
        }
        txtRate?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            rateApp()
        }
        txtShare?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            shareApp()
        }
        txtWebsite?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            openWebsite()
        }
        txtVideoAd?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            if (Constant.isRewardVideoAds) {
                showVideoAds()
            }
        }
        txtPageAd?.setOnClickListener {
            myApplication!!.playClickButtonSound()
            if (Constant.isInterstitial) {
                showInterstitialAds()
            }
        }
    }

    /**
     * Runs in a fixed order: the server report is fired first without waiting, then the local row
     * is inserted, then the label is reloaded from the database total. For example, a share worth
     * QuizUtil.SHARE_APP adds a row with level "0", stage "LU" and that value, and txtPoint then
     * shows the new totalScore.
     */
    private fun addPoint(pointAdd: Int) {
        addPointOnline(pointAdd)
        val cv = ContentValues()
        cv.put("level_id", "0")
        cv.put("stage_id", "LU")
        cv.put("total_point", pointAdd)
        databaseHelper!!.addStageClear("point_store", cv, null)
        setPoint(databaseHelper!!.totalScore)
    }

    // Reports the earned points to the server; the response is only logged
    private fun addPointOnline(pointAdd: Int) {
        // Each report uses a new client with the application's SSL socket factory.
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The request starts from the fields of a fresh API object, serialized by Gson, and then
        // gains the method name and point details; the whole JSON is Base64-encoded and sent as
        // the single "data" form field.
        val postData = Gson().toJsonTree(API()) as JsonObject
        postData.addProperty("method_name", "question_solved")
        postData.addProperty("user_id", myApplication?.userId)
        postData.addProperty("user_level_id", "0")
        postData.addProperty("user_question_id", "LU")
        postData.addProperty("point", pointAdd)
        params.put("data", API.toBase64(postData.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val mainResult = String(responseBody)
                try {
                    val mainJson = JSONObject(mainResult)
                    // The reply is expected as an array under "QUIZ_APP" whose first element holds
                    // "msg"; any other shape ends in the JSONException handler and nothing else
                    // happens.
                    val jsonArray = mainJson.getJSONArray("QUIZ_APP")
                    val objJson: JSONObject = jsonArray.getJSONObject(0)
                    Log.i("updated", objJson.getString("msg"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // A failed request is ignored, so the local row added by addPoint stays even if the
            // server never records the points.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
            }
        })
    }

    /**
     * The label becomes INVISIBLE rather than GONE, so it keeps its space in the layout and the
     * tick takes its place. An invisible view receives no touch events, so a claimed item can no
     * longer be tapped.
     */
    private fun hideShowView(imageView: ImageView?, textView: TextView?) {
        imageView!!.visibility = View.VISIBLE
        textView!!.visibility = View.INVISIBLE
    }

    /**
     * The reward is granted as soon as the store page is launched; nothing checks whether the user
     * actually rated the app.
     */
    private fun rateApp() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
        )
        // The flag is saved before the points are added, so onCreate shows the tick the next time
        // the screen opens.
        myApplication!!.saveFreePoint(true, RATE_PREF)
        addPoint(QuizUtil.RATE_APP)
        hideShowView(imgTickRate, txtRate)
    }

    /**
     * The share text is the share_msg string followed directly by the package name, with no
     * separator added here.
     */
    private fun shareApp() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            this.getString(R.string.share_msg) + packageName
        )
        shareIntent.type = "text/plain"
        // Started for a result so that onActivityResult, matching SHARE_CODE, can grant the share
        // reward once the chooser returns.
        startActivityForResult(shareIntent, SHARE_CODE)
    }

    /**
     * Like rateApp, the reward is granted right after the browser is launched.
     */
    private fun openWebsite() {
        val url = "https://www.quiz-app.example"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        myApplication!!.saveFreePoint(true, WEBSITE_PREF)
        addPoint(QuizUtil.WEBSITE)
        hideShowView(imgTickWebsite, txtWebsite)
    }

    /**
     * Looks up txtPoint on every call because the view is not kept in a field.
     */
    fun setPoint(point: Int) {
        val txtPoint = findViewById<TextView>(R.id.txtPoint)
        txtPoint.text = point.toString()
    }

    /**
     * The dialog is not cancelable, so it stays until the load or failure callback dismisses it.
     */
    private fun showVideoAds() {
        showProgressDialog()
        // Gets the SDK's shared rewarded video instance for this activity and starts loading it
        // before the listener is attached.
        val mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd.loadAd(Constant.adMobRewardVideoId, AdRequest.Builder().build())
        mRewardedVideoAd.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                Log.d("reward_video_ad", "load")
                dismissProgressDialog()
                if (mRewardedVideoAd.isLoaded) {
                    mRewardedVideoAd.show()
                }
            }

            override fun onRewardedVideoAdOpened() {
                Log.d("reward_video_ad", "open")
            }

            override fun onRewardedVideoStarted() {
                Log.d("reward_video_ad", "start")
            }

            override fun onRewardedVideoAdClosed() {
                Log.d("reward_video_ad", "close")
            }

            // Points are granted only when the SDK reports a reward, not when the video merely
            // opens or closes.
            override fun onRewarded(rewardItem: RewardItem) {
                Log.d("reward_video_ad", "reward")
                addPoint(QuizUtil.VIDEO_ADS)
            }

            override fun onRewardedVideoAdLeftApplication() {
                Log.d("reward_video_ad", "AdLeftApplication")
            }

            // A load failure shows a toast and removes the dialog, and no points are given.
            override fun onRewardedVideoAdFailedToLoad(i: Int) {
                Log.d("reward_video_ad", "Failed")
                Toast.makeText(this@EarnPointActivity, getString(R.string.reward_video_ad_failed), Toast.LENGTH_SHORT).show()
                dismissProgressDialog()
            }

            override fun onRewardedVideoCompleted() {
                Log.d("reward_video_ad", "completed")
            }
        }
    }

    private fun showInterstitialAds() {
        showProgressDialog()
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = Constant.adMobInterstitialId
        val builder = AdRequest.Builder()
        // When the GDPR choice is non-personalized, the AdMob extra "npa" = "1" is added so the
        // request asks for non-personalized ads.
        if (GDPRChecker.getRequest() == GDPRChecker.Request.NON_PERSONALIZED) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        interstitialAd.loadAd(builder.build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d("interstitial_ad", "loaded")
                dismissProgressDialog()
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                }
            }

            // On failure only the dialog is removed; no points are awarded and no message is
            // shown.
            override fun onAdFailedToLoad(i: Int) {
                super.onAdFailedToLoad(i)
                dismissProgressDialog()
            }

            // The interstitial reward is granted when the user closes the ad, so an ad that never
            // loads pays nothing.
            override fun onAdClosed() {
                super.onAdClosed()
                addPoint(QuizUtil.PAGE_ADS)
            }
        }
    }

    // The share reward is granted once the share returns; share targets report no result, so
    // any result code counts
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SHARE_CODE) {
            myApplication!!.saveFreePoint(true, SHARE_PREF)
            addPoint(QuizUtil.SHARE_APP)
            hideShowView(imgTickShare, txtShare)
        }
    }

    /**
     * The toolbar's up arrow, enabled in onCreate, behaves like the back button.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        pDialog!!.setCancelable(false)
        pDialog!!.show()
    }

    /**
     * Does nothing if the dialog is missing or already hidden, so both the load and the failure
     * callbacks can call it.
     */
    fun dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog!!.isShowing) {
                pDialog!!.dismiss()
            }
        }
    }

    /**
     * Reloading the total here keeps the label current after returning from the lucky wheel, the
     * store, the browser or an ad.
     */
    override fun onResume() {
        super.onResume()
        setPoint(databaseHelper!!.totalScore)
    }

    companion object {
        /**
         * Request code that links shareApp to onActivityResult; the three keys below are the flags
         * passed to MyApplication's getFreePoint and saveFreePoint.
         */
        private const val SHARE_CODE = 100
        private const val WEBSITE_PREF = "free_point_website"
        private const val RATE_PREF = "free_point_rate"
        private const val SHARE_PREF = "free_point_share"
    }
}
