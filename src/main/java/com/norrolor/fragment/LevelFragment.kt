/*
 * Shows the quiz levels fetched from the server, sorted by numeric id, and lets the user start a
 * level or unlock one by spending points kept in the local database. onCreateView sets up the list
 * and, when online, calls getLevel. getLevel fills sortArray from the response and calls
 * displayData, which copies the levels into mListItem in id order, marks the first level open and
 * installs a new adapter with click handling. An unlock runs through confirmLevelPurchase,
 * reducePointWhenLevelOpen, openLevel and openLevelOnline, writing DatabaseHelper rows before the
 * list is rebuilt. onResume rebuilds the list only once an adapter exists.
 */
package com.norrolor.fragment

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norrolor.adapter.LevelAdapter
import com.norrolor.db.DatabaseHelper
import com.norrolor.item.ItemLevel
import com.norrolor.patwari.CategoryItem
import com.norrolor.patwari.EarnPointActivity
import com.norrolor.patwari.MainActivity
import com.norrolor.patwari.MyApplication
import com.norrolor.patwari.R
import com.norrolor.util.API
import com.norrolor.util.Constant
import com.norrolor.util.ItemOffsetDecoration
import com.norrolor.util.NetworkUtils
import com.norrolor.util.RvOnClickListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONException
import org.json.JSONObject

