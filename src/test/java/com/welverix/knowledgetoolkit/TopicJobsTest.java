/*
 * Robolectric tests for the topic jobs on MainActivity's topic list: adding, editing, deleting,
 * muting, exporting and importing a topic, each run from a freshly launched activity. setUp clears
 * the static topic collections and the premium flag, mounts storage and then launches, so every
 * test starts with no topics. Topics are added through the real add screen by addTopic, and
 * subtopics are stored directly with TitleMainActivity.insertTitle by addSubtopic. addSubtopic
 * looks its topic up by id in MainActivity.getTopics(), so it must follow addTopic; the tests use
 * ids "1" and "2" for the first and second topic added. Outcomes are read back from the database,
 * the list rows, the latest toast, the archive's entries and the scheduled alarms.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.Image;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.SkuItem;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.ui.activity.AddTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.SelectFileActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.util.DeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Topic jobs of the topics screen (issue 6, jobs 2-7), each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {

    /**
     * WRITE and READ are granted or denied on the shadowed application, which steers export and
     * import toward a direct run, a permission request or the system document picker.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The freshly launched activity; every menu click, row click and result delivery in the tests
     * goes through it.
     */
    private MainActivity main;
    /**
     * Folder that exported archives are written to and that import lists; export() and the picker
     * file names are resolved against it.
     */
    private File downloads;

    @Before
    public void setUp() {
        // These collections are reached statically, so they would otherwise carry topics over from
        // an earlier test in the same run.
        MainActivity.getTopics().clear();
        MainActivity.getTopicList().clear();
        // Each test starts with the premium item unpurchased.
        BaseActivity.getPremiumSku().setPurchased(false);
        // importTopicRules unmounts storage for one check and mounts it again; every test needs it
        // mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The launch comes after the resets so the activity loads from the cleared state.
        main = App.launch();
        downloads = DeviceUtil.getExportStorageDir();
    }

    @Test
    public void addTopicFromTheMenu() {
        // The menu item starts AddTopicActivity for a result with request code 400, which
        // App.startForResult looks for.
        shadowOf(main).clickMenuItem(R.id.action_add_topic);
        AddTopicActivity add = App.startForResult(main, 400);
        // An empty name must put an error on the field and keep the screen open.
        add.findViewById(R.id.add_topic_ok).performClick();
        assertEquals("Enter Topic Name", ((EditText) add.findViewById(R.id.topic_name)).getError().toString());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.topic_name)).setText("Physics");
        add.findViewById(R.id.add_topic_ok).performClick();
        assertTrue(add.isFinishing());
        // The result is handed back to main, and the row only appears after main has processed it,
        // hence the wait.
        App.returnResult(add, main, 400);
        App.waitFor(() -> main.getLvItems().getCount() == 1);
        // Pending main-thread work is drained before the row's text is read.
        App.idle();
        assertEquals("Physics", rowName(0));
    }

    @Test
    public void editTopicFromItsRow() {
        addTopic("Physics");
        row(0).findViewById(R.id.edit_item).performClick();
        // The edit screen opens prefilled with the row's current name.
        EditTopicActivity edit = App.startForResult(main, 400);
        EditText name = edit.findViewById(R.id.topic_name);
        assertEquals("Physics", name.getText().toString());
        name.setText("Optics");
        ((EditText) edit.findViewById(R.id.topic_additional_info)).setText("light");
        edit.findViewById(R.id.add_topic_ok).performClick();
        App.returnResult(edit, main, 400);
        App.waitFor(() -> "Optics".equals(rowName(0)));
        // The extra text is checked in the topic table's additional_info column, since the row
        // shows only the name.
        assertEquals("light", query("SELECT additional_info FROM topic").get(0));
    }

    @Test
    public void deleteTopicRemovesItsSubtopicsAndTheirFolders() throws Exception {
        addTopic("Physics");
        Title title = addSubtopic("1", "Optics", null);
        // The subtopic's folder is the parent of its file path, DATA/SUBTOPIC/<uid>, where
        // addSubtopic wrote pic.png.
        File folder = new File(title.getFilePath()).getParentFile();
        assertTrue(new File(folder, "pic.png").isFile());

        // Delete asks for confirmation; the positive button of the latest dialog carries the
        // deletion out.
        row(0).findViewById(R.id.delete_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> main.getLvItems().getCount() == 0);
        assertEquals("Deleted topic : Physics", ShadowToast.getTextOfLatestToast());
        // Deleting a topic removes its rows from both tables and its subtopic's folder on disk.
        assertEquals(0, query("SELECT _id FROM topic").size());
        assertEquals(0, query("SELECT _id FROM title").size());
        assertFalse(folder.exists());
    }

    @Test
    public void muteTopicFromItsRow() {
        addTopic("Physics");
        ImageButton mute = row(0).findViewById(R.id.mute_item);
        // getCreatedFromResId tells which drawable the button shows; an unmuted topic shows the
        // volume-up icon.
        assertEquals(R.drawable.ic_volume_up_2x, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        // The mute flag is stored in the extra column as a quoted key and value joined by "<:",
        // the tag name and ":>"; with tag name T the text holds "mute"<:T:>"true".
        assertTrue(query("SELECT extra FROM topic").get(0).contains("\"mute\"<:" + Topic.getTagName() + ":>\"true\""));
        App.waitFor(() -> shadowOf(((ImageButton) row(0).findViewById(R.id.mute_item)).getDrawable()).getCreatedFromResId()
                == R.drawable.ic_volume_off_2x);
    }

    @Test
    public void exportTopicWritesAnArchiveOfItsSubtopicsAndMedia() throws Exception {
        addTopic("Physics");
        addSubtopic("1", "Optics", null);
        // With write access already granted, export writes at once and asks for nothing.
        shadowOf(app()).grantPermissions(WRITE);
        row(0).findViewById(R.id.export_item).performClick();
        File file = export();
        // Archive names follow Topic_<topic name>_<digits>.tlac.
        assertTrue(file.getName().matches("Topic_Physics_\\d+\\.tlac"));
        List<String> entries = entries(file);
        // The image is stored under its bare file name, and at least one entry ends in .raw.
        assertTrue(entries.contains("pic.png"));
        assertTrue(entries.stream().anyMatch(e -> e.endsWith(".raw")));
    }

    /** Export with the permission withheld (a cancelled request, the request then the grant, the document picker) and a locked subtopic. */
    @Test
    public void exportRules() throws Exception {
        addTopic("Physics");
        addSubtopic("1", "Optics", null);
        row(0).findViewById(R.id.export_item).performClick();
        // Without the permission, export asks for it with request code 200.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        // Empty permission and result arrays stand for a dismissed dialog and must give the denial
        // toast.
        main.onRequestPermissionsResult(200, new String[0], new int[0]); // dialog cancelled
        assertEquals("Export topic to external storage is denied", ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(WRITE);
        // A result of 0, Android's PERMISSION_GRANTED, lets the export go ahead.
        main.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{0});
        File granted = export();
        assertTrue(granted.getName().matches("Topic_Physics_\\d+\\.tlac"));
        // Removes the first archive so only the one written through the picker remains.
        assertTrue(granted.delete());

        // Refused before: the system document picker creates the file the user names.
        shadowOf(app()).denyPermissions(WRITE);
        // A rationale of true marks the permission as refused before, and export then starts
        // ACTION_CREATE_DOCUMENT with request code 1 instead of asking.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        row(0).findViewById(R.id.export_item).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        // The picker's suggested title becomes the real file in the export folder, and the content
        // resolver is given a stream onto it for that Uri.
        File picked = new File(downloads, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.fromFile(picked);
        shadowOf(main.getContentResolver()).registerOutputStreamSupplier(uri, () -> open(picked));
        // Returning the Uri makes the app write the archive through the content resolver.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        File viaPicker = export();
        // The toast's path must name the picked file.
        assertEquals(picked, viaPicker);
        assertTrue(viaPicker.getName().matches("Topic_Physics_\\d+\\.tlac"));
        assertTrue(entries(viaPicker).contains("pic.png"));

        // A subtopic that may not be exported hides its topic's export button and refuses the export.
        SkuItem locked = new SkuItem("pack");
        locked.setExportable(false);
        addTopic("Paid");
        // "Paid" is the second topic added, so its id is "2" and its row is 1.
        addSubtopic("2", "Lessons", locked);
        View export = row(1).findViewById(R.id.export_item);
        assertEquals(View.GONE, export.getVisibility());
        export.performClick();
        assertEquals("Export of this Topic is not allowed", ShadowToast.getTextOfLatestToast());
        // That row, reused by the list for the open topic, shows its export button again.
        View reused = main.getTopicAdapter().getView(0, row(1), main.getLvItems());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.export_item).getVisibility());
    }

    @Test
    public void importTopicFromTheMenu() throws Exception {
        addTopic("Physics");
        addSubtopic("1", "Optics", null);
        // Both permissions are granted so export and import run without requests.
        shadowOf(app()).grantPermissions(WRITE, READ);
        row(0).findViewById(R.id.export_item).performClick();
        File file = export();

        shadowOf(main).clickMenuItem(R.id.action_import_topic);
        // Import opens SelectFileActivity for request code 300, listing the archives in the export
        // folder.
        SelectFileActivity picker = App.startForResult(main, 300);
        ListView files = picker.findViewById(R.id.file_list);
        assertEquals(file.getName(), files.getItemAtPosition(0));
        files.performItemClick(files.getChildAt(0), 0, 0);
        App.returnResult(picker, main, 300);
        // On this route the success toast names the archive by its absolute path; the document
        // picker route below names the file only.
        App.waitFor(() -> ("Imported Topic : Physics from " + file.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        App.waitFor(() -> main.getLvItems().getCount() == 2);

        // The copy is a new topic with a new subtopic (new uid and folder) holding the card and the image.
        Title copy = (Title) MainActivity.getTopics().get("2").getChildren().get(0);
        Title original = (Title) MainActivity.getTopics().get("1").getChildren().get(0);
        assertEquals("Optics", copy.getName());
        assertNotEquals(original.getUid(), copy.getUid());
        // Both subtopics, the original and the copy, are stored under the same name.
        assertEquals(List.of("Optics", "Optics"), query("SELECT name FROM title"));
        File folder = new File(copy.getFilePath()).getParentFile();
        assertTrue(new File(folder, "pic.png").isFile());
        // Reloading the copy's cards shows the image URL stays relative to its own folder.
        Title loaded = CardMainActivity.loadCards(copy);
        InfoBase content = loaded.getChildren().get(0).getChildren().get(0);
        assertEquals("/pic.png", ((Image) content.getChildren().get(0)).getUrl());
        // Alarms restarted: the imported subtopic's daily alert is set.
        assertTrue(alarmTitles().contains(copy.getUid()));
    }

    /** Import: an empty folder, no storage, the read permission asked then granted, Back from the picker, the document picker. */
    @Test
    public void importTopicRules() throws Exception {
        // With read access but nothing exported yet, import reports an empty export folder by its
        // path.
        shadowOf(app()).grantPermissions(READ);
        shadowOf(main).clickMenuItem(R.id.action_import_topic);
        assertEquals("No topic files found in download folder " + downloads.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // Unmounted storage gives the unavailable toast; storage is mounted again so the export
        // below can run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(main).clickMenuItem(R.id.action_import_topic);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External storage is unavailable;"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        addTopic("Physics");
        addSubtopic("1", "Optics", null);
        shadowOf(app()).grantPermissions(WRITE);
        row(0).findViewById(R.id.export_item).performClick();
        File file = export();
        shadowOf(app()).denyPermissions(READ);
        shadowOf(main).clickMenuItem(R.id.action_import_topic);
        // Import asks for the read permission with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(100, new String[0], new int[0]); // dialog cancelled
        assertEquals("Import topic from external storage is denied", ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(READ);
        // A result of 0 grants it, and the file list opens.
        main.onRequestPermissionsResult(100, new String[]{READ}, new int[]{0});
        SelectFileActivity picker = App.startForResult(main, 300);
        assertEquals(file.getName(), ((ListView) picker.findViewById(R.id.file_list)).getItemAtPosition(0));
        // Leaving the list with Back returns no file, so no topic is imported and the count stays
        // at 1.
        picker.onBackPressed();
        App.returnResult(picker, main, 300);
        App.idle();
        assertEquals(1, query("SELECT _id FROM topic").size());

        // Refused before: the system document picker opens the file.
        shadowOf(app()).denyPermissions(READ);
        // With the read permission refused before, import opens ACTION_OPEN_DOCUMENT with request
        // code 2.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        shadowOf(main).clickMenuItem(R.id.action_import_topic);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(2, open.requestCode);
        // The picked Uri points at the archive exported above.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        App.waitFor(() -> ("Imported Topic : Physics from " + file.getName()).equals(ShadowToast.getTextOfLatestToast()));
        App.waitFor(() -> main.getLvItems().getCount() == 2);
    }

    // ---- helpers ----

    private static Application app() {
        // The Robolectric application whose shadow grants or denies permissions and whose alarm
        // service the tests read.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds a topic the way a user does and waits until the list shows as many rows as the topic
     * table holds, so the wait fits a first topic or a later one.
     */
    private void addTopic(String name) {
        shadowOf(main).clickMenuItem(R.id.action_add_topic);
        AddTopicActivity add = App.startForResult(main, 400);
        ((EditText) add.findViewById(R.id.topic_name)).setText(name);
        add.findViewById(R.id.add_topic_ok).performClick();
        App.returnResult(add, main, 400);
        int rows = query("SELECT _id FROM topic").size();
        App.waitFor(() -> main.getLvItems().getCount() == rows);
        App.idle();
    }

    /** A subtopic (with a sku when given) with a card whose study content holds an image file, and a daily alert; stored as the app stores it. */
    private Title addSubtopic(String topicId, String name, SkuItem sku) throws Exception {
        // The parent topic must already be in MainActivity.getTopics(), so addTopic has to come
        // first.
        Title title = new Title(MainActivity.getTopics().get(topicId));
        title.setName(name);
        title.setSkuItem(sku);
        // The current time in milliseconds gives the uid, which names both the folder and the
        // file.
        title.setUid(System.currentTimeMillis());
        File folder = new File(main.getFilesDir(), "DATA/SUBTOPIC/" + title.getUid());
        // For uid 1700 the folder is <files>/DATA/SUBTOPIC/1700 and the file path is that folder
        // plus /1_1700.
        title.setFilePath(folder + File.separator + "1_" + title.getUid());
        Card card = new Card(title);
        title.getChildren().add(card);
        KnowledgeContent content = new KnowledgeContent(card);
        card.getChildren().add(content);
        Image image = new Image(content);
        // The URL is relative to the subtopic's folder, where pic.png is written below.
        image.setUrl("/pic.png");
        content.getChildren().add(image);
        Alert alert = new Alert(title);
        // Giving the alert its own uid, one above the title's, keeps the two apart.
        alert.setUid(title.getUid() + 1);
        alert.setAlertRepeat(Alert.EVERY_DAY);
        // A daily alert that started a day ago is one the app schedules when alarms are restarted.
        alert.setStartTime(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY);
        title.getAlerts().add(alert);
        folder.mkdirs();
        // The three bytes only need to exist so export has a media file to pack.
        Files.write(new File(folder, "pic.png").toPath(), new byte[]{1, 2, 3});
        // Stores the subtopic the way the app stores it, after its folder and image exist.
        TitleMainActivity.insertTitle(topicId, title);
        return title;
    }

    /** Waits for the export's toast and returns the archive it names, in the export folder. */
    private File export() {
        // Waits for the export's success toast, which may come after the click returns.
        App.waitFor(() -> {
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && toast.startsWith("Exported topic to ");
        });
        // Only the file name is kept from the toast's path and then looked up in the export
        // folder.
        String name = new File(ShadowToast.getTextOfLatestToast().substring("Exported topic to ".length())).getName();
        // Clearing toasts keeps a later export() from matching this success message.
        ShadowToast.reset();
        File file = new File(downloads, name);
        assertTrue(file.isFile());
        return file;
    }

    /**
     * A measure and layout at 1080x1920 make the ListView create its child views; without them
     * getChildAt returns null.
     */
    private View row(int i) {
        App.idle();
        ListView list = main.getLvItems();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    private String rowName(int i) {
        View row = row(i);
        // Returns null while the row does not exist yet, so waitFor predicates can poll it.
        return row == null ? null : ((TextView) row.findViewById(R.id.topic_list_name)).getText().toString();
    }

    /**
     * Collects column 0 of each result row as a string, in cursor order.
     */
    private static List<String> query(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = MainActivity.getDb().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Reads only the entry names of the archive, in stored order.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /**
     * Gathers each scheduled alarm's TITLE extra from its saved intent, or 0 where the extra is
     * missing.
     */
    private static List<Long> alarmTitles() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<Long> uids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            uids.add(shadowOf(a.operation).getSavedIntent().getLongExtra("TITLE", 0));
        }
        return uids;
    }

    /**
     * The stream supplier lambda cannot throw checked exceptions, so a failure to open is rethrown
     * as an AssertionError.
     */
    private static FileOutputStream open(File file) {
        try {
            return new FileOutputStream(file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
