/*
 * Shows a leaderboard screen. On view creation it checks connectivity and posts one request whose
 * JSON body is Base64-encoded into a "data" form field. The success handler fills a summary card
 * for the current user from the reply's top-level fields and appends each entry of the "QUIZ_APP"
 * array to mListItem. displayData then binds that list to the RecyclerView and toggles the
 * empty-state layout. showProgress swaps the spinner for the content views at request start and
 * again when a result is handled; the view fields it uses are set in onCreateView and dereferenced
 * with !!.
 */
package com.norrolor.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norrolor.adapter.LeaderBoardAdapter
import com.norrolor.item.ItemLeaderBoard
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.ItemOffsetDecoration
import com.norrolor.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class LeaderBoardFragment : Fragment() {

    private var userNumber: TextView? = null
    private var userName: TextView? = null
    private var userPoint: TextView? = null
    private var userImage: ImageView? = null
    private var cardView: CardView? = null
    private var recyclerView: RecyclerView? = null
    private var lyt_not_found: LinearLayout? = null
    /**
     * Rows parsed from the reply, created empty in each onCreateView so a recreated view starts
     * with no entries before its request fills it.
     */
    private var mListItem: ArrayList<ItemLeaderBoard>? = null
    private var myApplication: MyApplication? = null
    private var progressBar: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_leaderboard, container, false)
        myApplication = MyApplication.getInstance()
        mListItem = ArrayList()

        // Initialize UI components
        userNumber = view.findViewById(R.id.textNumber)
        userName = view.findViewById(R.id.textName)
        userPoint = view.findViewById(R.id.textPoint)
        userImage = view.findViewById(R.id.imageUser)
        cardView = view.findViewById(R.id.card_view)
        lyt_not_found = view.findViewById(R.id.lyt_not_found)
        progressBar = view.findViewById(R.id.progressBar)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        val itemDecoration: RecyclerView.ItemDecoration =
            ItemOffsetDecoration(
                requireActivity(),
                R.dimen.item_offset
            )
        recyclerView?.addItemDecoration(itemDecoration)

        // When offline only a toast appears: no request is sent, so showProgress is never called
        // and no adapter is bound.
        if (NetworkUtils.isConnected(activity)) {
            getLeaderBoard()
        } else {
            Toast.makeText(activity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }

        return view
    }

    private fun getLeaderBoard() {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The request body starts from an API() instance serialized to a Gson tree; the cast
        // requires that tree to be a JSON object so the two properties can be added to it.
        val jsonObject: JsonObject = Gson().toJsonTree(API()) as JsonObject
        jsonObject.addProperty("method_name", "user_leader_board")
        jsonObject.addProperty("user_id", myApplication?.userId)
        // The whole JSON text is Base64-encoded by API.toBase64 and sent as the single "data"
        // parameter.
        params.put("data", API.toBase64(jsonObject.toString()))
        client.post(
            Constant.API_URL,
            params,
            object : AsyncHttpResponseHandler() {
                override fun onStart() {
                    super.onStart()
                    // Hides the card, list and empty-state layout while the spinner shows, so
                    // stale content is not visible during loading.
                    showProgress(true)
                }

                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    responseBody: ByteArray
                ) {
                    // A reply that comes after the user left has no screen to fill.
                    if (!isAdded) return
                    showProgress(false)
                    val res = String(responseBody)
                    // Any missing key or wrong type throws JSONException and stops parsing at that
                    // point; fields and rows already set stay, and displayData still runs below.
                    // For example, if "QUIZ_APP" is absent the card is filled but the list is
                    // empty, so lyt_not_found becomes visible.
                    try {
                        val mainJson = JSONObject(res)
                        userNumber!!.text = mainJson.getString("no")
                        // The name and points are placed into the format strings leader_board_you
                        // and leader_board_point.
                        userName!!.text = getString(R.string.leader_board_you, mainJson.getString("name"))
                        userPoint!!.text = getString(R.string.leader_board_point, mainJson.getString("user_points"))
                        Picasso.get().load(mainJson.getString("profile_img")).into(userImage)
                        val jsonArray = mainJson.getJSONArray("QUIZ_APP")
                        for (i in 0 until jsonArray.length()) {
                            val objJson = jsonArray.getJSONObject(i)
                            val objItem = ItemLeaderBoard()
                            objItem.userNumber = objJson.getString("no")
                            objItem.userName = objJson.getString("name")
                            objItem.userImage = objJson.getString("profile_img")
                            objItem.userPoint = objJson.getString("user_points")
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
                    // The empty-state layout is shown after showProgress(false) has made the card
                    // and list visible, so all three end up visible.
                    showProgress(false)
                    lyt_not_found!!.visibility = View.VISIBLE
                }
            }
        )
    }

    // on success display data
    private fun displayData() {
        // A new adapter is built over mListItem on each call, and its itemCount decides whether
        // the empty-state layout shows.
        val adapter = LeaderBoardAdapter(activity, mListItem)
        recyclerView!!.adapter = adapter
        if (adapter.itemCount == 0) {
            lyt_not_found!!.visibility = View.VISIBLE
        } else {
            lyt_not_found!!.visibility = View.GONE
        }
    }

    /**
     * The false branch leaves lyt_not_found unchanged, so its visibility is set afterwards by
     * displayData or onFailure.
     */
    private fun showProgress(isLoading: Boolean) {
        if (isLoading) {
            progressBar!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
            cardView!!.visibility = View.GONE
            lyt_not_found!!.visibility = View.GONE
        } else {
            progressBar!!.visibility = View.GONE
            cardView!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.VISIBLE
        }
    }
}
