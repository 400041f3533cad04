/*
 * Shows the topics stored in the SQLite topic table as a list and is the hub from which the other
 * screens, import, reset and the daily background job are reached. Loader 0 runs a raw query on
 * the static db handle in the background and hands the cursor to a TopicCursorAdapter; tapping a
 * row opens TitleMainActivity with that row's _id. The static db, dbHelper and topic caches are
 * shared with other classes, and getDb(Context) reopens the database for screens that need it.
 * Work started here finishes in callbacks: onActivityResult dispatches on request codes 1, 2, 400
 * and DBHelper.IMPORT, and onRequestPermissionsResult on the read and write permission codes.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.ImportTopicTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.task.DailyWorker;
import com.welverix.knowledgetoolkit.task.ImportTopicThreadTask;
import com.welverix.knowledgetoolkit.ui.adapter.TopicCursorAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static cache shared by every instance and by other classes through the getter; onLoaderReset
     * and the reset dialog clear it, and onOptionsItemSelected synchronizes on it.
     */
    private static Map<String, Topic> topics = new HashMap<String, Topic>();
    /**
     * Cleared together with topics when the app is reset.
     */
    private static ArrayList<Topic> topicList = new ArrayList<>();
    /**
     * Single static handle; onCreate overwrites it on every creation, and getDb(Context) reopens
     * it when it is null or closed.
     */
    private static SQLiteDatabase db = null;
    /**
     * Tag put on the daily work request so cleanupJobs can cancel every request carrying it in one
     * call.
     */
    public static String KTK_POLLING_WORK_REQUESTS = "KTK_POLLING_WORK_REQUESTS";


    /**
     * Used by the reset dialog to drop and recreate the tables on the db handle.
     */
    public static DBHelper dbHelper = null;

    public static Map<String, Topic> getTopics() {
        return topics;
    }

    public static void setTopics(Map<String, Topic> topics) {
        MainActivity.topics = topics;
    }

    public static ArrayList<Topic> getTopicList() {
        return topicList;
    }

    public static void setTopicList(ArrayList<Topic> topicList) {
        MainActivity.topicList = topicList;
    }

    public TopicCursorAdapter getTopicAdapter() {
        return topicAdapter;
    }


    public void setTopicAdapter(TopicCursorAdapter topicAdapter) {
        this.topicAdapter = topicAdapter;
    }

    /**
     * Name of the settings file read and written by resetPreferences, setLoop and
     * getShuffle/setShuffle; because it has a setter, changing it redirects all of those to
     * another file.
     */
    public static String PREFERENCE = "preferences";

    public static String getPREFERENCE() {
        return PREFERENCE;
    }

    public static void setPREFERENCE(String PREFERENCE) {
        MainActivity.PREFERENCE = PREFERENCE;
    }
    /**
     * Read when the write permission is granted and when result code 1 arrives, so it must be set
     * before either happens.
     */
    private InfoBase topicToExport;

    public InfoBase getTopicToExport() {
        return topicToExport;
    }

    public void setTopicToExport (InfoBase infoBase){
        this.topicToExport = infoBase;
    }

    /**
     * Destination passed to FileUtil.exportObject once the write permission is granted.
     */
    private File dFile;

    public File getdFile() {
        return dFile;
    }

    public void setdFile(File dFile) {
        this.dFile = dFile;
    }

    private boolean writeAccepted=false;

    public boolean isWriteAccepted() {
        return writeAccepted;
    }

    public void setWriteAccepted(boolean writeAccepted) {
        this.writeAccepted = writeAccepted;
    }
    /**
     * Set in onCreate; the row click listener uses it as the context of its intent.
     */
    AppCompatActivity currentActivity =null;



   ListView lvItems;
    public ListView getLvItems() {
        return lvItems;
    }

    public void setLvItems(ListView lvItems) {
        this.lvItems = lvItems;
    }
    TopicCursorAdapter topicAdapter;


    public static SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Returns the shared handle, first opening a writable database through a new DBHelper when
     * there is no handle or it has been closed; RecentAlertActivity's loader reads the database
     * this way.
     */
    public static SQLiteDatabase getDb(Context context) {
        if (getDb() == null || !getDb().isOpen()) {
            setDb(new DBHelper(context).getWritableDatabase());
        }
        return db;
    }

    public static void setDb(SQLiteDatabase db) {
        MainActivity.db = db;
    }

    TitleMainActivity currentMainActivity;


    /**
     * Reloads the topic list: restarting loader 0 runs the query again, while the notify calls,
     * invalidate and scrollBy(0, 0) make the list redraw from the current cursor until the new one
     * arrives. Any exception is printed and also skips super.updateUi.
     */
    public void updateUi() {
        try {
            this.getLoaderManager().restartLoader(0, null, this);
            topicAdapter.notifyDataSetChanged();
            topicAdapter.notifyDataSetInvalidated();
            getLvItems().invalidate();
            getLvItems().scrollBy(0, 0);
            super.updateUi();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle("Topics");

        // The wait screen stays up until onLoadFinished hides it.
        setWaitScreen(true);


        // The database must be open before the loader starts, because loadInBackground reads the
        // static db field directly and does not reopen it.
        dbHelper = new DBHelper(this.getBaseContext());
        db = dbHelper.getWritableDatabase();

        lvItems = findViewById(R.id.topic_list);

        // Only the name column is bound through from/to; the adapter starts with a null cursor and
        // gets data when the loader delivers.
        String[] from = new String[]{"name"};
        int[] to = new int[]{R.id.topic_list_name};
        topicAdapter = new TopicCursorAdapter(this, R.layout.topic_list, null, from, to, 0);

        lvItems.setAdapter(topicAdapter);

        topicAdapter.setTopicParent(this);
        lvItems
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A CursorAdapter item is the cursor moved to that row, so _id is read
                        // from it and passed as a string extra named "_id".
                        Cursor selectedCursor = (Cursor) lvItems.getItemAtPosition(position);
                        Intent intent = new Intent(currentActivity, TitleMainActivity.class);
                        intent.putExtra("_id", selectedCursor.getString(selectedCursor.getColumnIndexOrThrow("_id")));

                        startActivity(intent);
                    }

                });

        // initLoader reuses an existing loader 0, for example after a configuration change, and
        // calls onCreateLoader only when there is none.
        getLoaderManager().initLoader(0, null, this);

        runOnce();

    }


    /**
     * Runs its body once per value of lastVersion: with "3" the flag key is "firstTime3" in the
     * default preferences; once it is true the body is skipped, and a new lastVersion makes it run
     * once more. If anything throws before apply, the flag stays unset and the body is tried again
     * on the next onCreate.
     */
    private void runOnce() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lastVersion = "3";
            if (!prefs.getBoolean("firstTime" + lastVersion, false)) {
                // <---- run your one time code here
                cleanupJobs();
                createDailyJobs(this);
                // mark first time has ran.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("firstTime"+lastVersion, true);
                editor.apply();

            }
        }catch (Exception exc){
            exc.printStackTrace();
        }
    }




    /**
     * Cancels the unique work named "lktk:daily", then enqueues a DailyWorker repeating every 24
     * hours under that same name with REPLACE, so at most one such chain exists; the tag also
     * makes it reachable by cleanupJobs.
     */
    public static void createDailyJobs(Context context) {
        WorkManager.getInstance(context)
                .cancelUniqueWork("lktk:daily");
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest
                .Builder(DailyWorker.class, 24, TimeUnit.HOURS)
                .addTag(KTK_POLLING_WORK_REQUESTS)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("lktk:daily",
                ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Cancels all work carrying KTK_POLLING_WORK_REQUESTS, which includes the daily job.
     */
    private void cleanupJobs() {
        WorkManager.getInstance(this)
                .cancelAllWorkByTag(KTK_POLLING_WORK_REQUESTS);
    }



    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            this.menu = menu;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
            super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The finally block below hides the wait screen again on every path, including the returns
        // inside the switch, since finally runs after each return.
        setWaitScreen(true);
        synchronized (this.getTopics()) {
            try {

                switch (item.getItemId()) {

                    case R.id.action_setting_topic:
                        startActivity(new Intent(this, SettingActivity.class));
                        return true;
                    case R.id.action_add_topic:
                        // Request code 400 makes onActivityResult reload the topic list when
                        // AddTopicActivity finishes.
                        startActivityForResult(new Intent(this, AddTopicActivity.class), 400);
                        return true;
                    case R.id.action_help:
                        startActivity(new Intent(this, HelpActivity.class));
                        return true;
                    case R.id.action_rate_this_app:
                        launchMarket();
                        return true;
                    case R.id.action_upgrade_to_premium:
                        onBuyButtonClicked(getPremiumSku());

                        return true;
                    case R.id.action_about:
                        startActivity(new Intent(this, AboutActivity.class));
                        return true;
                    case R.id.action_import_topic:
                        // When this call returns false the import starts at once; the
                        // READ_PERMISSION_REQUEST_CODE branch of onRequestPermissionsResult also
                        // starts it when the permission is granted.
                        if(!FileUtil.requestWritePermissionNew(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
                            startImport();
                        }
                        return true;
                    case R.id.action_reset_to_default:
                        AlertDialog.Builder alertReset = new AlertDialog.Builder(this);

                        alertReset.setTitle("Do you really want to reset this app ?");
                        alertReset
                                .setMessage(
                                        "This will delete all topics and will reset the settings to default");
                        alertReset.setIcon(android.R.drawable.ic_dialog_alert);
                        alertReset.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        try {
                                            // Resets the settings first, because the helper's
                                            // onCreate seeds name_value from them after the tables
                                            // are dropped and recreated.
                                            resetPreferences();
                                            // Drops the tables and recreates them on the same open
                                            // handle.
                                            dbHelper.delete(db);
                                            dbHelper.onCreate(db);
                                            // The cached topics go with their rows, else a new
                                            // topic given an old id takes the old topic's state.
                                            topics.clear();
                                            topicList.clear();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Placed outside the try, so the list is reloaded even
                                        // when a reset step threw.
                                        getLoaderManager().restartLoader(0, null, MainActivity.this);
                                        Toast.makeText(getBaseContext(), "Reset Completed", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();

                                    }
                                });
                        alertReset.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertReset.show();
                        return true;
                    case R.id.action_recent_alerts:
                        startActivity(new Intent(this, RecentAlertActivity.class));
                        return true;
                    default:
                        // Ids not handled here go to the superclass.
                        return super.onOptionsItemSelected(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setWaitScreen(false);
            }
            // Reached only when a case above threw, because every case returns.
            return true;

        }
    }

    /**
     * Opens the store page built from this app's package name; if no installed app handles market:
     * URIs, startActivity throws ActivityNotFoundException and a toast is shown.
     */
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to reach market app", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Clears the settings file (PREFERENCE) that SettingFragment and DBHelper use; the default
     * preferences file, with the purchase flags, is left alone. The method always returns false.
     */
    public boolean resetPreferences() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFERENCE, MODE_PRIVATE);
            // commit writes synchronously, so the file is empty before setDefaultValues runs; with
            // readAgain true it writes every default from R.xml.preferences, since none of the
            // keys remain.
            prefs.edit().clear().commit();
            PreferenceManager.setDefaultValues(this, PREFERENCE, MODE_PRIVATE, R.xml.preferences, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores "album_loop" in the PREFERENCE file synchronously; a failure is only printed.
     */
    public void setLoop(boolean setLooping) {

        try {
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
            editor.putBoolean("album_loop", setLooping);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false both when "album_shuffle" is absent and when reading fails.
     */
    public boolean getShuffle() {
        try {
            return getSharedPreferences(PREFERENCE, MODE_PRIVATE).getBoolean("album_shuffle", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setShuffle(boolean shuffle) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, MODE_PRIVATE).edit();
            editor.putBoolean("album_shuffle", shuffle);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // stop() has an empty body, so onStop and onPause do nothing beyond the superclass.
        stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        stop();
        super.onPause();
    }

    public void stop() {


    }

    /**
     * id and bundle are ignored; the CursorLoader gets no URI because loadInBackground is
     * overridden to run a raw query on the static db on the loader's background thread.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        setWaitScreen(true);
        return new CursorLoader(this, null, null, null, null, null) {
            public Cursor loadInBackground() {
                // Selects every topic row with no ORDER BY, so rows come in SQLite's order; _id
                // must be in the result because CursorAdapter requires that column.
                return db
                        .rawQuery("SELECT  a._id, a.name,additional_info,extra FROM topic a  "
                                , null
                        );
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setWaitScreen(false);
        // swapCursor returns the old cursor without closing it; the loader owns and closes the
        // cursors it delivered.
        topicAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor and the topics cache is cleared along with it.
        setWaitScreen(true);
        topicAdapter.swapCursor(null);
        topics.clear();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any other request code is ignored.
        switch (requestCode) {
            case DBHelper.READ_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startImport();
                } else {
                    Toast.makeText(this, "Import topic from external storage is denied",
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
            // topicToExport and dFile must be set before the request is made.
            case DBHelper.WRITE_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Writes topicToExport to dFile with the type "topic".
                    FileUtil.exportObject(this, topicToExport, dFile, "topic");

                } else {
                    Toast.makeText(this, "Export topic to external storage is denied",
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
    }



    /**
     * Opens SelectFileActivity on the export folder with extension "tlac" and waits for
     * DBHelper.IMPORT; it returns early with a toast when the folder is unavailable or holds no
     * such file.
     */
    public void startImport() {

        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("file_extension", "tlac");
        File exportStorageDir = DeviceUtil.getExportStorageDir();
        if (exportStorageDir == null) {
            Toast.makeText(this, "External storage is unavailable;" +
                    " make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_LONG).show();
            return;
        }

        // Checked here so the picker is not opened on an empty list; SelectFileActivity searches
        // the folder again itself.
        final String[] data = FileUtil.finder(exportStorageDir.getAbsolutePath(), "tlac");
        if (data==null || data.length==0){
            Toast.makeText(this, "No topic files found in download folder "+exportStorageDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }


        intent.putExtra("file_name",exportStorageDir.getAbsolutePath());
        startActivityForResult(intent,DBHelper.IMPORT);
    }
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                Uri fUri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
                FileUtil.writeData(fUri, topicToExport, this, "topic");
                break;
           case 2:
                Uri uri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
                // Reading the picked Uri happens only on KitKat or newer; on older versions the
                // result is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    FileUtil.readData(uri, this);
                }
                break;
            case 400:

                getLoaderManager().restartLoader(0, null, this);

                topicAdapter.notifyDataSetChanged();

                topicAdapter.notifyDataSetInvalidated();

                getLvItems().invalidate();
                getLvItems().scrollBy(0, 0);

                break;
            case DBHelper.IMPORT:

                // the file picker returns no data when it is left with the back button
                if (data!=null&&data.getExtras()!=null&&data.getExtras().getString("file_name")!=null&&!data.getExtras().getString("file_name").equals("")){
                    // Joins the export folder and the returned name: for a folder /x/dl and a
                    // picked name t.tlac the path is /x/dl/t.tlac.
                    String fileFullName=DeviceUtil.getExportStorageDir().getAbsoluteFile()+ File.separator+data.getExtras().getString("file_name");

                    // The task object carries this activity twice, as activity and as main
                    // activity, plus the file path, the fromUi flag and the app's private files
                    // directory.
                    ImportTopicTaskObject importTopicTaskObject =new ImportTopicTaskObject();
                    importTopicTaskObject.setActivity(this);
                    importTopicTaskObject.setFileName(fileFullName);
                    importTopicTaskObject.setMainActivity(this);
                    importTopicTaskObject.setFromUi(true);
                    importTopicTaskObject.setFileDir(this.getFilesDir());

                    ImportTopicThreadTask importTopicThreadTask =new ImportTopicThreadTask(importTopicTaskObject);
                    // The same object given to the constructor is passed to execute as well.
                    importTopicThreadTask.execute(importTopicTaskObject);
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
