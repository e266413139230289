/*
 * Robolectric tests of the quiz path. Home's start opens the rules, the rules' start opens the
 * Subjects list of levels, and a level's start opens its test series, whose rows start
 * PlayQuizActivity. subjects() walks the first two steps and waits for the levels to load.
 * Constant is shared across screens: mStageList carries the questions of the tapped series, and
 * AD_COUNT with AD_COUNT_SHOW decides when the interstitial plays; the tests set these directly.
 * The last test binds CategoryQuizAdapter on its own, without a list or an activity.
 */
package com.norrolor.patwari

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.norrolor.adapter.CategoryQuizAdapter
import com.norrolor.fragment.LevelFragment
import com.norrolor.fragment.RuleFragment
import com.norrolor.item.ItemStage
import com.norrolor.util.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubjectsTest : AppTest() {
    /**
     * Level names in id order, the order the Subjects list must show them in.
     */
    private val names = listOf("History", "Geography", "Polity", "Mathematics", "Reasoning", "Current Affairs")

    /** Home's start, then the rules' start: the Subjects list, loaded. */
    private fun subjects(main: MainActivity): RecyclerView {
        main.findViewById<View>(R.id.buttonStart).performClick()
        settle()
        main.findViewById<View>(R.id.btn_start).performClick()
        settle()
        val list = main.supportFragmentManager.findFragmentByTag("Subjects")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // itemCount stays 0 until the levels arrive, and a null adapter also counts as 0.
        waitFor("the levels") { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTheRulesWhoseButtonsExitOrOpenSubjects() {
        val main = mainActivity()
        main.findViewById<View>(R.id.buttonStart).performClick()
        settle()
        val rules = main.supportFragmentManager.findFragmentByTag("Rules") as RuleFragment
        val text = rules.requireView().text(R.id.textRule)
        // The rules are rendered from HTML, so the text equals Html.fromHtml of the string and
        // holds no raw tags.
        assertEquals(Html.fromHtml(main.getString(R.string.quiz_rule)).toString(), text)
        assertFalse(text.contains("<b>"))

        main.findViewById<View>(R.id.btn_exit).performClick()
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(main.isFinishing)
        main.findViewById<View>(R.id.btn_start).performClick()
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("Subjects") is LevelFragment)
        assertEquals("Subjects", main.supportActionBar!!.title)

        // Back returns from Subjects to the rules, whose exit button asks for confirmation before
        // it closes the activity.
        main.onBackPressed()
        settle()
        main.findViewById<View>(R.id.btn_exit).performClick()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun subjectsListLevelsInIdOrderWithTheirPointsAndOpenQuestions() {
        // Level 1 gets 5 and 4 points for questions 1 and 2, plus -15 under LU. History shows 9,
        // so the LU entry is left out of the level's total.
        addPoints("1", "1", 5)
        addPoints("1", "2", 4)
        addPoints("1", "LU", -15)
        val list = subjects(mainActivity())
        assertEquals(6, list.adapter!!.itemCount)
        val colors = app.resources.getStringArray(R.array.level_bg_color)
        for ((position, name) in names.withIndex()) {
            val row = list.row(position)
            assertEquals(name, row.text(R.id.textLevelNumber))
            // Card colours cycle through level_bg_color by position modulo its length, so with n
            // colours, position n reuses colour 0.
            assertEquals(Color.parseColor(colors[position % colors.size]), row.findViewById<CardView>(R.id.card_view).cardBackgroundColor.defaultColor)
        }
        val history = list.row(0)
        assertEquals("9", history.text(R.id.textPoint))
        assertEquals("2/3", history.text(R.id.textQue))
        assertEquals("1/22", list.row(3).text(R.id.textQue))
        // Only level 1 starts unlocked.
        assertFalse(database.getLevelLockById("1"))
        assertTrue(database.getLevelLockById("2"))
    }

    @Test
    fun subjectsShowNotFoundWhenTheServerFails() {
        val main = mainActivity()
        stopServer()
        main.findViewById<View>(R.id.buttonStart).performClick()
        settle()
        main.findViewById<View>(R.id.btn_start).performClick()
        settle()
        val view = main.supportFragmentManager.findFragmentByTag("Subjects")!!.requireView()
        waitFor("not found") { view.findViewById<View>(R.id.lyt_not_found).visibility == View.VISIBLE }
    }

    @Test
    fun aLevelsTestSeriesStayEmptyWhenTheServerFails() {
        val main = mainActivity()
        val row = subjects(main).row(0)
        stopServer()
        row.findViewById<View>(R.id.buttonStart).performClick()
        settle()
        val series = main.supportFragmentManager.findFragmentByTag("History")!!.requireView()
        // With the server down, the series list never gets an adapter.
        assertNull(series.findViewById<RecyclerView>(R.id.category_item_recyclerview).adapter)
    }

    @Test
    fun unlockingALevelSpendsItsPointsWhenThereAreEnough() {
        // 25 points under level 0, LU, the total that unlocking spends from.
        addPoints("0", "LU", 25)
        val main = mainActivity()
        val list = subjects(main)
        list.row(1).findViewById<View>(R.id.textMinLevel).performClick()
        val confirm = latestDialog()
        // Geography, level 2, costs 10, so 25 - 10 = 15. The server records this as an LU entry of
        // -10 and a level_solved entry for level 2.
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.contains("Geography for 10 points"))
        confirm.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(15, database.totalScore)
        assertEquals("15", main.findViewById<TextView>(R.id.txtPoint).text.toString())
        assertFalse(database.getLevelLockById("2"))
        waitFor("level_solved") { post("user_data", "user_id" to 1).contains("{\"level_id\":\"2\"}") }
        assertTrue(post("user_data", "user_id" to 1).contains("\"question_id\":\"LU\",\"points\":\"-10\""))

        // Level 3 costs 20, more than the 15 left, so confirming opens EarnPointActivity, spends
        // nothing and leaves the level locked.
        list.row(2).findViewById<View>(R.id.textMinLevel).performClick()
        val attention = latestDialog()
        assertTrue(attention.findViewById<TextView>(android.R.id.message)!!.text.contains("20 points"))
        attention.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(EarnPointActivity::class.java.name, startedClass(main))
        assertEquals(15, database.totalScore)
        assertTrue(database.getLevelLockById("3"))
    }

    @Test
    fun aLevelsStartListsTestSeriesOfTwentyThatPlayTheirQuestions() {
        val main = mainActivity()
        subjects(main).row(3).findViewById<View>(R.id.buttonStart).performClick()
        settle()
        assertEquals("Mathematics", main.supportActionBar!!.title)
        val series = main.supportFragmentManager.findFragmentByTag("Mathematics")!!.requireView()
            .findViewById<RecyclerView>(R.id.category_item_recyclerview)
        waitFor("the test series") { (series.adapter?.itemCount ?: 0) > 0 }
        // Mathematics splits into two series: the first holds 20 questions ordered 1 to 20, and
        // the second holds the 2 left over, ids 29 and 30.
        assertEquals(2, series.adapter!!.itemCount)
        val bars = app.resources.getIntArray(R.array.barColor)
        for (position in 0..1) {
            val row = series.row(position)
            assertEquals("Test Series ${position + 1}", row.text(R.id.stageText))
            // Each series' bar takes the barColor entry at its position.
            assertEquals(bars[position], (row.findViewById<View>(R.id.vertical_bar).background as ColorDrawable).color)
        }

        series.row(1).performClick()
        val play = started(main)!!
        assertEquals(PlayQuizActivity::class.java.name, play.component!!.className)
        assertEquals("Mathematics", play.getStringExtra("levelName"))
        // Tapping a series fills Constant.mStageList with that series' questions when
        // PlayQuizActivity starts.
        assertEquals(listOf("29", "30"), Constant.mStageList.map { it.id })

        series.row(0).performClick()
        assertEquals(20, Constant.mStageList.size)
        assertEquals((1..20).map { it.toString() }, Constant.mStageList.map { it.questionOrder })
    }

    /**
     * With the interstitial on and AD_COUNT_SHOW set to 2, each tap adds 1 to AD_COUNT. The first
     * tap reaches 1 and starts play at once. The second reaches 2, resets the count to 0, and
     * still starts play once the ad flow settles.
     */
    @Test
    fun everyAdCountShowthTapPlaysThroughTheInterstitial() {
        val main = mainActivity()
        subjects(main).row(0).findViewById<View>(R.id.buttonStart).performClick()
        settle()
        val series = main.supportFragmentManager.findFragmentByTag("History")!!.requireView()
            .findViewById<RecyclerView>(R.id.category_item_recyclerview)
        waitFor("the test series") { (series.adapter?.itemCount ?: 0) > 0 }
        Constant.isInterstitial = true
        Constant.AD_COUNT_SHOW = 2
        series.row(0).performClick()
        assertEquals(1, Constant.AD_COUNT)
        assertEquals(PlayQuizActivity::class.java.name, startedClass(main))
        series.row(0).performClick()
        assertEquals(0, Constant.AD_COUNT)
        settle()
        assertEquals(PlayQuizActivity::class.java.name, startedClass(main))
    }

    @Test
    fun levelSixLabelsItsRowsByDateFromJuneFirst() {
        // 62 rows of level 6 with no other data, labelled by date counted from position 0.
        val list = ArrayList((0..61).map { ItemStage().apply { levelId = "6" } })
        val adapter = CategoryQuizAdapter(list, object : CategoryQuizAdapter.OnCategoryQuizClickListener {
            override fun onItemClick(pos: Int) {}
        })
        val parent = FrameLayout(app)
        // Binds one row in a fresh holder with a plain FrameLayout as its parent, so no
        // RecyclerView is needed.
        fun label(position: Int): String {
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, position)
            return holder.textView.text.toString()
        }
        // Position 0 is the first day and 29 is day 30, the end of the first month. Position 30
        // starts the second month, and 61 = 30 + 31 starts the third.
        assertEquals("JUNE 1", label(0))
        assertEquals("JUNE 30", label(29))
        assertEquals("JULY 1", label(30))
        assertEquals("AUGUST 1", label(61))
    }
}
