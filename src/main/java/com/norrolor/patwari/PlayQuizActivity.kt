/*
 * Runs one level of a timed multiple-choice quiz over the shared Constant.mStageList, showing one
 * question at a time with a countdown. setQuestionView draws a question and starts the clock. An
 * option click goes to checkAns, which stops the clock and, after two seconds, either records
 * points through isAnswerTrue or moves on. The last question or an expired clock leads to
 * goScoreBoardActivity. Three lifelines are paid from the stored point total: each opens a dialog
 * that pauses the clock through startStop and resumes it on the way out, except stop time, which
 * leaves it paused until the next answer. Points go both to the local point_store table and to the
 * server through addQuestionClearOnline.
 */
package com.norrolor.patwari

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.norrolor.db.DatabaseHelper
import com.norrolor.util.API
import com.norrolor.util.BannerAds
import com.norrolor.util.Constant
import com.norrolor.util.IsRTL
import com.norrolor.util.QuizUtil
import com.norrolor.util.StatusBarUtil
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds all per-level state in fields. The timer fields are shared by the lifeline dialogs,
 * checkAns and setQuestionView, which all toggle the same single clock.
 */
class PlayQuizActivity : AppCompatActivity() {
    private var databaseHelper: DatabaseHelper? = null
    /**
     * Set to the last valid index of mStageList, not the count. isAnswerTrue compares
     * currentPosition against it to decide whether another question follows.
     */
    private var totalNumberQuestion = 0
    private var toolbar: Toolbar? = null
    /**
     * Counts correct answers in this session only. It is passed to the score board, apart from the
     * stored point total.
     */
    private var score = 0
    private var levelName: String? = null
    private var myApplication: MyApplication? = null
    /**
     * Index into Constant.mStageList of the question on screen. Every option click and lifeline
     * reads the question at this index.
     */
    private var currentPosition: Int = 0

    private lateinit var textCurrentLevel: TextView
    private lateinit var webQuestion: WebView
    private lateinit var textOption1: TextView
    private lateinit var textOption2: TextView
    private lateinit var textOption3: TextView
    private lateinit var textOption4: TextView
    private lateinit var btnLife: ImageButton
    private lateinit var btnPass: ImageButton
    private lateinit var btnTime: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var textCurrentTime: TextView
    private lateinit var textTotalTime: TextView
    private var countDownTimer: CountDownTimer? = null
    private val handler = Handler()

    /**
     * Remaining milliseconds as of the last onTick. It is used both to resume a paused clock and
     * to price a correct answer.
     */
    private var millisTimerRemains = 0L
    /**
     * One-shot flag: when true, the next start resumes from millisTimerRemains instead of the full
     * time and does not reset the progress bar. startStop clears it after every toggle.
     */
    private var isTimerOff: Boolean = false
    /**
     * Set when the stop time lifeline is bought. It tells checkAns that the clock is already
     * stopped, so it must not toggle it again.
     */
    private var isStopTimeLifeLineUsed: Boolean = false
    /**
     * Full time per question in milliseconds, derived from QuizUtil.QUIZ_TOTAL_TIME seconds.
     */
    private val timeCountInMilliSeconds = (QuizUtil.QUIZ_TOTAL_TIME * 1000).toLong()

    private var lytOptionA: RelativeLayout? = null
    private var lytOptionB: RelativeLayout? = null
    private var lytOptionC: RelativeLayout? = null
    private var lytOptionD: RelativeLayout? = null
    private var textOptionA: TextView? = null
    private var textOptionB: TextView? = null
    private var textOptionC: TextView? = null
    private var textOptionD: TextView? = null

    private var strAns: String? = null
    private var strA: String? = null
    private var strB: String? = null
    private var strC: String? = null
    private var strD: String? = null
    /**
     * For each option, the other three option layouts. Fifty-fifty picks one of these at random to
     * stay visible next to the right answer.
     */
    private var lytGroupA: Array<RelativeLayout?>? = null
    private var lytGroupB: Array<RelativeLayout?>? = null
    private var lytGroupC: Array<RelativeLayout?>? = null
    private var lytGroupD: Array<RelativeLayout?>? = null
    private var rand: Random = Random()
    private var isTimerOn: Boolean = false

