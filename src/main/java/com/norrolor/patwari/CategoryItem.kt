/*
 * Fetches the questions for one level from the quiz API, groups them into blocks of 20 shown as
 * list rows, and on a tap hands that block to PlayQuizActivity, sometimes after an interstitial
 * ad. onCreateView reads levelId and levelName from the arguments, sets up the views and, when
 * online, reads the stage property, whose getter posts the request. onSuccess parses every
 * question into mListItem, then displayData builds mNewListItem with one entry per block and
 * attaches CategoryQuizAdapter. A tap makes onItemClick slice the matching block into nQuestions;
 * goPlayScreenAd decides whether an ad comes first, and goPlayScreen publishes nQuestions through
 * Constant.mStageList before starting the activity.
 */
package com.norrolor.patwari

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norrolor.adapter.CategoryQuizAdapter
import com.norrolor.item.ItemStage
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.NetworkUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixidev.gdpr.GDPRChecker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONException
import org.json.JSONObject

class CategoryItem : Fragment(), CategoryQuizAdapter.OnCategoryQuizClickListener {
    /**
     * mListItem holds every question in server order, nQuestions the slice for the tapped row, and
     * mNewListItem the first question of each block, which serve as the adapter's rows.
     */
    private var mListItem: ArrayList<ItemStage>? = null
    private var nQuestions: ArrayList<ItemStage>? = null
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var levelId: String? = null
    private var levelName: String? = null
    /**
     * Shown only while an interstitial ad is loading.
     */
    private var pDialog:ProgressDialog ?=null
    private var mNewListItem: ArrayList<ItemStage>? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_category_item, container, false)
        pDialog = ProgressDialog(
            requireActivity()
        )
        // levelId goes into the request as level_id; levelName is only forwarded to the play
        // screen.
        if (arguments != null) {
            levelId = requireArguments().getString("levelId")
            levelName = requireArguments().getString("levelName")
        }
        mListItem = ArrayList<ItemStage>()
        mNewListItem = ArrayList<ItemStage>()
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.category_item_recyclerview)
        recyclerView?.setHasFixedSize(true)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        recyclerView?.setLayoutManager(layoutManager)
        // Without a connection no request is made and the list stays empty.
        if (NetworkUtils.isConnected(activity)) {
            // Reading this property runs its getter, which posts the request; the value itself is
            // Unit.
            stage
        } else {
            Toast.makeText(activity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    private val stage: Unit
        get() {
            val asyncHttpClient = AsyncHttpClient()
            asyncHttpClient.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
            val params = RequestParams()
            // The request body is API() serialized by Gson plus method_name and level_id, passed
            // through API.toBase64 and sent as the single "data" form field.
            val obj = Gson().toJsonTree(API()) as JsonObject
            obj.addProperty("method_name", "questions_list_by_cat_id")
            obj.addProperty("level_id", levelId)
            params.put("data", API.toBase64(obj.toString()))
            asyncHttpClient.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
                override fun onStart() {
                    super.onStart()
                    showProgress(true)
                }

                override fun onSuccess(
                        statusCode: Int,
                        headers: Array<Header>,
                        responseBody: ByteArray
                ) {
                    showProgress(false)
                    val result = String(responseBody)
                    // Expects a top-level object with a QUIZ_APP array whose elements carry all
                    // nine string fields; a missing field or malformed JSON stops parsing there,
                    // but items added before it stay and displayData still runs with them.
                    try {
                        val mainJson = JSONObject(result)
                        val jsonArray = mainJson.getJSONArray("QUIZ_APP")
                        var objJson: JSONObject
                        var objItem: ItemStage
                        for (i in 0 until jsonArray.length()) {
                            objJson = jsonArray.getJSONObject(i)
                            objItem = ItemStage()
                            objItem.id = (objJson.getString("id"))
                            objItem.levelId = (objJson.getString("level_id"))
                            objItem.questionTitle =
                                    (objJson.getString("question_title"))
                            objItem.option1 = (objJson.getString("option1"))
                            objItem.option2 = (objJson.getString("option2"))
                            objItem.option3 = (objJson.getString("option3"))
                            objItem.option4 = (objJson.getString("option4"))
                            objItem.questionAns =
                                    (objJson.getString("question_ans"))
                            objItem.questionOrder =
                                    (objJson.getString("question_order"))
                            // Items are appended in server order, which the 20-question block
                            // slicing depends on.
                            mListItem!!.add(objItem)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    displayData()
                }

                override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        responseBody: ByteArray?,
                        error: Throwable
                ) {
                    // On failure no adapter is set, so the list is shown empty.
                    showProgress(false)
                    Log.i("list error---->", error.message +"")
                }
            })
        }

    /**
     * Appends to mNewListItem rather than replacing it, so it expects a single run per created
     * view.
     */
    private fun displayData() {
        copyToAnotherArray()
        val categoryQuizAdapter = CategoryQuizAdapter(mNewListItem, this)
        recyclerView?.setAdapter(categoryQuizAdapter)
    }
    /**
     * Shows either the spinner or the list, never both at once.
     */
    private fun showProgress(show: Boolean) {
        if (show) {
            progressBar!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
        } else {
            progressBar!!.visibility = View.GONE
            recyclerView!!.visibility = View.VISIBLE
        }
    }

    override fun onItemClick(position: Int) {
        // A fresh list on each tap, so a previous selection never leaks into the next one.
        nQuestions=ArrayList<ItemStage>()
        // Each category entry covers a block of 20 questions
        var i = position*20
        // The size bound trims the final block: with 45 questions, position 1 takes indices 20 to
        // 39 (20 questions) and position 2 takes 40 to 44 (5 questions).
        while (i < mListItem!!.size && i<((position+1)*20)){
            nQuestions!!.add(mListItem!!.get(i))
            i++
        }


        // nQuestions must be filled before this call, because goPlayScreen reads it.
        onClickitem(position)
    }

    private fun onClickitem(position: Int) {
        MyApplication.returnSSLSocketFactory()
        if(position!=0){
            goPlayScreenAd(position)
        }else{
            goPlayScreenAd(position)
        }

    }

    private fun goPlayScreen(position: Int) {
        // The question slice travels through the shared static Constant.mStageList, not the
        // intent; the "position" extra is always 0 whichever row was tapped.
        Constant.mStageList = nQuestions!!
        val intent = Intent(activity, PlayQuizActivity::class.java)
        intent.putExtra("position", 0)
        intent.putExtra("levelName", levelName)
        startActivity(intent)
    }

    private fun goPlayScreenAd(position: Int) {
        // With interstitials enabled, each tap raises the shared counter; when it equals
        // AD_COUNT_SHOW it resets to 0 and this tap loads an ad. If AD_COUNT_SHOW were 3, taps one
        // and two open the play screen directly and tap three loads an ad first.
        if (Constant.isInterstitial) {
            Constant.AD_COUNT = Constant.AD_COUNT + 1
            if (Constant.AD_COUNT.equals(Constant.AD_COUNT_SHOW)) {
                // A non-cancelable dialog covers the wait; onAdLoaded or onAdFailedToLoad
                // dismisses it.
                showProgressDialog()
                Constant.AD_COUNT = 0
                val mInterstitial = InterstitialAd(requireActivity())
                mInterstitial.adUnitId = Constant.adMobInterstitialId

                // Create ad request
                val adRequest = if (GDPRChecker.getRequest() == GDPRChecker.Request.NON_PERSONALIZED) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                            .build()
                } else AdRequest.Builder().build()
                mInterstitial.loadAd(adRequest)
                //begin loading your interstitial
                mInterstitial.setAdListener(object : AdListener() {

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        dismissProgressDialog()
                        if (mInterstitial.isLoaded()) {
                            mInterstitial.show()
                        }
                    }

                    // Navigation waits until the ad is closed, so the play screen appears after
                    // it.
                    override fun onAdClosed() {
                        goPlayScreen(position)
                    }

                    // A failed load still opens the play screen, so the tap is not lost.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        dismissProgressDialog()
                        goPlayScreen(position)
                    }
                })
            } else {
                goPlayScreen(position)
            }
        } else {
            goPlayScreen(position)
        }
    }
    /**
     * Keeps one entry per block of 20 questions (indices 0, 20, 40, …) so each row matches the
     * slice onItemClick takes. For example, 45 questions give 3 rows.
     */
    private fun copyToAnotherArray() {
        val n: Int = mListItem!!.size
        var i = 0
        while (i < n) {
            mNewListItem!!.add(mListItem!!.get(i))
            i=i+20
        }

    }

    private fun showProgressDialog() {
        pDialog!!.setMessage(getString(R.string.loading))
        pDialog!!.isIndeterminate = false
        pDialog!!.setCancelable(false)
        pDialog!!.show()
    }
    private fun dismissProgressDialog() {
        // The checks let this run even when the dialog was never created or shown.
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }
}
