package com.welverix.knowledgetoolkit.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.ImportAlertTaskObject;
import com.welverix.knowledgetoolkit.model.ScheduleAlertTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.task.ImportAlertThreadTask;
import com.welverix.knowledgetoolkit.task.ScheduleAlertThreadTask;
import com.welverix.knowledgetoolkit.ui.adapter.AlertRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;

/**
 * Alert activity class, to manage alerts
 * Shows you a list of alerts
 * You can add a new alert, edit alert or view alert from here
 *
 */
public class AlertMainActivity extends BaseActivity {



    AppCompatActivity currentActivity = null;

    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(AppCompatActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    private Title title;

    private String typeStr;

    public static final String type="Alert";
    public static final String parentType="Subtopic";

    public static final String filePrefix="Alert";
    public static final String fileExtension="altlac";

    private File dFile;
    public File getdFile() {
        return dFile;
    }

    public void setdFile(File dFile) {
        this.dFile = dFile;
    }

    private Alert alertToExport;

    public Alert getAlertToExport() {
        return alertToExport;
    }

    public void setAlertToExport(Alert alertToExport) {
        this.alertToExport = alertToExport;
    }

    private Uri newUri;

    private boolean writeAccepted=false;
    public boolean isWriteAccepted() {
        return writeAccepted;
    }

    public void setWriteAccepted(boolean writeAccepted) {
        this.writeAccepted = writeAccepted;
    }

    private String destPath; //where do we save the file for export?

    RecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static final int limit=20;//max limit for trial

    /**
     * Called when the activity is first created.
     * This is where you should do all of your normal static set up to create views, bind data to lists, and so on.
     * This method is passed a Bundle object containing the activity's previous state, if that state was captured.
     * Always followed by onStart().
     * @param savedInstanceState The Activity's previous state, as provided by the Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        currentActivity=this;

        setContentView(R.layout.alert_activity_main);

        Toolbar toolbar = findViewById(R.id.alerttoolbar);
        setSupportActionBar(toolbar);
        this.invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.app_name);

        title=CardMainActivity.getTitleLocal();

        actionBar.setSubtitle("Alerts("+title.getName()+")");;

        // Set up the RecyclerView
        this.recyclerView = findViewById(R.id.alert_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new AlertRecyclerViewAdapter(this, title.getChildren());
        recyclerView.setAdapter(adapter);
        adapter.getmData().addAll(title.getAlerts());
    }

    @Override
    public void updateUi() {
        try {
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
            super.updateUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.alert_menu_main, menu);
            super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Process selected item (using a synchronized block)
     * @param item The item to process from the menu
     * @return The result (true or false)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //blocks screen and display wait while processing
        setWaitScreen(true);
        synchronized (title) {
            try {
                switch (item.getItemId()) {

                    case R.id.action_add_alert:
                        if (title.getAlerts().size() >= limit && !getPremiumSku().isPurchased()) {
                            Toast.makeText(this, "To add more Alerts, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            Intent intent = new Intent(this, AddAlertActivity.class);
                            startActivityForResult(intent, 400);
                            return true;
                        }

                    case R.id.action_import_alert:

                        if (title.getAlerts().size() >= limit && !getPremiumSku().isPurchased()) {
                            Toast.makeText(this, "To add more Alerts, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            //check permission to read from storage
                            if (!FileUtil.requestWritePermissionNew(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                startImport();
                                return true;
                            } else {
                                return true;
                            }
                        }
                    case R.id.action_upgrade_to_premium:
                        onBuyButtonClicked(getPremiumSku());
                        return true;
                    case android.R.id.home:
                        super.onBackPressed();
                        return true;
                    default:
                        return super.onOptionsItemSelected(item);
                }
            } catch (Throwable e){
                e.printStackTrace();
            } finally {
                //restores screen on error or end of process
                setWaitScreen(false);//remove wait screen
            }
            return true;
        }
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on requestPermissions(String[], int).
     * @param requestCode int: The request code passed in requestPermissions(String[], int)
     * @param permissions String: The requested permissions. Never null.
     * @param grantResults int: The grant results for the corresponding permissions
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case DBHelper.READ_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startImport();
                } else {
                    Toast.makeText(this, "Import alert from external storage is denied", Toast.LENGTH_LONG).show();
                }
                return;
            case DBHelper.WRITE_PERMISSION_REQUEST_CODE: {
                if (dFile != null) {
                    try {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            //write data
                            FileUtil.exportObject(this, alertToExport, dFile, "alert");

                        } else {
                            Toast.makeText(this, "Export alert to external storage is denied", Toast.LENGTH_SHORT).show();
                            dFile = null;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        dFile = null;
                    }
                }
                break;
            }
        }
    }

    AlertRecyclerViewAdapter adapter;

    public AlertRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(AlertRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Receive the result from a previous call to {@link #startActivityForResult(Intent, int)}.
     * <p>Synchronised on title to prevent other flows from modifying backing data</p>
     * @param requestCode The integer request code originally supplied to startActivityForResult()
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data The Intent, which can return result data to caller(various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        synchronized (title) {
            try {
                switch (requestCode) {

                    case 1:
                        Uri uri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
                        FileUtil.writeData(uri, alertToExport, this, "alert");
                        break;
                    //load the flashcard data
                    case 2:
                        Uri uri1 = FileUtil.onActivityResult(requestCode, resultCode, data, this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            FileUtil.readData(uri1, this, title);
                        }
                        break;

                        case DBHelper.IMPORT:
                            //import file into this Title

                            String importFilePath = data.getExtras().getString("file_name");

                            if(importFilePath!=null&&!importFilePath.equals("")) {
                                String fileName = DeviceUtil.getExportStorageDir().getAbsoluteFile() + File.separator + data.getExtras().getString("file_name");
                                ImportAlertTaskObject alertTaskObject = new ImportAlertTaskObject();
                                alertTaskObject.setActivity(this);
                                alertTaskObject.setFileName(fileName);
                                alertTaskObject.setAlertMainActivity(this);
                                alertTaskObject.setObject(title);
                                ImportAlertThreadTask task = new ImportAlertThreadTask(alertTaskObject);
                                task.execute(alertTaskObject);
                            }
                            break;

                    case 400:

                        if (data != null && data.getExtras() != null) {
                            if (data.getExtras().getString("alert_name") != null) {
                                //trying to fix integrity issue when clicking the back button
                                CardMainActivity.storeTitle(title.getFilePath(), title, this);
                                TitleCursorAdapter.updateTitleExtra(title);
                                //added new
                                adapter.getmData().add(title.getAlerts().get(data.getExtras().getInt("TYPE_ALERT")));
                                adapter.notifyItemInserted(data.getExtras().getInt("TYPE_ALERT"));
                                getRecyclerView().scrollToPosition(getAdapter().getmData().size() - 1);
                                ScheduleAlertTaskObject alertTaskObject = new ScheduleAlertTaskObject();
                                alertTaskObject.setActivity(this);
                                alertTaskObject.setPrefix("Created ");
                                alertTaskObject.setType("Alert");
                                alertTaskObject.setName(data.getExtras().getString("alert_name"));
                                ScheduleAlertThreadTask scheduleAlertThreadTask = new ScheduleAlertThreadTask(alertTaskObject);
                                scheduleAlertThreadTask.execute(alertTaskObject);
                            }
                        }

                        break;
                    case 600:

                            if (data != null && data.getExtras() != null) {
                                if (data.getExtras().getString("alert_name") != null) {
                                    //trying to fix integrity issue when clicking the back button
                                    CardMainActivity.storeTitle(title.getFilePath(), title,this);
                                    TitleCursorAdapter.updateTitleExtra(title);
                                    adapter.getmData().remove(data.getExtras().getInt("TYPE_ALERT"));
                                    adapter.getmData().add(data.getExtras().getInt("TYPE_ALERT"), title.getAlerts().get(data.getExtras().getInt("TYPE_ALERT")));
                                    adapter.notifyItemChanged(data.getExtras().getInt("TYPE_ALERT"));
                                    ScheduleAlertTaskObject alertTaskObject = new ScheduleAlertTaskObject();
                                    alertTaskObject.setActivity(this);
                                    alertTaskObject.setPrefix("Updated ");
                                    alertTaskObject.setType("Alert");
                                    alertTaskObject.setName(data.getExtras().getString("alert_name"));
                                    ScheduleAlertThreadTask scheduleAlertThreadTask = new ScheduleAlertThreadTask(alertTaskObject);
                                    scheduleAlertThreadTask.execute(alertTaskObject);
                                }
                            }
                        break;

            default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
        }
        } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    public void startImport()
    {
    Intent intent = new Intent(this, SelectFileActivity.class);
    intent.putExtra("file_extension", fileExtension);
    //get the export directory
    File sd = DeviceUtil.getExportStorageDir();

    if(sd==null)//if null, cancel action
    {
        Toast.makeText(this, "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
        return;
    }

    String path = sd.getAbsolutePath();

    String[] files = FileUtil.finder(path, fileExtension);
    if (files == null || files.length == 0) {
        Toast.makeText(this, "No alert files found in download folder " + path, Toast.LENGTH_SHORT).show();
        return;
    }

    intent.putExtra("file_name", path);

    this.startActivityForResult(intent, DBHelper.IMPORT);
}


    /**
     * Overriding onBackPressed to navigate up to the parent activity
     */
    @Override
    public void onBackPressed() {
        try {
            NavUtils.navigateUpFromSameTask( this );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