    private enum class TimerStatus {
        STARTED,
        STOPPED
    }

    /**
     * Starts as STOPPED so that the first setQuestionView call in onCreate starts the clock.
     * startStop flips it on each call.
     */
    private var timerStatus = TimerStatus.STOPPED

    /**
     * Routes this screen's layout inflation through ViewPump so its inflation interceptors apply.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this)
        setContentView(R.layout.activity_play)
        IsRTL.ifSupported(this)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        databaseHelper = DatabaseHelper(this@PlayQuizActivity)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        val adView = findViewById<LinearLayout>(R.id.adView)
        BannerAds.ShowBannerAds(this@PlayQuizActivity, adView)

        myApplication = MyApplication.getInstance()
        isTimerOn = false
        textCurrentLevel = findViewById(R.id.textCurrentLevel)
        btnLife = findViewById(R.id.btnLife)
        btnPass = findViewById(R.id.btnPass)
        btnTime = findViewById(R.id.btnTime)

        textOptionA = findViewById(R.id.textOptionA)
        textOptionB = findViewById(R.id.textOptionB)
        textOptionC = findViewById(R.id.textOptionC)
        textOptionD = findViewById(R.id.textOptionD)

        textOption1 = findViewById(R.id.textOption1)
        textOption2 = findViewById(R.id.textOption2)
        textOption3 = findViewById(R.id.textOption3)
        textOption4 = findViewById(R.id.textOption4)
        textCurrentTime = findViewById(R.id.textCurrentTime)
        textTotalTime = findViewById(R.id.textTotalTime)
        progressBar = findViewById(R.id.progress)

        webQuestion = findViewById(R.id.text_question)
        lytOptionA = findViewById(R.id.lytOptionA)
        lytOptionB = findViewById(R.id.lytOptionB)
        lytOptionC = findViewById(R.id.lytOptionC)
        lytOptionD = findViewById(R.id.lytOptionD)
        lytGroupA = arrayOf(lytOptionB, lytOptionC, lytOptionD)
        lytGroupB = arrayOf(lytOptionA, lytOptionC, lytOptionD)
        lytGroupC = arrayOf(lytOptionA, lytOptionB, lytOptionD)
        lytGroupD = arrayOf(lytOptionA, lytOptionB, lytOptionC)

        // The starting question index comes from the launching intent and defaults to the first
        // question.
        this.currentPosition = intent.getIntExtra("position", 0)
        levelName = intent.getStringExtra("levelName")
        setToolbarTitle(levelName)
        totalNumberQuestion = Constant.mStageList.size - 1
        // Transparent background, so the question HTML draws over the screen's own background.
        webQuestion.setBackgroundColor(0x00000000)
        webQuestion.isFocusableInTouchMode = false
        webQuestion.isFocusable = false
        webQuestion.settings.defaultTextEncodingName = "UTF-8"
        webQuestion.settings.defaultFontSize = 16
        textTotalTime.text = (timeCountInMilliSeconds / 1000).toString()
        setQuestionView(currentPosition)
        // Each option click reads its option text from the current question at click time. It
        // passes that text to checkAns, together with the layout and label to colour.
        lytOptionA!!.setOnClickListener {
            strA = Constant.mStageList[currentPosition]?.option1
            checkAns(strA, lytOptionA, textOptionA)
        }
        lytOptionB!!.setOnClickListener {
            strB = Constant.mStageList[currentPosition]?.option2
            checkAns(strB, lytOptionB, textOptionB)
        }
        lytOptionC!!.setOnClickListener {
            strC = Constant.mStageList[currentPosition]?.option3
            checkAns(strC, lytOptionC, textOptionC)
        }
        lytOptionD!!.setOnClickListener {
            strD = Constant.mStageList[currentPosition]?.option4
            checkAns(strD, lytOptionD, textOptionD)
        }
        btnLife.setOnClickListener {
            myApplication!!.playClickButtonSound()
            // This local shadows the session field score. It holds the stored point total, not the
            // count of correct answers. Each threshold is the QuizUtil cost that is deducted
            // for each lifeline.
            val score = databaseHelper?.totalScore
            if (score!! >= QuizUtil.FIFTY_FIFTY) {
                confirmFiftyFifty()
            } else {
                noSufficientPoint(QuizUtil.FIFTY_FIFTY)
            }
        }
        // Same gate as the fifty-fifty button, using the pass cost; the stop time button below
        // follows it with its own cost.
        btnPass.setOnClickListener {
            myApplication!!.playClickButtonSound()
            val score = databaseHelper?.totalScore
            if (score!! >= QuizUtil.PASS_QUESTION) {
                confirmPassQuestion()
            } else {
                noSufficientPoint(QuizUtil.PASS_QUESTION)
            }
        }
        btnTime.setOnClickListener {
            myApplication!!.playClickButtonSound()
            val score = databaseHelper?.totalScore
            if (score!! >= QuizUtil.STOP_TIME) {
                confirmStopTime()
            } else {
                noSufficientPoint(QuizUtil.STOP_TIME)
            }
        }
        // Shows the stored point total, not the session score.
        setPoint(databaseHelper?.totalScore!!)
    }

    fun setToolbarTitle(str: String?) {
        if (supportActionBar != null) supportActionBar!!.setTitle(str)
    }

    /**
     * Called both when a dialog opens and when it closes. With isTimerOff set, a start resumes
     * from the remaining time, so two calls pause and then resume. Example: with the clock at 27
     * s, opening a dialog pauses it, and answering No restarts a countdown from 27 s rather than
     * the full time.
     */
    private fun stopStartTimeWhenLifeLine() {
        isTimerOff = true
        startStop()
    }

