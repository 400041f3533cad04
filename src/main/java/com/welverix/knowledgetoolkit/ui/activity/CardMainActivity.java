/*
 * Shows the cards of one title (subtopic) in a RecyclerView and handles the card menu, and it also
 * holds static helpers that load and store title data. onCreate finds the title in MainActivity's
 * topic map from intent extras, binds the title's children to the adapter and starts a
 * CardThreadTask. loadInfoBase waits while any StorageThread in the shared registry is running,
 * reads the text, falls back to numbered backup files when the end marker is missing, and builds
 * the model object chosen by a type code. storeTitle registers a new StorageThread under a
 * timestamp key, interrupts the other registered threads, and runs or starts it. Import and export
 * go through permission and activity-result callbacks that are keyed by request codes.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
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
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.CardTaskObject;
import com.welverix.knowledgetoolkit.model.DataContent;
import com.welverix.knowledgetoolkit.model.ImportCardTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.task.CardThreadTask;
import com.welverix.knowledgetoolkit.task.ClearThreadTask;
import com.welverix.knowledgetoolkit.task.ImportCardThreadTask;
import com.welverix.knowledgetoolkit.task.StorageThread;
import com.welverix.knowledgetoolkit.ui.adapter.MyRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds on BaseActivity and uses its premium SKU, wait screen, purchase flow and updateUi. The
 * title and the storage thread registry are static, so every instance and every static caller
 * share them.
 */
public class CardMainActivity extends BaseActivity {
    /**
     * Maximum number of cards a title holds before add and import are refused to users without the
     * premium purchase. The check is size >= limit, so with 20 cards the 21st card is blocked.
     */
    public static final int limit = 20;

    /**
     * Type codes passed to loadInfoBase. Each code chooses which model object the loaded text
     * becomes. Any other value leaves no object, and loadInfoBase then returns null.
     */
    public static final int CARD_TYPE = 1;
    public static final int TITLE_TYPE = 2;
    public static final int TOPIC_TYPE = 3;

    public static final int CARD_CONTENT_TYPE = 4;
    public static final int DATA_CONTENT_TYPE = 5;
    public static final int ALERT_TYPE = 6;


    private Map<Integer, Integer> maxMeasureLengths = new HashMap<>();

    public Map<Integer, Integer> getMaxMeasureLengths() {
        return maxMeasureLengths;
    }

    public void setMaxMeasureLengths(Map<Integer, Integer> maxMeasureLengths) {
        this.maxMeasureLengths = maxMeasureLengths;
    }

    /**
     * Static, so one width value is shared by every instance and by static callers.
     */
    private static int settingWidth;

    /**
     * Static, so the current title is shared by every instance and by static code through
     * getTitleLocal. onCreate replaces it each time the activity is created, and the options menu
     * synchronizes on it.
     */
    private static Title title;

    public static Title getTitleLocal() {
        return title;
    }

    public static void setTitleLocal(Title title) {
        CardMainActivity.title = title;
    }

    /**
     * Writes the same static field as setTitleLocal, so the change is seen by every instance.
     */
    public void setTitle(Title title) {
        this.title = title;
    }

    /**
     * Set to this in onCreate and used as the Intent context when the test and alerts screens are
     * started.
     */
    AppCompatActivity currentActivity = null;

    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(AppCompatActivity currentActivity) {
        this.currentActivity = currentActivity;
    }


    public static int getSettingWidth() {
        return settingWidth;
    }


    public static void setSettingWidth(int settingWidth) {
        CardMainActivity.settingWidth = settingWidth;
    }

