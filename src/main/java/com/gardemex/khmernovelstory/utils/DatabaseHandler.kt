/*
 * Keeps favorite radio entries in one SQLite table and reads them back as ItemRadio objects. Each
 * method opens the helper's writable database, runs one select, insert or delete keyed by the
 * radio_id column, and allData, AddtoFavorite, getFavRow and RemoveFav close that connection
 * before returning. Rows are read by column position 0 to 5, which matches the column order that
 * onCreate declares. The nested DatabaseManager enum holds one shared helper and connection,
 * opened by init and released by closeDatabase.
 */
package com.gardemex.khmernovelstory.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.gardemex.khmernovelstory.models.ItemRadio

class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each access runs the query again and builds a fresh list, newest id first. An empty table
     * gives an empty list because moveToFirst returns false.
     */
    val allData : List<ItemRadio> get(){
        val radioList = ArrayList<ItemRadio>()
        val selectQuery = "SELECT  * FROM $TABLE_NAME ORDER BY id DESC"
        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                val itemRadio = ItemRadio()
                // Reading by index relies on SELECT * returning columns in the order declared in
                // onCreate. Column 0 is the integer key, read as a string and then parsed.
                itemRadio.id = cursor.getString(0).toInt()
                itemRadio.radio_id = cursor.getString(1)
                itemRadio.radio_name = cursor.getString(2)
                itemRadio.radio_image = cursor.getString(3)
                itemRadio.radio_url = cursor.getString(4)
                itemRadio.category_name = cursor.getString(5)
                radioList.add(itemRadio)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return radioList
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The id INTEGER PRIMARY KEY column aliases SQLite's rowid, so inserts that leave it out
        // get the next number. radio_id has no UNIQUE constraint, so the same radio_id can be
        // stored more than once.
        val CREATE_FAVORITE_TABLE = ("CREATE TABLE " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_RADIO_ID + " TEXT,"
                + KEY_RADIO_NAME + " TEXT," + KEY_RADIO_IMAGE + " TEXT," + KEY_RADIO_URL + " TEXT,"
                + KEY_RADIO_CATEGORY_NAME + " TEXT)")
        db.execSQL(CREATE_FAVORITE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table with every saved favorite, then rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun AddtoFavorite(itemRadio : ItemRadio) {
        val db = writableDatabase
        // id is not put here, so SQLite assigns it, which gives the ordering that allData uses.
        val values = ContentValues()
        values.put(KEY_RADIO_ID, itemRadio.radio_id)
        values.put(KEY_RADIO_NAME, itemRadio.radio_name)
        values.put(KEY_RADIO_IMAGE, itemRadio.radio_image)
        values.put(KEY_RADIO_URL, itemRadio.radio_url)
        values.put(KEY_RADIO_CATEGORY_NAME, itemRadio.category_name)
        // Inserting Row
        db.insert(TABLE_NAME, null, values)
        db.close() // Closing database connection
    }

    /**
     * Returns every row whose radio_id equals id, with id bound as a query argument. It returns an
     * empty list when nothing matches.
     */
    fun getFavRow(id:String):List<ItemRadio>{
        val radioList = ArrayList<ItemRadio>()
        val selectQuery = "SELECT * FROM $TABLE_NAME WHERE radio_id = ?"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        if (cursor.moveToFirst()) {
            do {
                val itemRadio = ItemRadio()
                itemRadio.id = cursor.getString(0).toInt()
                itemRadio.radio_id = cursor.getString(1)
                itemRadio.radio_name = cursor.getString(2)
                itemRadio.radio_image = cursor.getString(3)
                itemRadio.radio_url = cursor.getString(4)
                itemRadio.category_name = cursor.getString(5)
                radioList.add(itemRadio)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return radioList
    }

    fun RemoveFav(itemRadio: ItemRadio) {
        val db = this.writableDatabase
        // Deletes by radio_id rather than by id, so every duplicate row for that radio is removed
        // together.
        db.delete(TABLE_NAME, "$KEY_RADIO_ID = ?", arrayOf(itemRadio.radio_id))
        db.close()
    }

    fun checkFav(id:String) : Boolean {
        val selectQuery = "SELECT * FROM $TABLE_NAME WHERE radio_id = ?"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, arrayOf(id))
        // use closes the cursor before the result is returned. The method returns true when at
        // least one row has this radio_id.
        return cursor.use { cursor != null && cursor.count > 0 }
    }

    /**
     * Single enum constant, so INSTANCE holds one shared helper and connection for the process.
     */
    enum class DatabaseManager {
        INSTANCE;

        private var db: SQLiteDatabase? = null
        internal var dbHelper: DatabaseHandler? = null

        var isDatabaseClosed: Boolean = true
            private set

        /**
         * dbHelper is replaced on every call, but a connection is opened only while the flag says
         * closed. A second init without closeDatabase keeps the earlier db and does not open the
         * new helper.
         */
        fun init(context: Context) {
            dbHelper = DatabaseHandler(context)
            if (this.isDatabaseClosed) {
                isDatabaseClosed = false
                db = dbHelper?.writableDatabase
            }
        }

        /**
         * Acts only when the flag says open and a connection exists. It sets the flag before
         * closing, so repeated calls do nothing.
         */
        fun closeDatabase() {
            if (!this.isDatabaseClosed) {
                if (db != null) {
                    isDatabaseClosed = true
                    db!!.close()
                    dbHelper?.close()
                }
            }
        }

    }

    companion object {
        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "your_radio_app_db"
        private val TABLE_NAME = "tbl_radio_favorite"
        private val KEY_ID = "id"
        private val KEY_RADIO_ID = "radio_id"
        private val KEY_RADIO_NAME = "radio_name"
        private val KEY_RADIO_IMAGE = "radio_image"
        private val KEY_RADIO_URL = "radio_url"
        private val KEY_RADIO_CATEGORY_NAME = "category_name"
    }
}