    /**
     * The dialog cannot be cancelled, so one of its buttons always runs and restores the clock.
     * Yes resumes first, then hides two options and charges the cost as a negative point entry.
     */
    private fun confirmFiftyFifty() {
        stopStartTimeWhenLifeLine()
        val message = getString(R.string.use_fifty, QuizUtil.FIFTY_FIFTY)
        AlertDialog.Builder(this@PlayQuizActivity).setTitle(getString(R.string.fifty_fifty)).setMessage(
            message
        ).setCancelable(false).setPositiveButton(android.R.string.yes) { dialog, which ->
            stopStartTimeWhenLifeLine()
            lifeLineFiftyFifty()
            reducePointWhenLifeUsed(-QuizUtil.FIFTY_FIFTY)
        }.setNegativeButton(android.R.string.no) { dialog, which ->
            stopStartTimeWhenLifeLine()
        }.show()
    }

    /**
     * Opening pauses the clock, and No resumes it.
     */
    private fun confirmPassQuestion() {
        stopStartTimeWhenLifeLine()
        val message = getString(R.string.use_pass_question, QuizUtil.PASS_QUESTION)
        AlertDialog.Builder(this@PlayQuizActivity).setTitle(getString(R.string.pass_question)).setMessage(
            message
        ).setCancelable(false)
            .setPositiveButton(android.R.string.yes) { dialog, which ->
                reducePointWhenLifeUsed(-QuizUtil.PASS_QUESTION)
                // The clock stays paused, so the question is scored by the time left when the
                // dialog opened. setQuestionView then starts the stopped timer for the next
                // question. A clock held by stop time was restarted by opening this dialog, so it
                // is stopped again and the lifeline ends with this question.
                if (isStopTimeLifeLineUsed) {
                    isStopTimeLifeLineUsed = false
                    startStop()
                }
                isAnswerTrue()
            }.setNegativeButton(android.R.string.no) { dialog, which ->
            stopStartTimeWhenLifeLine()
        }.show()
    }

    /**
     * Yes leaves the clock paused and sets the flag so that checkAns will not toggle the already
     * stopped clock. No resumes it as usual.
     */
    private fun confirmStopTime() {
        stopStartTimeWhenLifeLine()
        val message = getString(R.string.use_stop_time, QuizUtil.STOP_TIME)
        AlertDialog.Builder(this@PlayQuizActivity).setTitle(getString(R.string.stop_time)).setMessage(
            message
        ).setCancelable(false).setPositiveButton(android.R.string.yes) { dialog, which ->
            isStopTimeLifeLineUsed = true
            reducePointWhenLifeUsed(-QuizUtil.STOP_TIME)
        }.setNegativeButton(android.R.string.no) { dialog, which ->
            stopStartTimeWhenLifeLine()
        }.show()
    }

