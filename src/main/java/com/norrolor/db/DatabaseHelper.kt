/*
 * Stores quiz progress in SQLite in two tables: level holds level ids with an open flag, and
 * point_store holds points per level and stage. Whether a stage or level is unlocked comes from
 * whether a matching row exists, not from a stored flag. Scores are sums over point_store. Each
 * query method opens the database, reads from it and closes it before returning, and rows are
 * written through addStageClear.
 */
package com.norrolor.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // All columns are declared TEXT with no key or uniqueness constraint, so inserting the
        // same stage twice adds a second row, and that row counts toward every sum and count
        // below.
        db.execSQL("CREATE TABLE $TABLE_LEVEL_NAME($KEY_LEVEL_ID TEXT,$KEY_LEVEL_IS_OPEN TEXT)")
        db.execSQL("CREATE TABLE $TABLE_POINT_NAME($KEY_LEVEL_ID TEXT,$KEY_STAGE_ID TEXT,$KEY_TOTAL_POINT TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // This runs when DATABASE_VERSION is raised above the version stored on the device;
        // dropping and recreating both tables discards all saved levels and points.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_POINT_NAME")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LEVEL_NAME")
        onCreate(db)
    }

    fun clearBothTables() {
        val db = this.writableDatabase
        db.execSQL("Delete FROM $TABLE_POINT_NAME")
        db.execSQL("Delete FROM $TABLE_LEVEL_NAME")
        db.close()
    }

    // return total score
    val totalScore: Int get() {
        val db = this.writableDatabase
        var totalScore = 0

        // An aggregate query returns one row even when the table is empty, so moveToFirst succeeds
        // and the suma column is always read.
        val cur = db.rawQuery("SELECT sum($KEY_TOTAL_POINT) as suma FROM $TABLE_POINT_NAME", null)
        if (cur.moveToFirst()) {
            totalScore = cur.getInt(cur.getColumnIndexOrThrow("suma"))
        }
        cur.close()
        db.close()
        return totalScore
    }

    // return score by level id
    fun getScoreByLevelWithoutLifeLine(level_id: String): Int {
        val db = this.writableDatabase
        var totalScore = 0

        // Rows whose stage_id is 'LU' are left out of this level's sum, while totalScore includes
        // them.
        val cur = db.rawQuery("SELECT sum($KEY_TOTAL_POINT) as suma FROM $TABLE_POINT_NAME where level_id=? AND stage_id !='LU'", arrayOf(level_id))
        if (cur.moveToFirst()) {
            totalScore = cur.getInt(cur.getColumnIndexOrThrow("suma"))
        }
        cur.close()
        db.close()
        return totalScore
    }

    // get number of open stages by level id
    fun getNumberOfStageOpen(level_id: String): Int {
        val db = this.writableDatabase
        var count = 0

        val cur = db.rawQuery("SELECT * FROM $TABLE_POINT_NAME WHERE level_id=?  AND stage_id !='LU'", arrayOf(level_id))
        if (cur.moveToFirst()) {
            count = cur.count
        }
        cur.close()
        db.close()
        // A level with no counted rows still reports 1: zero matching rows give 1, and three give
        // 3.
        return if (count != 0) count else 1
    }

    fun isStageClearById(stage_id: String?): Boolean {
        val db = this.writableDatabase
        var isFound = false

        val cur = db.rawQuery("SELECT $KEY_STAGE_ID FROM $TABLE_POINT_NAME WHERE stage_id=? ", arrayOf(stage_id))
        if (cur.moveToFirst()) {
            isFound = true
        }
        cur.close()
        db.close()
        return isFound
    }

    /*return true if level id not found in the database*/
    fun getLevelLockById(level_id: String): Boolean {
        val db = this.writableDatabase
        var isFound = false

        val cur = db.rawQuery("SELECT $KEY_LEVEL_ID FROM $TABLE_LEVEL_NAME WHERE level_id=? ", arrayOf(level_id))
        if (cur.moveToFirst()) {
            isFound = true
        }
        cur.close()
        db.close()
        // The result is inverted, so it returns true (locked) when no level row has this id and
        // false once such a row exists.
        return !isFound
    }

    fun addStageClear(table: String, values: ContentValues, nullColumnHack: String?) {
        val db = this.writableDatabase
        // The caller picks the table and supplies the column values, so both tables are filled
        // through this one method.
        db.insert(table, nullColumnHack, values)
    }

    companion object {

        private const val DATABASE_VERSION = 1

        // Database Name
        private const val DATABASE_NAME = "QuizApp.db"
        const val TABLE_POINT_NAME = "point_store"
        const val KEY_STAGE_ID = "stage_id"
        const val KEY_TOTAL_POINT = "total_point"

        const val TABLE_LEVEL_NAME = "level"
        const val KEY_LEVEL_ID = "level_id"
        const val KEY_LEVEL_IS_OPEN = "level_open"
    }

}
