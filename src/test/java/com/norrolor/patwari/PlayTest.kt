/*
 * Plays quizzes in PlayQuizActivity and checks the screens around it: answer scoring, time-outs,
 * lifelines, the stage grid and the score board's share action. Questions come from the server
 * through questions() and are put into Constant.mStageList before the activity starts. idle
 * advances the main looper's clock by whole seconds to drive the question timer and the delay
 * between questions. right() derives the correct option's index from the question counter on
 * screen. Points are checked both in the local tables and in the server's user_data rows, which
 * arrive asynchronously and are therefore polled with waitFor.
 */
package com.norrolor.patwari

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.karumi.dexter.DexterActivity
import com.norrolor.fragment.StageFragment
import com.norrolor.item.ItemStage
import com.norrolor.util.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class PlayTest : AppTest() {
    /**
     * Parallel lists, where index 0 to 3 stands for option A to D; options holds the clickable
     * rows and labels holds their texts.
     */
    private val options = listOf(R.id.lytOptionA, R.id.lytOptionB, R.id.lytOptionC, R.id.lytOptionD)
    private val labels = listOf(R.id.textOptionA, R.id.textOptionB, R.id.textOptionC, R.id.textOptionD)

    /** The level's questions as the server lists them. */
    private fun questions(level: String): ArrayList<ItemStage> {
        // Reads the QUIZ_APP array from the reply and copies each question's fields as strings
        // into an ItemStage.
        val reply = JsonParser.parseString(post("questions_list_by_cat_id", "level_id" to level)).asJsonObject
        return ArrayList(reply.getAsJsonArray("QUIZ_APP").map { it.asJsonObject }.map {
            ItemStage().apply {
                id = it["id"].asString
                levelId = it["level_id"].asString
                questionTitle = it["question_title"].asString
                option1 = it["option1"].asString
                option2 = it["option2"].asString
                option3 = it["option3"].asString
                option4 = it["option4"].asString
                questionAns = it["question_ans"].asString
                questionOrder = it["question_order"].asString
            }
        })
    }

    /** History's questions, started as its test series starts them. */
    private fun playing(): ActivityController<PlayQuizActivity> {
        // Level 1's questions are put in the shared list and play starts at position 0 under the
        // name History. The controller is returned so a test can drive the lifecycle itself.
        signIn()
        Constant.mStageList = questions("1")
        val intent = Intent(app, PlayQuizActivity::class.java).putExtra("position", 0).putExtra("levelName", "History")
        return Robolectric.buildActivity(PlayQuizActivity::class.java, intent).setup()
    }

    private fun play() = playing().get()

    /**
     * Advances the looper's fake clock, so timers fire without the test actually waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun PlayQuizActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayQuizActivity.right(): Int {
        // The counter reads n/total, so n - 1 indexes the current question; for example, "2/3"
        // gives index 1. The answer's position among the four options is the right index, or -1 if
        // no option equals it.
        val item = Constant.mStageList[text(R.id.textCurrentLevel).substringBefore('/').toInt() - 1]
        return listOf(item.option1, item.option2, item.option3, item.option4).indexOf(item.questionAns)
    }

    /**
     * The resource id that the view's background drawable was created from, as recorded by its
     * shadow.
     */
    private fun View.drawnFrom() = shadowOf(background).createdFromResId

    private fun PlayQuizActivity.optionsShown() = options.count { findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * The server's raw user_data reply for user 1, searched as a string for point rows.
     */
    private fun serverRows() = post("user_data", "user_id" to 1)

    @Test
    fun aRightAnswerScoresByTimeLeftThenTheNextQuestionComes() {
        val play = play()
        // Level 1 holds three questions, and the first one is shown.
        assertEquals("1/3", play.text(R.id.textCurrentLevel))
        assertEquals(Constant.mStageList[0].option1, play.text(R.id.textOption1))
        // The right answer is given after 3 s and scores 5. It turns green on the start_btn
        // background, and 2 s later the counter moves to 2/3.
        idle(3)
        val right = play.right()
        play.findViewById<View>(options[right]).performClick()
        assertEquals(R.drawable.start_btn, play.findViewById<View>(options[right]).drawnFrom())
        assertEquals(play.getColor(R.color.green), play.findViewById<TextView>(labels[right]).currentTextColor)
        idle(2)
        assertEquals("2/3", play.text(R.id.textCurrentLevel))
        assertEquals(5, database.totalScore)
        assertTrue(database.isStageClearById(Constant.mStageList[0].id))
        // The same 5 points reach the server as a row for level 1, question 1; it is sent
        // asynchronously, hence the polling.
        waitFor("question_solved") { serverRows().contains("{\"level_id\":\"1\",\"question_id\":\"1\",\"points\":\"5\"}") }
    }

    @Test
    fun aWrongAnswerShowsTheRightOneAndScoresNothingTillTheScoreBoard() {
        val play = play()
        idle(1)
        // Adding 1 modulo 4 picks a different option and wraps past D, so a right index of 3 gives
        // 0.
        val wrong = (play.right() + 1) % 4
        play.findViewById<View>(options[wrong]).performClick()
        assertEquals(R.drawable.option_wrong, play.findViewById<View>(options[wrong]).drawnFrom())
        assertEquals(play.getColor(R.color.option_wrong), play.findViewById<TextView>(labels[wrong]).currentTextColor)
        // The right option is highlighted alongside the wrong pick, and the wrong answer adds
        // nothing locally.
        assertEquals(R.drawable.start_btn, play.findViewById<View>(options[play.right()]).drawnFrom())
        idle(2)
        assertEquals("2/3", play.text(R.id.textCurrentLevel))
        assertEquals(0, database.totalScore)

        // The next two questions are answered correctly after 20 s and 30 s. Both score less than
        // the quick answer and add 5 together, leaving the local total at 5.
        for (seconds in listOf(20L, 30L)) {
            idle(seconds)
            play.findViewById<View>(options[play.right()]).performClick()
            idle(2)
        }
        assertEquals(4 + 1, database.totalScore)
        // After the last question the score board opens with score 2 for the right answers,
        // totalScore 3 for the three questions, and the level name.
        val board = started(play)!!
        assertEquals(ScoreBoardActivity::class.java.name, board.component!!.className)
        assertEquals(2, board.getIntExtra("score", 0))
        assertEquals(3, board.getIntExtra("totalScore", 0))
        assertEquals("History", board.getStringExtra("levelName"))
    }

    @Test
    fun runningOutOfTimeOpensTheScoreBoard() {
        val play = play()
        // At 44 s the question is still running; one more second times it out and opens the score
        // board with score 0.
        idle(44)
        assertFalse(play.isFinishing)
        idle(1)
        assertEquals(ScoreBoardActivity::class.java.name, startedClass(play))
        assertEquals(0, started(play)?.getIntExtra("score", -1) ?: 0)
    }

    @Test
    fun leavingRightAfterAnAnswerOpensNothingLater() {
        val playing = playing()
        val play = playing.get()
        // The activity is answered, backed out of and destroyed within the 2 s delay before the
        // next question. The 60 s idle then proves that neither the pending step nor the timer
        // starts anything afterwards.
        play.findViewById<View>(options[play.right()]).performClick()
        play.onBackPressed()
        playing.pause().stop().destroy()
        idle(60)
        assertNull(started(play))
    }

    @Test
    fun lifelinesCostTheirPoints() {
        // 100 stored points cover all three lifelines, and the label shows that total.
        addPoints("0", "LU", 100)
        val play = play()
        assertEquals("100", play.text(R.id.txtPoint))

        // This lifeline costs 15 (100 to 85) and leaves two options visible, one of them the right
        // answer.
        play.findViewById<View>(R.id.btnLife).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, play.optionsShown())
        assertEquals(View.VISIBLE, play.findViewById<View>(options[play.right()]).visibility)
        assertEquals("85", play.text(R.id.txtPoint))

        // This lifeline costs 20 (85 to 65) and stops the timer, so 60 s later the time text is
        // unchanged and the question has not timed out.
        play.findViewById<View>(R.id.btnTime).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("65", play.text(R.id.txtPoint))
        val held = play.text(R.id.textCurrentTime)
        idle(60)
        assertEquals(held, play.text(R.id.textCurrentTime))
        assertFalse(play.isFinishing)

        // The pass costs 30 (65 to 35) and moves to question 2 with all four options. Its timer
        // starts fresh, reading 40 after 5 s.
        play.findViewById<View>(R.id.btnPass).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("2/3", play.text(R.id.textCurrentLevel))
        assertEquals(4, play.optionsShown())
        idle(5)
        assertEquals("40", play.text(R.id.textCurrentTime))
        // Each lifeline is sent to the server as a negative row under level 0 and question LU, the
        // same keys that addPoints uses for the test's stored points.
        waitFor("the lifeline rows") {
            val rows = serverRows()
            listOf(-15, -20, -30).all { rows.contains("{\"level_id\":\"0\",\"question_id\":\"LU\",\"points\":\"$it\"}") }
        }
    }

    @Test
    fun aLifelineWithoutEnoughPointsOffersFreePoints() {
        // 20 points are less than the pass's cost of 30, so the pass shows a dialog naming that
        // cost. Accepting it opens EarnPointActivity, finishes play and leaves the 20 points
        // untouched.
        addPoints("0", "LU", 20)
        val play = play()
        play.findViewById<View>(R.id.btnPass).performClick()
        val attention = latestDialog()
        assertTrue(attention.findViewById<TextView>(android.R.id.message)!!.text.contains("30"))
        attention.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(EarnPointActivity::class.java.name, startedClass(play))
        assertTrue(play.isFinishing)
        assertEquals(20, database.totalScore)
    }

    @Test
    fun theStageGridOpensClearedQuestionsAndLocksTheRest() {
        // StageFragment is placed in the main container with the arguments the level list would
        // pass, and the test waits for the server's three questions.
        val main = mainActivity()
        val stages = StageFragment()
        stages.arguments = Bundle().apply {
            putString("levelId", "1")
            putString("levelName", "History")
        }
        main.supportFragmentManager.beginTransaction().replace(R.id.Container, stages).commit()
        settle()
        val grid = stages.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the questions") { grid.adapter?.itemCount == 3 }
        // row lays the grid out 20000 px tall so every position has a bound view holder.
        fun row(position: Int) = grid.row(position)
        assertEquals("Q 2", row(1).findViewById<TextView>(R.id.textOption).text.toString())
        // Only the first question is open; the second shows a lock and the stage_close background.
        assertEquals(View.GONE, row(0).findViewById<ImageView>(R.id.imageLock).visibility)
        assertEquals(View.VISIBLE, row(1).findViewById<ImageView>(R.id.imageLock).visibility)
        assertEquals(R.drawable.stage_close, row(1).drawnFrom())

        // Clicking a locked stage only toasts clear_stage_msg, while clicking the open one starts
        // play at position 0.
        row(1).performClick()
        assertEquals(app.getString(R.string.clear_stage_msg), ShadowToast.getTextOfLatestToast())
        row(0).performClick()
        assertEquals(0, started(main)!!.getIntExtra("position", -1))

        // After a point row for stage 2 of level 1 is stored, onResume re-reads the table. Row 1
        // then shows stage_open and starts PlayQuizActivity at position 1.
        addPoints("1", "2", 5)
        stages.onResume()
        assertEquals(R.drawable.stage_open, row(1).drawnFrom())
        row(1).performClick()
        val intent = started(main)!!
        assertEquals(PlayQuizActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("position", -1))
    }

    /**
     * Opens the score board with the extras that play sends at the end of a level.
     */
    private fun scoreBoard(): ScoreBoardActivity {
        signIn()
        val intent = Intent(app, ScoreBoardActivity::class.java)
            .putExtra("levelName", "History").putExtra("score", 2).putExtra("totalScore", 3).putExtra("levelId", "1")
        return Robolectric.buildActivity(ScoreBoardActivity::class.java, intent).setup().get()
    }

    @Test
    fun theScoreBoardShowsTheScoresAndSharesItsPicture() {
        val board = scoreBoard()
        assertEquals("Ramesh Meena", board.findViewById<TextView>(R.id.textUser).text.toString())
        assertEquals(": 2", board.findViewById<TextView>(R.id.textLevelScore).text.toString())
        assertEquals(": 3", board.findViewById<TextView>(R.id.textTotalScore).text.toString())
        waitFor("the picture") { board.findViewById<ImageView>(R.id.image_profile).drawable?.javaClass?.simpleName == "PicassoDrawable" }

        // With storage permission granted, sharing writes quiz_share.jpg into the external cache
        // dir. It starts a chooser whose wrapped intent streams that same non-empty file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        board.findViewById<View>(R.id.imageShare).performClick()
        settle()
        val chooser = started(board)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val file = File(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals(File(board.externalCacheDir, "quiz_share.jpg"), file)
        assertTrue(file.length() > 0)

        // The close icon finishes the score board.
        board.findViewById<View>(R.id.imageClose).performClick()
        assertTrue(board.isFinishing)
    }

    @Test
    fun aDeniedStoragePermissionStillSharesFromTheCache() {
        val board = scoreBoard()
        // With the permission denied, sharing first starts DexterActivity. The test opens it from
        // that intent and answers the request as denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        board.findViewById<View>(R.id.imageShare).performClick()
        val asking = Robolectric.buildActivity(DexterActivity::class.java, started(board)).setup().get()
        val request = shadowOf(asking).lastRequestedPermission
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        // Drains the started-intent queue until one is a chooser; the sequence stops at the first
        // null, so an empty queue fails the check.
        assertTrue(generateSequence { started(board) }.any { it.action == Intent.ACTION_CHOOSER })
    }
}