    /**
     * Shown when the stored total is below the cost. Yes resumes the clock, then leaves for
     * EarnPointActivity and finishes this screen. No just resumes.
     */
    private fun noSufficientPoint(point: Int) {
        val message = getString(R.string.attention_msg, point)
        stopStartTimeWhenLifeLine()
        AlertDialog.Builder(this@PlayQuizActivity).setTitle(getString(R.string.attention)).setMessage(
            message
        ).setCancelable(false)
            .setPositiveButton(R.string.free_point) { dialog, which ->
                stopStartTimeWhenLifeLine()
                val intent = Intent(this@PlayQuizActivity, EarnPointActivity::class.java)
                startActivity(intent)
                finish()
            }.setNegativeButton(R.string.no) { dialog, which ->
            stopStartTimeWhenLifeLine()
        }.show()
    }

    /**
     * pointReduce arrives negative, e.g. -QuizUtil.FIFTY_FIFTY. The same amount is sent to the
     * server with level id "0" and question id "LU". It is also stored locally as a point_store
     * row with stage_id "LU" under the current question's level. The label is then refreshed from
     * databaseHelper.totalScore.
     */
    private fun reducePointWhenLifeUsed(pointReduce: Int) {
        addQuestionClearOnline("0", "LU", pointReduce)
        val contentValues = ContentValues()
        contentValues.put("level_id", Constant.mStageList[currentPosition]?.levelId)
        contentValues.put("stage_id", "LU")
        contentValues.put("total_point", pointReduce)
        databaseHelper!!.addStageClear("point_store", contentValues, null)
        setPoint(databaseHelper!!.totalScore)
    }

    /**
     * Hides all four options, then shows the one whose text equals questionAns plus one of the
     * other three, chosen by rand.nextInt(3). Example: the answer matches option2, so B is shown
     * and lytGroupB is A, C, D; nextInt returning 1 also shows C. If the answer matches none of A
     * to C, D is treated as correct.
     */
    private fun lifeLineFiftyFifty() {
        lytOptionA!!.visibility = View.INVISIBLE
        lytOptionB!!.visibility = View.INVISIBLE
        lytOptionC!!.visibility = View.INVISIBLE
        lytOptionD!!.visibility = View.INVISIBLE
        strAns = Constant.mStageList[currentPosition]!!.questionAns
        strA = Constant.mStageList[currentPosition]!!.option1
        strB = Constant.mStageList[currentPosition]!!.option2
        strC = Constant.mStageList[currentPosition]!!.option3
        strD = Constant.mStageList[currentPosition]!!.option4

        // Keep the right option and one random wrong option visible
        if (strAns == strA) {
            lytOptionA!!.visibility = View.VISIBLE
            lytGroupA!![rand.nextInt(lytGroupA!!.size)]!!.visibility = View.VISIBLE

        } else if (strAns == strB) {
            lytOptionB!!.visibility = View.VISIBLE
            lytGroupB!![rand.nextInt(lytGroupB!!.size)]!!.visibility = View.VISIBLE

        } else if (strAns == strC) {
            lytOptionC!!.visibility = View.VISIBLE
            lytGroupC!![rand.nextInt(lytGroupC!!.size)]!!.visibility = View.VISIBLE

        } else {
            lytOptionD!!.visibility = View.VISIBLE
            lytGroupD!![rand.nextInt(lytGroupD!!.size)]!!.visibility = View.VISIBLE

        }
    }

