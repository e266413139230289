/*
 * Fetches one level's quiz questions from a remote API and shows them as a two-column grid of
 * stages; tapping a stage opens the quiz screen. onCreateView reads levelId and levelName from the
 * arguments, builds the views and calls getStage only when a connection is reported. The request's
 * success handler parses the JSON into mListItem and calls displayData, which binds a new adapter
 * and wires the tap handler. A tap goes through goPlayScreenAd, which may first show an
 * interstitial ad, and then goPlayScreen hands the list to PlayQuizActivity through the shared
 * Constant.mStageList.
 */
package com.norrolor.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norrolor.adapter.StageAdapter
import com.norrolor.db.DatabaseHelper
import com.norrolor.item.ItemStage
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.PlayQuizActivity
import com.norrolor.patwari.R
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.ItemOffsetDecoration
import com.norrolor.util.NetworkUtils
import com.norrolor.util.RvOnClickListener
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

class StageFragment : Fragment() {

    private lateinit var pDialog: ProgressDialog
    private lateinit var databaseHelper: DatabaseHelper
    private lateinit var myApplication: MyApplication
    /**
     * Recreated in each onCreateView and filled only by getStage's success handler; goPlayScreen
     * shares this same list object with PlayQuizActivity.
     */
    private lateinit var mListItem: ArrayList<ItemStage>
    /**
     * Stays null until the first displayData call, and onResume relies on that null to skip
     * rebinding before any data has arrived.
     */
    private var adapter: StageAdapter? = null

    private lateinit var lyt_not_found: LinearLayout
    private lateinit var progressBar: ProgressBar
    private var recyclerView: RecyclerView? = null

