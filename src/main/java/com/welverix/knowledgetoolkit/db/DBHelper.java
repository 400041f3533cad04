/*
 * Creates, seeds and rebuilds the app's SQLite database through Android's SQLiteOpenHelper
 * callbacks, and also carries shared code and key constants. On first creation onCreate runs the
 * CREATE TABLE strings for the four tables, passes the database to MainActivity, then copies
 * preference values from SharedPreferences into name_value rows. Any version change, up or down,
 * drops every table and repeats creation, so stored rows are lost and the defaults are read again
 * from preferences. onOpen turns on SQLite foreign key enforcement for writable connections so the
 * title-to-topic cascade takes effect.
 */
package com.welverix.knowledgetoolkit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Request and action codes; every value from READ_PERMISSION_REQUEST_CODE to PICK_OTHERS is
     * distinct, so a new code should avoid these numbers to stay distinguishable where results are
     * handled.
     */
    public static final int READ_PERMISSION_REQUEST_CODE = 100;
    public static final int WRITE_PERMISSION_REQUEST_CODE = 200;
    public static final int CODE_WRITE_SETTINGS_PERMISSION = 500;
    public static final int RC_BUY_REQUEST = 10001;
    public static final int IMPORT = 300;
    public static final int ADD = 400;
    public static final int EDIT = 600;
    public static final int DELETE = 700;
    public static final int COPY = 800;
    public static final int ALERTS = 900;
    public static final int TEST = 950;
    public static final int Q_ID = 1;
    public static final int O_ID = 2;
    public static final int A_ID = 3;
    public static final int AR_ID = 4;
    public static final int PICK_IMAGE = 1000;
    public static final int PICK_VIDEO = 1100;
    public static final int PICK_AUDIO = 1200;
    public static final int PICK_OTHERS = 1300;

    /**
     * Plain string keys; FILE_NAME equals the title table's file_name column, but the others match
     * no column created in this class.
     */
    public static final String FILE_NAME = "file_name";
    public static final String FILE_EXTENSION = "file_extension";
    public static final String FORWARD_SLURS = "forward_slurs";
    public static final String TEMP_SLURS = "temp_slurs";
    public static final String TEMP_FORWARD_SLURS = "temp_forward_slurs";
    public static final String NOTE_TUPLETS = "note_tuplets";
    public static final String NOTE_TUPLET_STARTS = "note_tuplet_starts";
    public static final String NOTE_TUPLET_STARTS_INDEX = "note_tuplet_starts_index";
    public static final String CARD_CONTENT_NAME = "card_content_name";
    public static final String ALERT_NAME = "alert_name";
    public static final String QUESTION_CONTENT_NAME = "question_content_name";
    public static final String CARD_NAME = "card_name";
    public static final String ALERT_ID = "alert_id";
    public static final String POSITION = "position";
    public static final String TEXT = "text";
    public static final String NOTE_DYNAMIC = "note_dynamic";
    public static final int NOTE_DYNAMIC_DEFAULT = 88;
    /**
     * Fragments used to assemble the SQL strings below; each type string begins with a space so it
     * can follow a column name directly.
     */
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    /**
     * SQLite has no LONG storage class; under its affinity rules a declared type of LONG gives the
     * column NUMERIC affinity, so whole numbers are still stored as integers.
     */
    private static final String LONG_TYPE = " LONG";
    private static final String SQL_CREATE_NAME_VALUE =
            "CREATE TABLE " + DBContract.NAME_VALUE.TABLE_NAME + " (" +
                    DBContract.NAME_VALUE._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    DBContract.NAME_VALUE.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    DBContract.NAME_VALUE.COLUMN_NAME_VALUE + TEXT_TYPE + " )";
    /**
     * Drop statements use IF EXISTS so delete can run on a database where some tables were never
     * created.
     */
    private static final String SQL_DELETE_RECENT_ALERT =
            "DROP TABLE IF EXISTS " + DBContract.RECENT_ALERT.TABLE_NAME;
    private static final String SQL_CREATE_RECENT_ALERT =
            "CREATE TABLE " + DBContract.RECENT_ALERT.TABLE_NAME + " (" +
                    DBContract.RECENT_ALERT._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_UID + LONG_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_TUID + LONG_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_AUID + LONG_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_CCUID + LONG_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_IS_NEW + INTEGER_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_HEADER + TEXT_TYPE + COMMA_SEP +
                    DBContract.RECENT_ALERT.COLUMN_NAME_FOOTER + TEXT_TYPE + " )";
    private static final String SQL_DELETE_NAME_VALUE =
            "DROP TABLE IF EXISTS " + DBContract.NAME_VALUE.TABLE_NAME;
    private static final String SQL_DELETE_TOPIC =
            "DROP TABLE IF EXISTS " + DBContract.TOPIC.TABLE_NAME;
    private static final String SQL_DELETE_TITLE =
            "DROP TABLE IF EXISTS " + DBContract.TITLE.TABLE_NAME;
    private static final String SQL_CREATE_TOPIC =
            "CREATE TABLE " + DBContract.TOPIC.TABLE_NAME + " (" +
                    DBContract.TOPIC._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    DBContract.TOPIC.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    DBContract.TOPIC.COLUMN_NAME_ADDITIONAL_INFO + TEXT_TYPE + COMMA_SEP +
                    DBContract.TOPIC.COLUMN_NAME_EXTRA + TEXT_TYPE + " )";
    /**
     * aid carries a foreign key to topic._id with ON DELETE CASCADE, so deleting a topic removes
     * its title rows, but only on connections where onOpen has turned on foreign key enforcement.
     */
    private static final String SQL_CREATE_TITLE =
            "CREATE TABLE " + DBContract.TITLE.TABLE_NAME + " (" +
                    DBContract.TITLE._ID + " INTEGER PRIMARY KEY " + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_UID + LONG_TYPE + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_AID + INTEGER_TYPE + " REFERENCES " +
                    DBContract.TOPIC.TABLE_NAME + "(" + DBContract.TOPIC._ID + ")" + " " +
                    " ON DELETE CASCADE " + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_FILE_NAME + TEXT_TYPE + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_ADDITIONAL_INFO + TEXT_TYPE + COMMA_SEP +
                    DBContract.TITLE.COLUMN_NAME_EXTRA + TEXT_TYPE + " )";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * wipes all tables.
     */
    public static final int DATABASE_VERSION = 10;
    public static final String DATABASE_NAME = "com.welverix.knowledgetoolkit.db";
    /**
     * Kept so addDefaultItems can read SharedPreferences after construction.
     */
    Context contextLocal;
    /**
     * Static flags shared by every DBHelper instance and every caller; they start as true and
     * change only through the setters below, and no other method of this class consults them.
     */
    private static boolean useSimpleName = true;
    private static boolean useSimpleNameForWrite = true;

    public static boolean isUseSimpleName() {
        return useSimpleName;
    }

    public static void setUseSimpleName(boolean useSimpleName) {
        DBHelper.useSimpleName = useSimpleName;
    }

    public static boolean isUseSimpleNameForWrite() {
        return useSimpleNameForWrite;
    }

    public static void setUseSimpleNameForWrite(boolean useSimpleNameForWrite) {
        DBHelper.useSimpleNameForWrite = useSimpleNameForWrite;
    }

    /**
     * Passing a null CursorFactory selects the default cursors; the database file is not opened
     * here but on the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextLocal = context;
    }

    public static void setUpSkuItems(Context context) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in dependency order, topic before title, because title's aid
        // references topic.
        try {
            db.execSQL(
                    SQL_CREATE_NAME_VALUE);
            db.execSQL(
                    SQL_CREATE_TOPIC);
            db.execSQL(
                    SQL_CREATE_TITLE);
            db.execSQL(
                    SQL_CREATE_RECENT_ALERT);
            // MainActivity receives the database before the default rows are inserted.
            MainActivity.setDb(db);
            addDefaultItems(db);
        } catch (Exception ea) {
            ea.printStackTrace();
        }
    }

    /**
     * Seeds name_value with one row per setting, each value copied from the
     * MainActivity.PREFERENCE SharedPreferences file. Boolean preferences are stored as text: a
     * missing pref_mute_alert reads as false, and false + "" stores the string "false".
     */
    public void addDefaultItems(SQLiteDatabase db) {
        try {
            ContentValues contentValues;
            contentValues = new ContentValues();
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_NAME, "pref_mute_alert");
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_VALUE, contextLocal.getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).getBoolean("pref_mute_alert", false) + "");
            // db.insert reports failure by returning -1 rather than throwing, and the result is
            // not checked here.
            db.insert(DBContract.NAME_VALUE.TABLE_NAME, null, contentValues);

            contentValues = new ContentValues();
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_NAME, "pref_block_houlry_alerts_from");
            // When the preference is absent, the default string "22:0" is stored unchanged; the
            // next row does the same with "6:0".
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_VALUE, contextLocal.getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).getString("pref_block_houlry_alerts_from", "22:0"));
            db.insert(DBContract.NAME_VALUE.TABLE_NAME, null, contentValues);

            contentValues = new ContentValues();
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_NAME, "pref_block_houlry_alerts_to");
            contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_VALUE, contextLocal.getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).getString("pref_block_houlry_alerts_to", "6:0"));
            db.insert(DBContract.NAME_VALUE.TABLE_NAME, null, contentValues);

            // Adds one row per name in SettingFragment.PREF_DAILY_BLOCKS, each defaulting to
            // "false"; an empty array adds no rows.
            for (String item : SettingFragment.PREF_DAILY_BLOCKS) {
                contentValues = new ContentValues();
                contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_NAME, item);
                contentValues.put(DBContract.NAME_VALUE.COLUMN_NAME_VALUE, contextLocal.getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).getBoolean(item, false) + "");
                db.insert(DBContract.NAME_VALUE.TABLE_NAME, null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all tables and recreates them
        delete(db);
        // Because onCreate runs afterward, the default rows are rebuilt from SharedPreferences, so
        // settings kept there survive the rebuild while all other table rows do not.
        onCreate(db);
    }

    /**
     * Drops in reverse dependency order, title before topic, so no table is removed while another
     * still references it; the four statements share one try, so a throw stops the rest.
     */
    public void delete(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_DELETE_RECENT_ALERT);
            db.execSQL(SQL_DELETE_TITLE);
            db.execSQL(SQL_DELETE_TOPIC);
            db.execSQL(SQL_DELETE_NAME_VALUE);
        } catch (Exception ea) {
            ea.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign key enforcement in SQLite is per connection and off by default, so it is set on
        // each open; read-only connections skip it because they cannot delete rows anyway.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sending downgrades to onUpgrade replaces SQLiteOpenHelper's default, which throws on a
        // lower version, with the same drop-and-recreate.
        onUpgrade(db, oldVersion, newVersion);
    }
}