    /**
     * Re-enables the options that checkAns disabled.
     */
    private fun setQuestionView(positionToMoveTo: Int) {
        lytOptionA!!.isEnabled = true
        lytOptionB!!.isEnabled = true
        lytOptionC!!.isEnabled = true
        lytOptionD!!.isEnabled = true

        // Wraps the question title in an HTML page that loads the bundled font from assets and
        // draws white, justified text. The title is inserted as raw HTML.
        val question = ("<html><head>" + "<style type=\"text/css\">@font-face "
                + "{font-family: MyFont;" + "src: url(\"file:///android_asset/fonts/custom.otf\")}"
                + "body{font-family: MyFont;" + "color: #ffffff;" + "text-align:justify;" + "margin-left:0px}" + "</style>"
                + "</head><body>" + Constant.mStageList[positionToMoveTo]?.questionTitle + "</body></html>")
        webQuestion.loadDataWithBaseURL(null, question, "text/html", "utf-8", null)
        textOption1.text = Constant.mStageList[positionToMoveTo]!!.option1
        textOption2.text = Constant.mStageList[positionToMoveTo]?.option2
        textOption3.text = Constant.mStageList[positionToMoveTo]?.option3
        textOption4.text = Constant.mStageList[positionToMoveTo]?.option4
        // currentPosition is updated only here, so every caller moves forward by passing the new
        // index.
        currentPosition = positionToMoveTo
        // Shows a 1-based number against the list size: index 2 of 10 questions gives 3 and 10.
        textCurrentLevel.text = getString(R.string.current_total_que, (positionToMoveTo + 1).toString(), Constant.mStageList.size)

        // Resets colours and visibility, which also undoes a fifty-fifty from the previous
        // question.
        setDrawableDefault()
        // Expects the clock to be stopped here, since checkAns or the pass dialog stopped it, so
        // this toggle starts it. isTimerOff is false at this point, so the full time is used.
        startStop()
    }

    /**
     * Stops the clock, colours the result, then moves on after two seconds. A correct pick adds to
     * score and hands off to isAnswerTrue, which stores points. A wrong pick stores nothing and
     * goes straight to the next question or the score board.
     */
    private fun checkAns(picked: String?, mLayout: RelativeLayout?, mText: TextView?) {
        strAns = Constant.mStageList[currentPosition]?.questionAns
        // With stop time bought, the clock is already stopped, so only the flag is cleared;
        // toggling here would start it again.
        if (isStopTimeLifeLineUsed) {
            isStopTimeLifeLineUsed = false
        } else {
            startStop()
        }
        if (strAns == picked) {
            mLayout!!.setBackgroundResource(R.drawable.start_btn)
            mText!!.setTextColor(resources.getColor(R.color.green))
            score++
            handler.postDelayed({ isAnswerTrue() }, 2000)

        } else {
            // Finds the correct option by comparing the displayed option texts with the answer,
            // then marks it green next to the red pick.
            if (textOption1.text.toString() == strAns) {
                lytOptionA!!.setBackgroundResource(R.drawable.start_btn)
                textOptionA!!.setTextColor(resources.getColor(R.color.green))

            } else if (textOption2.text.toString() == strAns) {
                lytOptionB!!.setBackgroundResource(R.drawable.start_btn)
                textOptionB!!.setTextColor(resources.getColor(R.color.green))

            } else if (textOption3.text.toString() == strAns) {
                lytOptionC!!.setBackgroundResource(R.drawable.start_btn)
                textOptionC!!.setTextColor(resources.getColor(R.color.green))

            } else if (textOption4.text.toString() == strAns) {
                lytOptionD!!.setBackgroundResource(R.drawable.start_btn)
                textOptionD!!.setTextColor(resources.getColor(R.color.green))
            }
            mLayout!!.setBackgroundResource(R.drawable.option_wrong)
            mText!!.setTextColor(resources.getColor(R.color.option_wrong))
            handler.postDelayed({
                showRightAnswer()
                if (currentPosition < Constant.mStageList.size - 1) {
                    setQuestionView(currentPosition + 1)
                } else {
                    goScoreBoardActivity()
                }
            }, 2000)
        }
        // All options stay disabled until setQuestionView re-enables them, so a second tap during
        // the two-second delay cannot score again.
        lytOptionA!!.isEnabled = false
        lytOptionB!!.isEnabled = false
        lytOptionC!!.isEnabled = false
        lytOptionD!!.isEnabled = false
    }

    private fun showRightAnswer() {
    }