class LevelFragment : Fragment() {
    /**
     * Levels in the order the adapter shows them. sortArray() clears and refills it on every
     * displayData call.
     */
    private var mListItem: ArrayList<ItemLevel>? = null
    /**
     * Levels in the order the server sent them. Each successful getLevel response appends to it,
     * and nothing in this class clears it.
     */
    private var sortArray: ArrayList<ItemLevel>? = null
    private var subject: Array<String?>? = null
    private var databaseHelper: DatabaseHelper? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: LevelAdapter? = null
    private var myApplication: MyApplication? = null
    private var progressBar: ProgressBar? = null
    private var lyt_not_found: LinearLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated layout must contain lyt_not_found, progressBar and recyclerView, because
        // later code dereferences them with !! and would crash if any were missing.
        val view: View = inflater.inflate(R.layout.row_recyclerview, container, false)
        mListItem = ArrayList()
        sortArray = ArrayList()
        subject = resources.getStringArray(R.array.subject)
        myApplication = MyApplication.getInstance()
        databaseHelper = DatabaseHelper(activity)
        lyt_not_found = view.findViewById(R.id.lyt_not_found)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)
        if (recyclerView != null) {
            recyclerView!!.setHasFixedSize(true)
            recyclerView!!.layoutManager =
                LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }
        val itemDecoration = ItemOffsetDecoration(requireActivity(), R.dimen.item_offset)
        recyclerView?.addItemDecoration(itemDecoration)
        // When offline, no request is made, so adapter stays null and onResume never rebuilds the
        // list.
        if (NetworkUtils.isConnected(activity)) {
            getLevel()
        } else {
            Toast.makeText(activity, getString(R.string.conne_msg1), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    private fun getLevel() {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        // The request body is the serialized API object plus a method_name property. It is
        // base64-encoded and sent as the single "data" form field.
        val jsonObj: JsonObject = Gson().toJsonTree(API()) as JsonObject
        jsonObj.addProperty("method_name", "get_level_list")
        params.put("data", API.toBase64(jsonObj.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onStart() { // called before request is started
                super.onStart()
                showProgress(true)
            }

            // Runs after showProgress(false), so the list is visible again before parsing starts.
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                showProgress(false)
                val result = String(responseBody)
                try {
                    val mainObj = JSONObject(result)
                    // Each element of QUIZ_APP needs id, level_name, required_points and
                    // total_questions. A missing key throws JSONException, which is caught, so
                    // levels parsed before it stay in sortArray.
                    val jsonArray = mainObj.getJSONArray("QUIZ_APP")
                    for (i in 0 until jsonArray.length()) {
                        val objJson = jsonArray.getJSONObject(i)
                        val objItem = ItemLevel()
                        objItem.id = objJson.getString("id")
                        objItem.levelName = objJson.getString("level_name")
                        objItem.requiredPoints = objJson.getString("required_points")
                        objItem.totalQuestion = objJson.getInt("total_questions")
                        sortArray!!.add(objItem)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Runs even when parsing failed, so an empty or partial list still reaches the
                // adapter and the not-found layout is set from its item count.
                displayData()
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                showProgress(false)
                // On failure adapter stays null, so later onResume calls do nothing.
                lyt_not_found!!.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Called from the load response, openLevel and onResume. A fresh adapter is built each time,
     * so the list reflects the current database state after an unlock or a return to this screen.
     */
    private fun displayData() {
        sortArray()
        openFirstLevelDefault()
        adapter = LevelAdapter(activity, mListItem)
        recyclerView!!.adapter = adapter
        adapter!!.setOnItemClickListener(object : RvOnClickListener {
            override fun onItemClick(position: Int, v: View?) {
                if (v != null) {
                    // Starting a level hides this fragment and adds CategoryItem on top. It is
                    // tagged and back-stacked under the level name, so Back returns to this list.
                    if (v.id == R.id.buttonStart) {
                        myApplication!!.playClickButtonSound()
                        val id = mListItem!![position].id
                        val bundle = Bundle()
                        val subCatName = "${mListItem!![position].levelName}"
                        bundle.putString("levelName", subCatName)
                        bundle.putString("levelId", id)
                        val categoryItem = CategoryItem()
                        categoryItem.arguments = bundle
                        val transaction: FragmentTransaction = fragmentManager!!.beginTransaction()
                        transaction.hide(this@LevelFragment)
                        transaction.add(R.id.Container, categoryItem, subCatName)
                        transaction.addToBackStack(subCatName)
                        transaction.commit()
                        (requireActivity() as MainActivity).setToolbarTitle(subCatName)
                    }

                    // Unlock request. requiredPoints must be numeric or toInt throws
                    // NumberFormatException, and nothing happens if totalScore is null. Example:
                    // required "50" with a total of 80 opens the confirmation; with a total of 30
                    // it calls noSufficientPoint(50).
                    if (v.id == R.id.textMinLevel) {
                        myApplication!!.playClickButtonSound()
                        val subCatName = "${mListItem!![position].levelName}"
                        val id = mListItem!![position].id
                        val minPoint = mListItem!![position].requiredPoints
                        val totalScore: Int? = databaseHelper?.totalScore
                        val point = minPoint!!.toInt()
                        if (totalScore != null) {
                            if (totalScore >= point) {
                                confirmLevelPurchase(point, id, subCatName)
                            } else {
                                noSufficientPoint(point)
                            }
                        }
                    }
                }
            }
        })
        // The adapter is created from mListItem, so an empty sorted list shows the not-found
        // layout.
        if (adapter!!.itemCount == 0) {
            lyt_not_found!!.visibility = View.VISIBLE
        } else {
            lyt_not_found!!.visibility = View.GONE
        }
    }

    /**
     * Buckets levels by id from 1 to the largest id, which makes it O(maxId × n). Example: ids
     * "3","1","2" give maxId 3 and the order 1, 2, 3. Ids of 0 or less are dropped, duplicates
     * keep their server order, an empty list gives maxId 0 and adds nothing, and a non-numeric id
     * throws NumberFormatException.
     */
    private fun sortArray() {
        mListItem!!.clear()
        val maxId = sortArray!!.maxOfOrNull { it.id?.toInt() ?: 0 } ?: 0
        for (k in 1..maxId) {
            for (i in 1..sortArray!!.size) {
                val id = sortArray!![i - 1].id
                if (id != null && id.toInt() == k) {
                    mListItem!!.add(sortArray!![i - 1])
                }
            }
        }
    }

    /**
     * Treats a true result from getLevelLockById as locked and writes an open row for the first
     * level. It runs on every displayData, so the first level is always unlocked without costing
     * points.
     */
    private fun openFirstLevelDefault() {
        if (mListItem!!.size > 0) {
            val levelItem = mListItem!![0]
            if (databaseHelper!!.getLevelLockById(levelItem.id)) {
                val values = ContentValues()
                values.put("level_id", levelItem.id)
                values.put("level_open", "true")
                databaseHelper!!.addStageClear("level", values, null)
            }
        }
    }

    /**
     * redPoint arrives negative from confirmLevelPurchase. Stored as a point_store row, it lowers
     * totalScore. Example: a cost of 50 stores total_point -50, and the toolbar is then set from
     * the recomputed total.
     */
    private fun reducePointWhenLevelOpen(redPoint: Int, levelId: String) {
        val values = ContentValues()
        values.put("level_id", levelId)
        values.put(
            "stage_id",
            "LU"
        ) // "LU" marks points spent on a level unlock
        values.put("total_point", redPoint)
        databaseHelper!!.addStageClear("point_store", values, null)
        (requireActivity() as MainActivity).setPoint(databaseHelper!!.totalScore)
        openLevel(levelId, redPoint)
    }

    /**
     * Only a level still reported as locked is sent to the server and marked open locally. The
     * local write does not wait for or depend on the network result.
     */
    private fun openLevel(levelId: String, redPoint: Int) {
        if (databaseHelper!!.getLevelLockById(levelId)) {
            openLevelOnline(levelId, redPoint)
            val values = ContentValues()
            values.put("level_id", levelId)
            values.put("level_open", "true")
            databaseHelper!!.addStageClear("level", values, null)
        }
        // adapter is null only before the first load response. In that case there is no list to
        // refresh, and the next load will build it.
        if (adapter != null) {
            displayData()
        }
    }

    /**
     * Reports the unlock with the user id, level id and the same negative point value. No SSL
     * factory is set on this client.
     */
    private fun openLevelOnline(levelId: String, redPoint: Int) {
        val client = AsyncHttpClient()
        val params = RequestParams()
        val jsonObj: JsonObject = Gson().toJsonTree(API()) as JsonObject
        jsonObj.addProperty("method_name", "level_solved")
        jsonObj.addProperty("user_id", myApplication?.userId)
        jsonObj.addProperty("user_level_id", levelId)
        jsonObj.addProperty("point", redPoint)
        params.put("data", API.toBase64(jsonObj.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val result = String(responseBody)
                try {
                    val mainObj = JSONObject(result)
                    val jsonArray = mainObj.getJSONArray("QUIZ_APP")
                    val objJson = jsonArray.getJSONObject(0)
                    // The server reply is only logged. Failures, in this handler or in onFailure,
                    // do not roll back the local point deduction or the open row.
                    Log.i("updated", objJson.getString("msg"))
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
            }
        })
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Yes passes the cost negated so that it
     * is stored as a deduction, and No does nothing.
     */
    private fun confirmLevelPurchase(minPoint: Int, levelId: String, subCatName: String) {
        val msg = getString(R.string.level_purchase_confirm, subCatName, minPoint)
        AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.attention))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> // open level here
                reducePointWhenLevelOpen(-minPoint, levelId)
            }
            .setNegativeButton(R.string.no) { _, _ ->
            }.show()
    }

    /**
     * The dialog shows the required points and offers EarnPointActivity as the positive action.
     * After returning from it, onResume rebuilds the list.
     */
    private fun noSufficientPoint(minPoint: Int) {
        val msg = getString(R.string.attention_level_msg, minPoint)
        AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.attention))
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.free_point) { _, _ ->
                val intent = Intent(activity, EarnPointActivity::class.java)
                startActivity(intent)
            }
            .setNegativeButton(R.string.no) { _, _ ->
            }.show()
    }

    /**
     * Hiding the progress bar leaves lyt_not_found as it is. displayData or onFailure sets it
     * afterwards.
     */
    private fun showProgress(show: Boolean) {
        if (show) {
            progressBar!!.visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
            lyt_not_found!!.visibility = View.GONE
        } else {
            progressBar!!.visibility = View.GONE
            recyclerView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Refreshes lock states and points after returning from another screen, but only once the
     * first load response has created an adapter.
     */
    override fun onResume() {
        super.onResume()
        if (adapter != null) {
            displayData()
        }
    }
}