    public MyRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MyRecyclerViewAdapter adapter) {
        this.adapter = adapter;
    }

    MyRecyclerViewAdapter adapter;

    /**
     * Pending export target. A non-null value marks a write-permission result as belonging to an
     * export.
     */
    private File dFile;

    private String destPath;

    public File getdFile() {
        return dFile;
    }

    public void setdFile(File dFile) {
        this.dFile = dFile;
    }

    /**
     * Card written by the export paths: a request-code-1 result and a granted write permission
     * both export this object.
     */
    private Card cardToExport;

    public Card getCardToExport() {
        return cardToExport;
    }

    public void setCardToExport(Card cardToExport) {
        this.cardToExport = cardToExport;
    }

    /**
     * Key of the topic in MainActivity.getTopics(). onCreate overwrites this default with the
     * "aid" extra.
     */
    String topicId = "0";

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }


    public boolean isWriteAccepted() {
        return writeAccepted;
    }

    public void setWriteAccepted(boolean writeAccepted) {
        this.writeAccepted = writeAccepted;
    }

    private boolean writeAccepted = false;


    private Uri newUri;

    private String typeStr;
    private int type;


    RecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Index of the title among its topic's children. onCreate parses it from the string extra
     * "position".
     */
    int position = 0;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        currentActivity = this;

        setContentView(R.layout.card_activity_main);


        Toolbar toolbar = findViewById(R.id.cardtoolbar);
        setSupportActionBar(toolbar);

        invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.app_name);


        // Both extras are required. A missing extras bundle throws here, and "position" must hold
        // a decimal integer string or parseInt throws.
        topicId = this.getIntent().getExtras().getString("aid");

        position = Integer.parseInt(this.getIntent().getExtras().getString("position"));

        // Finds the topic by key and then the child at the index. The cast requires that child to
        // be a Title.
        title = (Title) MainActivity.getTopics().get(topicId).getChildren().get(position);


        actionBar.setSubtitle("Cards(" + title.getName() + ")");

        currentPlayPosition = 0;


        this.recyclerView = findViewById(R.id.card_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // The adapter receives the title's children list, so the rows show the cards of the title
        // found above.
        adapter = new MyRecyclerViewAdapter(this, title.getChildren());
        recyclerView.setAdapter(adapter);

        Bundle b = new Bundle();
        try {
            b.putInt("CURRENT_TITLE_ID", position);
            b.putString("CURRENT_TITLE_ID", topicId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One CardTaskObject carries this activity, the topic key, the index and the title. It is
        // passed both to the CardThreadTask constructor and to execute.
        CardTaskObject task = new CardTaskObject();
        task.setActivity(this);
        task.setCardMainActivity(this);
        task.setTopicId(topicId);
        task.setPosition(position);
        task.setObject(title);
        new CardThreadTask(task).execute(task);


    }


    /**
     * Rebuilds a title from its file. It clears marks and cards on the current object, reads the
     * file as TITLE_TYPE under the same parent, and hands the old and new objects to
     * TitleCursorAdapter.updateTitle. An unreadable or missing file gives an empty Title for that
     * topic. A title with no children gets one blank Card, so a returned title has at least one
     * child. Any exception returns null.
     */
    public static Title loadCards(Title currentTitle) {

        try {

            ClearThreadTask.removeClearMarks(currentTitle);
            ClearThreadTask.clearCards(currentTitle);

            Title title = (Title) CardMainActivity.loadInfoBase(currentTitle.getFilePath(), currentTitle.getParent(), TITLE_TYPE);
            if (title == null) {
                title = new Title((Topic) currentTitle.getParent());
            } else {
                title.setParent((Topic) currentTitle.getParent());
            }
            TitleCursorAdapter.updateTitle(currentTitle, title);

            if (title.getChildren().size() == 0) {
                Card card = new Card(title);
                title.getChildren().add(card);
            }

            return title;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    @Override
    public void updateUi() {
        // The adapter is null until onCreate sets it, so the list is refreshed only when it
        // exists. BaseActivity then updates, and exceptions are only logged.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            super.updateUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads from filePath alone. With no stream, a path that is not an existing regular file
     * returns null.
     */
    public static InfoBase loadInfoBase(String filePath, InfoBase parent, int type) {

        return loadInfoBase(null, filePath, parent, type);

    }

    /**
     * Reads the whole UTF-8 text either from the given stream or, when the stream is null, from
     * the file at filePath. Null is returned for a missing file, incomplete content with no usable
     * backup, or any error.
     */
    public static InfoBase loadInfoBase(InputStream inputStream, String filePath, InfoBase parent, int type) {

        BufferedReader br = null;
        StringWriter sw = null;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        InfoBase ib = null;

        try {

            // Polls until the registry is empty. Each pass checks the registry under the storage
            // lock, prunes terminated threads, and sleeps 10 ms before trying again, so a read
            // waits for stores that are still registered.
            while (true) {

                // wait until no storage thread is running
                boolean storing;
                synchronized (StorageThread.getLock()) {
                    storing = getThreads().size() != 0;
                    if (storing) {
                        clearInactiveThreads();
                    }
                }

                if (!storing) {

                    // The whole read and parse run while holding StorageThread.getLock(), the same
                    // monitor the registry check uses.
                    synchronized (StorageThread.getLock()) {


                        try {
                            // Cleared before anything is opened, so the finally block sees only
                            // the objects of this attempt.
                            fileInputStream = null;
                            inputStreamReader = null;
                            sw = null;
                            br = null;


                            File file = new File(filePath == null ? "" : filePath);


                            if (inputStream == null && !file.isFile()) {
                                return null;
                            }


                            // A caller stream takes priority. The file is opened only when no
                            // stream is given, and either source is decoded as UTF-8.
                            if (inputStream == null) {
                                fileInputStream = new FileInputStream(file);
                            }


                            if (fileInputStream == null) {
                                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                            } else {
                                inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                            }
                            br = new BufferedReader(inputStreamReader);
                            sw = new StringWriter();

                            char[] buffer = new char[1024];

                            int d;

                            // Copies the text in chunks of 1024 chars until read returns -1. Only
                            // the d characters actually read are written each time.
                            while ((d = br.read(buffer)) != -1) {
                                sw.write(buffer, 0, d);
                            }

                            sw.flush();

                            // an incomplete file is replaced by the next backup copy
                            if (!sw.toString().endsWith("EOLacF") && filePath != null) {

                                // Example of the backup chain. A plain path such as notes gives
                                // number 1 and the name notes_LscF_BACKUP_1. Loading that name
                                // parses the digits after the last marker, 1, and adds one. Number
                                // 2 then replaces the text after the final underscore, giving
                                // notes_LscF_BACKUP_2. A number above StorageThread.MAX_BACKUP
                                // ends the chain with null.
                                int number = 0;

                                if (filePath.indexOf("_LscF_BACKUP_") < 0) {
                                    number = 1;
                                } else {
                                    number = Integer
                                            .parseInt(filePath.substring(filePath
                                                    .lastIndexOf("_LscF_BACKUP_")
                                                    + "_LscF_BACKUP_".length())) + 1;
                                }

                                String backup_file;
                                if (number <= StorageThread.MAX_BACKUP) {
                                    if (number == 1) {
                                        backup_file = filePath + "_LscF_BACKUP_" + number;
                                    } else {
                                        backup_file = filePath.substring(0, filePath.lastIndexOf("_") + 1) + number;
                                    }

                                    // The recursive call repeats the wait and lock steps. Java
                                    // monitors are reentrant, so the lock this thread already
                                    // holds does not block it.
                                    return loadInfoBase(inputStream, backup_file, parent, type);
                                } else {

                                    return null;
                                }

                            }

                            // When a backup file reads as complete, it is copied over the base
                            // path, which is the text before the first marker. This restores the
                            // main file from the backup.
                            if (filePath != null && filePath.indexOf("_LscF_BACKUP_") != -1) {
                                File backupFile = new File(filePath);
                                File baseFile = new File(filePath.substring(0, filePath.indexOf("_LscF_BACKUP_")));
                                FileUtil.copy(backupFile, baseFile);
                            }

                            // The type code picks the model. Topic, title and card objects are
                            // created empty under their parent. Alert, card-content and
                            // data-content objects are built from the text. The parent must match
                            // the cast for the type, such as a Title for CARD_TYPE, or the
                            // ClassCastException makes the method return null.
                            switch (type) {
                                case TOPIC_TYPE:
                                    ib = new Topic();
                                    break;
                                case TITLE_TYPE:
                                    ib = new Title((Topic) parent);
                                    break;
                                case CARD_TYPE:
                                    ib = new Card((Title) parent);
                                    break;
                                case ALERT_TYPE:
                                    Alert alert = new Alert((Title) parent);
                                    ib = alert;
                                    alert.setJson(sw.toString());
                                    break;
                                case CARD_CONTENT_TYPE:
                                    ib = CardContent.getCardContent(sw.toString(), (Card) parent);
                                    break;
                                case DATA_CONTENT_TYPE:
                                    ib = DataContent.getContentObject(sw.toString(), (CardContent) parent);
                                    break;
                                default:
                                    ib = null;
                                    break;
                            }

                            ib.setCommonJson(sw.toString());

                            // Leaves the polling loop only after a successful parse.
                            break;


                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }


                    }
                }

                Thread.sleep(10);

            }

            // If any storage thread registered during the read, the load starts over. It waits
            // again for the registry to empty and prunes terminated entries along the way.
            synchronized (StorageThread.getLock()) {
                if (getThreads().size() > 0) {
                    return loadInfoBase(inputStream, filePath, parent, type);
                }
            }

            return ib;

        } catch (InterruptedException e) {
            e.printStackTrace();
            return loadInfoBase(inputStream, filePath, parent, type);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (sw != null) {
                    sw.close();
                }

                if (br != null) {
                    br.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception f) {
                f.printStackTrace();
            }


        }

        return null;

    }


    /**
     * Removes entries whose thread has reached TERMINATED. The registry is a ConcurrentHashMap, so
     * removing through its key iterator is allowed while other threads add entries.
     */
    public static void clearInactiveThreads() {
        try {
            Iterator<Long> itr = getThreads().keySet().iterator();

            while (itr.hasNext()) {
                Long tid = itr.next();

                if (getThreads().get(tid).getState() == Thread.State.TERMINATED) {
                    itr.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registry of StorageThreads keyed by the millisecond timestamp from storeTitle. loadInfoBase
     * treats any entry as a store in progress until clearInactiveThreads prunes it.
     */
    private static Map<Long, StorageThread> threads = new ConcurrentHashMap<Long, StorageThread>();

    public static Map<Long, StorageThread> getThreads() {
        return threads;
    }

    public static void setThreads(Map<Long, StorageThread> threads) {
        CardMainActivity.threads = threads;
    }

    /**
     * The storeTitle overloads fill in defaults (no activity, not immediate, no database). Every
     * one of them ends in the five-argument form.
     */
    public static void storeTitle(String fileName, Title title) {

        try {
            storeTitle(fileName, title, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeTitle(String fileName, Title title, boolean immediate) {

        try {
            storeTitle(fileName, title, null, immediate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeTitle(String fileName, Title title, BaseActivity baseActivity, SQLiteDatabase db) {
        try {
            storeTitle(fileName, title, baseActivity, false, db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void storeTitle(String fileName, Title title, BaseActivity baseActivity) {
        try {
            storeTitle(fileName, title, baseActivity, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest StorageThread created by storeTitle. Each call overwrites it.
     */
    static StorageThread thread;


    public static void storeTitle(String fileName, Title title, BaseActivity baseActivity, boolean immediate) {
        storeTitle(fileName, title, baseActivity, immediate, null);
    }


    /**
     * The key is the current time in milliseconds. Two stores in the same millisecond share a key,
     * and the second replaces the first in the registry. Every other registered thread is
     * interrupted. When immediate is true, the store runs on the caller's thread through run();
     * otherwise start() gives it its own thread.
     */
    public static void storeTitle(String fileName, Title title, BaseActivity baseActivity, boolean immediate, SQLiteDatabase db) {
        try {


            Long key = new Date().getTime();

            thread = new StorageThread();
            thread.setTitle(title);
            thread.setDb(db);


            thread.setThreadKey(key);
            threads.put(key, thread);

            for (StorageThread workThread : threads.values()) {
                if (workThread.getThreadKey() != thread.getThreadKey()) {
                    workThread.interrupt();
                }
            }

            thread.setBaseActivity(baseActivity);

            if (immediate) {
                thread.run();
            } else {
                thread.start();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Returning true shows the menu unchanged each time it is prepared.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            this.getMenuInflater().inflate(R.menu.card_menu_main, menu);

            super.onCreateOptionsMenu(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    long currentPlayPosition = 0;


    /**
     * Runs with the wait screen shown and the shared title locked, so menu changes to the card
     * list do not overlap other code that synchronizes on the same title. The finally block hides
     * the wait screen, even on the early returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean b = false;

        this.setWaitScreen(true);
        synchronized (title) {
            try {

                switch (item.getItemId()) {
                    case R.id.action_import_card:
                        // A title with a SKU item that is not editable blocks both import and add.
                        // A title without a SKU item passes this check.
                        if (title.getSkuItem() != null && !title.getSkuItem().isEditable()) {
                            Toast.makeText(this, "Editing this subtopic is not allowed", Toast.LENGTH_LONG).show();

                            return true;
                        }

                        if (title.getChildren().size() >= limit && !this.getPremiumSku().isPurchased()) {

                            Toast.makeText(this, "To add more cards, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the permission helper returns false, the import starts at once.
                        // Otherwise startImport is left to onRequestPermissionsResult, which calls
                        // it once the read request is granted.
                        if (!FileUtil.requestWritePermissionNew(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                            this.startImport();
                        }
                        b = true;
                        break;
                    case R.id.action_add_card:
                        if (title.getSkuItem() != null && !title.getSkuItem().isEditable()) {
                            Toast.makeText(this, "Editing this subtopic is not allowed", Toast.LENGTH_LONG).show();

                            return true;
                        }

                        if (title.getChildren().size() >= limit && !BaseActivity.getPremiumSku().isPurchased()) {

                            Toast.makeText(this, "To add more cards, upgrade to premium; Menu->Upgrade to Premium", Toast.LENGTH_LONG).show();
                            return true;
                        }

                        b = true;
                        Card card = new Card(title);
                        title.getChildren().add(card);
                        adapter.getmData().add(card);

                        // Every row is notified with payload 1, not only the new one.
                        for (int i = 0; i < this.getAdapter().getmData().size(); i++) {
                            this.getAdapter().notifyItemChanged(i, new Integer(1));
                        }


                        // Saved without immediate, so the store runs on a new StorageThread while
                        // the UI continues.
                        storeTitle(title.getFilePath(), title, this);

                        // Scrolls to the last row, where the new card was appended.
                        this.getRecyclerView().scrollToPosition(this.getAdapter().getmData().size() - 1);


                        break;
                    case R.id.action_test:
                        // Counts questions with arguments null and -1. A count of zero stops the
                        // test before any screen starts.
                        int count = getTitleLocal().getQuestionCount(null, -1);
                        if (count == 0) {
                            Toast.makeText(this, "No valid question found in this sub topic; Check " +
                                            "if there is at least one question with correction " +
                                            "answer option"
                                    , Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The test screen receives the test flag, a start index of 0 and the total
                        // question count.
                        Intent intent = new Intent(this.currentActivity, CardContentMainActivity.class);
                        intent.putExtra("TEST", 1);
                        intent.putExtra("QUESTION_INDEX", 0);
                        intent.putExtra("QUESTION_COUNT", count);
                        this.startActivityForResult(intent, DBHelper.TEST);
                        b = true;
                        break;
                    case R.id.action_alerts:
                        intent = new Intent(this.currentActivity, AlertMainActivity.class);
                        this.startActivityForResult(intent, DBHelper.ALERTS);
                        b = true;
                        break;

                    case R.id.action_upgrade_to_premium:
                        this.onBuyButtonClicked(this.getPremiumSku());
                        b = true;
                        break;


                    case android.R.id.home:

                        // Calls BaseActivity's back handling through super, not this class's
                        // override, so the NavUtils up navigation in onBackPressed below is not
                        // used from the toolbar.
                        clearCardsInThread(title);


                        super.onBackPressed();

                        b = true;

                        break;
                    default:
                        b = super.onOptionsItemSelected(item);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                b = true;
            } finally {
                this.setWaitScreen(false);
            }


        }
        return b;
    }

    public static void clearCardsInThread(Title title) {
    }

    private boolean mUpdateProgress = false;

    private int lastExpandedPosition = -1;

    private boolean cancelledThreads = false;

    Handler handler = null;

    public boolean ismUpdateProgress() {
        return mUpdateProgress;
    }

    public void setmUpdateProgress(boolean mUpdateProgress) {
        this.mUpdateProgress = mUpdateProgress;
    }

    /**
     * Stops the shared pool by interrupting its tasks. It spins in 20 ms waits until termination,
     * then installs a fresh pool. An interrupt during the wait ends the loop, but the pool is
     * still replaced.
     */
    public static void cancelAllThreads() {

        try {
            CardMainActivity.getExecutor().shutdownNow();
            while (!getExecutor().awaitTermination(20, TimeUnit.MILLISECONDS)) {

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        executor = new ScheduledThreadPoolExecutor(100);
    }

    /**
     * Static pool with 100 core threads, shared by all instances. cancelAllThreads replaces it
     * after shutdown.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(100);

    public static ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case DBHelper.READ_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as with a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startImport();
                } else {
                    Toast.makeText(this, "Import card from external storage is denied", Toast.LENGTH_LONG).show();
                }
                return;
            case DBHelper.WRITE_PERMISSION_REQUEST_CODE:
                // Only a pending export reacts to the write result. dFile is cleared afterwards
                // whatever happens, so a later result without a new pending export is ignored.
                if (dFile != null) {
                    try {
                        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                        if (granted) {
                            FileUtil.exportObject(this, this.getCardToExport(), dFile, "card");
                        } else {
                            Toast.makeText(this, "Export card to external storage is denied", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dFile = null;
                    }
                }

                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            switch (requestCode) {
                // Result of editing a card. A non-null card_name means the card changed, so the
                // title is stored again and only the row whose index arrives in TYPE_CARD is
                // refreshed.
                case 600:
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().getString("card_name") != null) {
                            storeTitle(title.getFilePath(), title, this);
                            adapter.notifyItemChanged(data.getExtras().getInt("TYPE_CARD"));
                            Toast.makeText(getApplicationContext(), "Updated Card " + data.getExtras().getString("card_name"), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Writes the card chosen for export to the location the picker returned.
                case 1:

                    Uri exportUri = FileUtil.onActivityResult(requestCode, resultCode, data, this);

                    FileUtil.writeData(exportUri, this.getCardToExport(), this, "card");

                    break;
                // Reads data from the chosen location into the current title, but only on KitKat
                // and later.
                case 2:
                    Uri uri = FileUtil.onActivityResult(requestCode, resultCode, data, this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        FileUtil.readData(uri, this, title);
                    }

                    break;

                case DBHelper.IMPORT:


                    // The selected name is joined to the export directory, and
                    // ImportCardThreadTask imports that file into the current title. A missing or
                    // empty name does nothing.
                    if (data.getExtras().getString("file_name") != null && !data.getExtras().getString("file_name").equals("")) {

                        String fileName = DeviceUtil.getExportStorageDir().getAbsoluteFile() + File.separator + data.getExtras().getString("file_name");
                        ImportCardTaskObject task = new ImportCardTaskObject();
                        task.setActivity(this);
                        task.setFileName(fileName);


                        task.setCardMainActivity(this);
                        task.setObject(title);
                        new ImportCardThreadTask(task).execute(task);


                    }

                    break;


                default:

                    super.onActivityResult(requestCode, resultCode,
                            data);
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file picker only when the export directory exists and holds at least one file with
     * the clac extension. The outgoing file_name extra carries the directory path. The returned
     * file_name extra carries a bare name, which onActivityResult joins back to the directory.
     */
    public void startImport() {
        Intent intent = new Intent(this, SelectFileActivity.class);

        intent.putExtra("file_extension", "clac");

        File path = DeviceUtil.getExportStorageDir();

        if (path == null) {
            Toast.makeText(this, "External storage is unavailable; " +
                    "make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] files = FileUtil.finder(path.getAbsolutePath(), "clac");

        if (files == null || files.length == 0) {
            Toast.makeText(this, "No card files found in download folder " + path.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra("file_name", path.getAbsolutePath());
            startActivityForResult(intent, DBHelper.IMPORT);
        }
    }


    @Override
    public void onBackPressed() {
        try {

            // Hardware back navigates up to the parent activity declared for this one instead of
            // finishing normally. Failures are only logged.
            clearCardsInThread(title);


            NavUtils.navigateUpFromSameTask(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