    /**
     * Prices a correct answer by the seconds left and records it once per stage id. It is stored
     * locally, and sent to the server when the level and question ids are present. If another
     * question follows, the point label is refreshed and the next question is drawn; otherwise the
     * score board opens.
     */
    private fun isAnswerTrue() {
        if (currentPosition <= totalNumberQuestion) {
            // Seconds left come from the last tick: 27400 ms gives 27 and so 4 points.
            val pointVal = pointCount(millisTimerRemains.toInt() / 1000)

            // A stage already in point_store earns nothing again, so replaying a level does not
            // add its points twice locally.
            if (!databaseHelper!!.isStageClearById(Constant.mStageList[currentPosition]?.id)) {
                val contentValues = ContentValues()
                contentValues.put("level_id", Constant.mStageList[currentPosition]?.levelId)
                contentValues.put("stage_id", Constant.mStageList[currentPosition]?.id)
                contentValues.put("total_point", pointVal)
                databaseHelper!!.addStageClear("point_store", contentValues, null)
                if (Constant.mStageList[currentPosition] != null && Constant.mStageList[currentPosition]?.levelId != null &&
                    Constant.mStageList[currentPosition] != null && Constant.mStageList[currentPosition]?.id != null
                ) {
                    addQuestionClearOnline(
                        Constant.mStageList[currentPosition]!!.levelId.toString(),
                        Constant.mStageList[currentPosition]!!.id.toString(),
                        pointVal
                    )
                }
            }
            if (currentPosition < totalNumberQuestion) {
                if (!databaseHelper!!.isStageClearById(Constant.mStageList[currentPosition]?.id)) {
                    val contentValues = ContentValues()
                    contentValues.put("level_id", Constant.mStageList[currentPosition]?.levelId)
                    contentValues.put("stage_id", Constant.mStageList[currentPosition]?.id)
                    contentValues.put("total_point", pointVal)
                    databaseHelper!!.addStageClear("point_store", contentValues, null)
                    if (Constant.mStageList[currentPosition] != null && Constant.mStageList[currentPosition]?.levelId != null && Constant.mStageList[currentPosition] != null && Constant.mStageList[currentPosition]?.id != null) {
                        addQuestionClearOnline(
                            Constant.mStageList[currentPosition]!!.levelId.toString(),
                            Constant.mStageList[currentPosition]!!.id.toString(),
                            pointVal
                        )
                    }
                }
                setPoint(databaseHelper!!.totalScore)
                setQuestionView(currentPosition + 1)

            } else {
                goScoreBoardActivity()
            }
        } else {
            // all stages completed
            goScoreBoardActivity()
        }
    }

    /**
     * Maps whole seconds left to points: 30 to 44 gives 5, 25 to 29 gives 4, 20 to 24 gives 3 and
     * 1 to 19 gives 1. Zero or anything above 44 gives 0. Example: 22 seconds left yields 3.
     */
    private fun pointCount(timeremain: Int): Int {
        var pointCount = 0
        if (30 <= timeremain && 44 >= timeremain) {
            pointCount = 5
        } else if (25 <= timeremain && 29 >= timeremain) {
            pointCount = 4
        } else if (20 <= timeremain && 24 >= timeremain) {
            pointCount = 3
        } else if (1 <= timeremain && 19 >= timeremain) {
            pointCount = 1
        }
        return pointCount
    }