    private var levelId: String? = null
    private var levelName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.row_recyclerview, container, false)

        // Without an arguments bundle both values stay null, so the request is sent without a real
        // level id and the quiz screen gets a null level name.
        if (arguments != null) {
            levelId = requireArguments().getString("levelId")
            levelName = requireArguments().getString("levelName")
        }

        pDialog = ProgressDialog(requireActivity())
        databaseHelper = DatabaseHelper(activity)
        myApplication = MyApplication.getInstance()!!
        mListItem = ArrayList()

        lyt_not_found = view.findViewById(R.id.lyt_not_found)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView?.apply {
            setHasFixedSize(true)
            // Two columns, so the stages fill the grid in row-major pairs.
            layoutManager = GridLayoutManager(activity, 2)
            addItemDecoration(ItemOffsetDecoration(requireActivity(), R.dimen.item_offset))
        }

        // With no connection the request is skipped and only a toast is shown; nothing retries
        // later, because onResume rebinds only once an adapter exists.
        if (NetworkUtils.isConnected(activity)) {
            getStage()
        } else {
            Toast.makeText(activity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun getStage() {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()

        // The request body starts as the Gson serialization of a fresh API object, gains the
        // method name and level id, and the whole JSON string is Base64-encoded and sent as the
        // single form field data.
        val jsObj = Gson().toJsonTree(API()) as JsonObject
        jsObj.addProperty("method_name", "questions_list_by_cat_id")
        jsObj.addProperty("level_id", levelId)

        params.put("data", API.toBase64(jsObj.toString()))

        // onStart swaps the grid for the progress bar, and both onSuccess and onFailure hide it
        // again before touching the list or the not-found layout.
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() {
                super.onStart()
                showProgress(true)
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>, responseBody: ByteArray) {
                showProgress(false)
                val result = String(responseBody)
                // A JSONException stops parsing at the first bad item but keeps the stages already
                // added, and displayData still runs afterwards; a response with no QUIZ_APP array
                // therefore ends with an empty grid and the not-found layout.
                try {
                    val mainJson = JSONObject(result)
                    val jsonArray = mainJson.getJSONArray("QUIZ_APP")
                    for (i in 0 until jsonArray.length()) {
                        val objJson = jsonArray.getJSONObject(i)
                        val stage = ItemStage().apply {
                            id = objJson.getString("id")
                            levelId = objJson.getString("level_id")
                            questionTitle = objJson.getString("question_title")
                            option1 = objJson.getString("option1")
                            option2 = objJson.getString("option2")
                            option3 = objJson.getString("option3")
                            option4 = objJson.getString("option4")
                            questionAns = objJson.getString("question_ans")
                            questionOrder = objJson.getString("question_order")
                        }
                        mListItem.add(stage)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                displayData()
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                showProgress(false)
                // displayData is not called here, so no adapter is set and onResume will not
                // rebind later.
                lyt_not_found.visibility = View.VISIBLE
            }
        })
    }

    private fun displayData() {
        adapter = StageAdapter(requireActivity(), mListItem)
        recyclerView!!.adapter = adapter
        adapter!!.setOnItemClickListener(object : RvOnClickListener {
            override fun onItemClick(position: Int, v: View?) {
                myApplication.playClickButtonSound()
                // The first stage is always playable; any other stage opens only when
                // isStageClearById returns true for its id, otherwise the user just gets a toast.
                if (position == 0 || databaseHelper.isStageClearById(mListItem[position]?.id)) {
                    goPlayScreenAd(position)
                } else { //Means this stage Locked
                    Toast.makeText(activity, getString(R.string.clear_stage_msg), Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The count comes from mListItem; for example, an empty QUIZ_APP array gives 0 and shows
        // the not-found layout.
        if (adapter!!.itemCount == 0) {
            lyt_not_found.visibility = View.VISIBLE
        } else {
            lyt_not_found.visibility = View.GONE
        }
    }

    private fun goPlayScreenAd(position: Int) {
        // Constant.AD_COUNT is a static counter shared across taps. With AD_COUNT_SHOW at 3, the
        // first two taps go straight to the quiz, while the third loads an ad and resets the count
        // to 0.
        if (Constant.isInterstitial) {
            Constant.AD_COUNT = Constant.AD_COUNT + 1
            if (Constant.AD_COUNT == Constant.AD_COUNT_SHOW) {
                showProgressDialog()
                Constant.AD_COUNT = 0

                val interstitialAd = InterstitialAd(requireActivity())
                interstitialAd.adUnitId = Constant.adMobInterstitialId
                // When GDPRChecker reports non-personalized consent, the request carries the AdMob
                // extra npa set to 1 so that only non-personalized ads are served; otherwise a
                // plain request is built.
                val adRequest = if (GDPRChecker.getRequest() === GDPRChecker.Request.NON_PERSONALIZED) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                            .build()
                } else {
                    AdRequest.Builder().build()
                }
                interstitialAd.loadAd(adRequest)
                // Navigation happens only in onAdClosed or onAdFailedToLoad, so the quiz opens
                // after the user closes the ad, or at once if loading fails.
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        dismissProgressDialog()
                        if (interstitialAd.isLoaded) {
                            interstitialAd.show()
                        }
                    }

                    override fun onAdClosed() {
                        goPlayScreen(position)
                    }

                    override fun onAdFailedToLoad(i: Int) {
                        dismissProgressDialog()
                        goPlayScreen(position)
                    }
                }
            } else {
                goPlayScreen(position)
            }
        } else {
            goPlayScreen(position)
        }
    }

    private fun goPlayScreen(position: Int) {
        // The question list travels through the static Constant.mStageList rather than the intent,
        // and only the tapped position and the level name go as extras. This assignment must
        // therefore come before startActivity.
        Constant.mStageList = mListItem
        val i = Intent(activity, PlayQuizActivity::class.java)
        i.putExtra("position", position)
        i.putExtra("levelName", levelName)
        startActivity(i)
    }

    /**
     * Only the show branch hides lyt_not_found; the hide branch leaves it to displayData or
     * onFailure to decide.
     */
    private fun showProgress(show: Boolean) {
        if (show) {
            progressBar.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
            lyt_not_found.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            recyclerView!!.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the quiz, this builds a fresh adapter over the same list and attaches a
        // new tap listener.
        if (adapter != null) {
            displayData()
        }
    }

    private fun showProgressDialog() {
        pDialog.setMessage(getString(R.string.loading))
        pDialog.isIndeterminate = false
        // Not cancelable, so the user cannot tap another stage while the interstitial is loading.
        pDialog.setCancelable(false)
        pDialog.show()
    }

    private fun dismissProgressDialog() {
        // Both onAdLoaded and onAdFailedToLoad call this, so it dismisses only a dialog that is
        // still showing.
        if (pDialog != null && pDialog.isShowing) {
            pDialog.dismiss()
        }
    }
}