    /**
     * Sends one point entry to the server without waiting for it. The default fields of a new API
     * object become a JSON object, and the method name, user, level, question and point are added.
     * The string is then passed through API.toBase64 and posted as the "data" form field. The
     * reply is only logged and never changes the screen.
     */
    private fun addQuestionClearOnline(levelId: String, questionId: String, point: Int) {
        val client = AsyncHttpClient()
        client.setSSLSocketFactory(MyApplication.returnSSLSocketFactory())
        val params = RequestParams()
        val jsObj = Gson().toJsonTree(API()).asJsonObject
        jsObj.addProperty("method_name", "question_solved")
        jsObj.addProperty("user_id", myApplication?.userId)
        jsObj.addProperty("user_level_id", levelId)
        jsObj.addProperty("user_question_id", questionId)
        jsObj.addProperty("point", point)
        params.put("data", API.toBase64(jsObj.toString()))
        client.post(Constant.API_URL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?
            ) {
                // Reads the first object of the QUIZ_APP array and logs its msg. A reply not in
                // that form is caught as a JSONException and printed.
                try {
                    val mainJson = String(responseBody!!)
                    val jsonObject = JSONObject(mainJson)
                    val jsonArray = jsonObject.getJSONArray("QUIZ_APP")
                    val objJson = jsonArray.getJSONObject(0)
                    Log.i("updated", objJson.getString("msg"))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
            }

        })
    }

    /**
     * Reached after a correct or wrong answer to the last question, or when the clock runs out.
     * score is the count of correct answers, while the totalScore extra carries the number of
     * questions, not points. The clock is cancelled so that its onFinish cannot open the score
     * board again.
     */
    private fun goScoreBoardActivity() {
        val intent = Intent(this@PlayQuizActivity, ScoreBoardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("levelName", levelName)
        intent.putExtra("score", score)
        intent.putExtra("totalScore", Constant.mStageList.size)
        intent.putExtra("levelId", Constant.mStageList[currentPosition]?.levelId)
        startActivity(intent)
        finish()
        stopCountDownTimer()
    }

    /**
     * Looks up the label on each call and shows the given number.
     */
    private fun setPoint(point: Int) {
        val txtPoint = findViewById<TextView>(R.id.txtPoint)
        txtPoint.text = point.toString()
    }

    private fun setDrawableDefault() {
        lytOptionA!!.setBackgroundResource(R.drawable.option_right)
        lytOptionB!!.setBackgroundResource(R.drawable.option_right)
        lytOptionC!!.setBackgroundResource(R.drawable.option_right)
        lytOptionD!!.setBackgroundResource(R.drawable.option_right)
        textOptionA!!.setTextColor(resources.getColor(R.color.option_right))
        textOptionB!!.setTextColor(resources.getColor(R.color.option_right))
        textOptionC!!.setTextColor(resources.getColor(R.color.option_right))
        textOptionD!!.setTextColor(resources.getColor(R.color.option_right))

        lytOptionA!!.visibility = View.VISIBLE
        lytOptionB!!.visibility = View.VISIBLE
        lytOptionC!!.visibility = View.VISIBLE
        lytOptionD!!.visibility = View.VISIBLE
    }

    /**
     * Toggles the single clock. From STOPPED it starts, resetting the bar unless isTimerOff asks
     * for a resume. From STARTED it cancels. Either way isTimerOff is cleared, so a resume request
     * applies to one start only.
     */
    private fun startStop() {
        if (timerStatus == TimerStatus.STOPPED) {
            setProgressBarValues()
            timerStatus = TimerStatus.STARTED
            startCountDownTimer()
            isTimerOff = false
        } else {
            timerStatus = TimerStatus.STOPPED
            stopCountDownTimer()
            isTimerOff = false
        }
    }

    /**
     * Counts down from the remaining time when resuming, otherwise from the full time, ticking
     * every second.
     */
    private fun startCountDownTimer() {
        countDownTimer = object : CountDownTimer(
            if (isTimerOff) millisTimerRemains else timeCountInMilliSeconds,
            1000
        ) {
            override fun onTick(millisUntilFinished: Long) {
                textCurrentTime.text = hmsTimeFormatter(millisUntilFinished)
                // Progress is in whole seconds, matching the max set by setProgressBarValues.
                progressBar.progress = (millisUntilFinished / 1000).toInt()
                millisTimerRemains = millisUntilFinished
            }

            // Running out of time ends the whole level, not just the question.
            override fun onFinish() {
                goScoreBoardActivity()
            }
        }
        countDownTimer!!.start()
    }

    /**
     * Requires a timer to exist; the first setQuestionView in onCreate creates one.
     */
    private fun stopCountDownTimer() {
        countDownTimer!!.cancel()
    }

    /**
     * On a resume the bar is left where it stopped. Only a fresh start resets max and progress to
     * the full seconds.
     */
    private fun setProgressBarValues() {
        if (!isTimerOff) {
            progressBar.max = (timeCountInMilliSeconds / 1000).toInt()
            progressBar.progress = (timeCountInMilliSeconds / 1000).toInt()
        }

    }

    /**
     * Formats only the seconds within the current minute, as two digits: 65000 ms gives 65 minus
     * 60, so "05".
     */
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        return String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown and the pending move to the next question, so neither can open
        // the score board after this screen is gone.
        stopCountDownTimer()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) { // this activity finish/ close on press back button
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
