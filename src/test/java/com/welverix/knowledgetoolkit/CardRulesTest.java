/*
 * Checks the lower-level rules the card and subtopic screens depend on. The title file test saves
 * a subtopic twelve times through storeTitle, then walks the load's fallback chain by cutting the
 * end mark off the file and its numbered backups. The model test builds a topic, subtopic, sku,
 * alert and cards, serialises them and reads them back, including the title row's extra and the
 * refusal of a file of the wrong kind. The last two tests drive the screens for import messages,
 * permission requests, and a sku that locks a subtopic.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.SkuItem;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the subtopic and card jobs rest on: the title file, the models' tag format, the import and sku gates. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /**
     * Reads a whole file as UTF-8 so its content and ending can be compared as text.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** A write cut short: the end mark is missing. */
    private static void tear(String path) throws Exception {
        String text = read(path);
        // Cutting three characters is enough to break the six-character end mark while the rest
        // stays readable.
        Files.write(Paths.get(path), text.substring(0, text.length() - 3).getBytes(StandardCharsets.UTF_8));
    }

    private static String load(Topic topic, String path) {
        Title t = (Title) CardMainActivity.loadInfoBase(path, topic, CardMainActivity.TITLE_TYPE);
        // Returns the loaded name so each check shows which save the fallback reached, or null
        // when nothing loads.
        return t == null ? null : t.getName();
    }

    @Test
    public void titleFileEndsWithItsMarkAndFallsBackToItsBackups() throws Exception {
        Topic topic = new Topic();
        Title title = new Title(topic);
        // Backups live next to this path, named as the path plus the backup marker and a number.
        String path = App.context().getFilesDir() + "/DATA/SUBTOPIC/1/5_6";
        String backup = path + "_LscF_BACKUP_";
        title.setFilePath(path);
        // Twelve saves, v1 to v12: backup n holds the save made n saves before the last, so backup
        // 1 is v11, backup 10 is v2, and no eleventh is kept.
        for (int i = 1; i <= 12; i++) {
            title.setName("v" + i);
            CardMainActivity.storeTitle(path, title, true);
        }
        assertTrue(read(path).endsWith("EOLacF"));
        assertTrue(read(backup + 10).contains("\"v2\""));
        assertFalse(new File(backup + 11).exists());
        // The data file plus backups 1 to 10 make eleven entries; a temp file left by a write
        // would make twelve.
        assertEquals(11, new File(path).getParentFile().list().length); // no temp file left
        assertEquals("v12", load(topic, path));

        tear(path);
        // With the data file torn, the load falls back to backup 1, which is v11.
        assertEquals("v11", load(topic, path));
        assertEquals(read(backup + 1), read(path)); // the good backup is copied back

        tear(path);
        // After backup 1 was copied back, tearing both the data file and backup 1 sends the load
        // on to backup 2, which is v10.
        tear(backup + 1);
        assertEquals("v10", load(topic, path));

        // With the data file and all ten backups torn nothing is whole, so the load returns null,
        // as it does for a path that does not exist.
        for (int i = 1; i <= 10; i++) {
            tear(backup + i);
        }
        tear(path);
        assertNull(load(topic, path));
        assertNull(load(topic, path + "_missing"));
    }

    @Test
    public void modelsRoundTripThroughTheirTagFormats() throws Exception {
        Topic topic = new Topic();
        topic.setId(3);
        topic.setName("Physics");
        topic.setMute(true);
        topic.setAdditionalInfo("Year 1");
        Title title = new Title(topic);
        title.setId(4);
        title.setUid(99);
        title.setName("Optics");
        title.setFilePath("/f/1_2");
        title.setAdditionalInfo("Light");
        title.setMute(true);
        title.setOrder(2);
        SkuItem sku = new SkuItem("sku_premium");
        sku.setPurchasable(true);
        sku.setEditable(false);
        sku.setFreeCardCount(7);
        sku.setNumber(3);
        title.setSkuItem(sku);
        Alert alert = new Alert(title);
        alert.setName("Daily");
        alert.setStartTime(1000);
        alert.setAlertRepeat(2);
        alert.setUid(55);
        alert.setCurrentItemUid("7");
        alert.setFooter("Bye");
        title.getAlerts().add(alert);
        Card card = new Card(title);
        card.setName("Lenses");
        card.setMute(true);
        title.getChildren().add(card);
        title.getChildren().add(new Card(title));
        // Adding the title to the topic's children makes the topic's serialised form carry the
        // whole tree.
        topic.getChildren().add(title);

        Topic t = new Topic();
        // The topic's common form is fed into a fresh topic; every field, including the nested
        // title, sku, alert and cards, must come back equal.
        t.setCommonJson(topic.getCommonJson());
        assertEquals(3, t.getId());
        assertEquals("Physics", t.getName());
        assertTrue(t.isMute());
        assertEquals("Year 1", t.getAdditionalInfo());
        Title back = (Title) t.getChildren().get(0);
        assertEquals(title.getJson(), back.getJson());
        assertEquals(7, back.getSkuItem().getFreeCardCount());
        assertEquals("Daily", back.getAlerts().get(0).getName());
        assertEquals("Bye", back.getAlerts().get(0).getFooter());
        assertEquals(2, back.getChildren().size());
        assertEquals(card.getJson(), back.getChildren().get(0).getJson());
        assertTrue(((Card) back.getChildren().get(0)).isMute());
        // The second card was never named, yet after the round trip its name is expected to be
        // Knowledge Card 2.
        assertEquals("Knowledge Card 2", back.getChildren().get(1).getName());

        // The title row's extra keeps the sku, alerts, mute and order.
        Title extra = new Title(null);
        extra.setJson(title.getExtra());
        assertEquals(7, extra.getSkuItem().getFreeCardCount());
        assertFalse(extra.getSkuItem().isEditable());
        assertEquals(55, extra.getAlerts().get(0).getUid());
        assertTrue(extra.isMute());
        assertEquals(2, extra.getOrder());

        // A file of another kind is refused.
        assertThrows(Exception.class, () -> new Title(topic).setCommonJson(card.getCommonJson()));
        assertThrows(Exception.class, () -> new Card(title).setCommonJson(title.getCommonJson()));
        assertThrows(Exception.class, () -> new Topic().setCommonJson(title.getCommonJson()));

        // An export cut off by an interrupt (a newer save of the subtopic) throws, not hands on part of the tree.
        Thread.currentThread().interrupt();
        try {
            // With this thread's interrupt flag set, the write must stop with
            // InterruptedException.
            assertThrows(InterruptedException.class, () -> topic.getCommonJson(new StringWriter()));
        } finally {
            // Thread.interrupted() clears the flag so later code on this thread is not
            // interrupted; being in finally, it runs even when the assertion fails.
            Thread.interrupted();
        }
    }

    @Test
    public void importWithNothingToPickSaysWhy() {
        SubtopicSteps.reset();
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        // The toasts name the export folder from DeviceUtil, so the expected text is built from
        // the same path.
        String dir = DeviceUtil.getExportStorageDir().getAbsolutePath();
        shadowOf(titles).clickMenuItem(R.id.action_import_title);
        assertEquals("No subtopic files found in download folder " + dir, ShadowToast.getTextOfLatestToast());
        CardMainActivity cards = SubtopicSteps.openSubtopic(titles, 0);
        shadowOf(cards).clickMenuItem(R.id.action_import_card);
        assertEquals("No card files found in download folder " + dir, ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the import stops before listing any files and shows its own
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(cards).clickMenuItem(R.id.action_import_card);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External storage is unavailable; "));

        // Without the read permission each screen asks for it (100) and imports once it is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying READ_EXTERNAL_STORAGE makes each import ask for the permission instead of
        // listing files.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Adds a card, then opens the alerts screen (code 900) and the first card's contents,
        // giving three screens that each have an import item.
        shadowOf(cards).clickMenuItem(R.id.action_add_card);
        shadowOf(cards).clickMenuItem(R.id.action_alerts);
        Activity alerts = App.startForResult(cards, 900);
        Activity contents = ContentScreens.openCard(cards, 0);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        for (Activity screen : new Activity[]{cards, alerts, contents}) {
            shadowOf(screen).clickMenuItem(screen == cards ? R.id.action_import_card
                    : screen == alerts ? R.id.action_import_alert : R.id.action_import_card_content);
            assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
            // Clearing toasts makes sure the toast checked next comes from the granted result and
            // not from an earlier screen.
            ShadowToast.reset();
            screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, granted);
            // Once the permission is granted the import runs and, with nothing in the folder,
            // shows a message beginning with "No".
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No "));
        }
    }

    @Test
    public void aLockedSubtopicRefusesEditsAndExports() {
        SubtopicSteps.reset();
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Packs");
        SubtopicSteps.addSubtopic(titles, "Pack");
        // The sku turns off editing, export and delete; updateTitleExtra writes it into the
        // title's row data and updateUi redraws the list.
        SkuItem sku = new SkuItem(BaseActivity.SKU_PREMIUM);
        sku.setEditable(false);
        sku.setExportable(false);
        sku.setDeletable(false);
        Title pack = (Title) MainActivity.getTopics().get("1").getChildren().get(0);
        pack.setSkuItem(sku);
        TitleCursorAdapter.updateTitleExtra(pack);
        titles.updateUi();
        SubtopicSteps.waitRows(titles, 1);
        assertEquals(View.GONE, SubtopicSteps.titleButton(titles, 0, R.id.edit_item).getVisibility());
        assertEquals(View.GONE, SubtopicSteps.titleButton(titles, 0, R.id.export_item).getVisibility());
        // Delete is INVISIBLE rather than GONE, so it still takes its space in the row.
        assertEquals(View.INVISIBLE, SubtopicSteps.titleButton(titles, 0, R.id.delete_item).getVisibility());

        CardMainActivity cards = SubtopicSteps.openSubtopic(titles, 0);
        // Add, edit and export each answer with their own refusal toast, and the count stays at
        // the single card the subtopic started with.
        shadowOf(cards).clickMenuItem(R.id.action_add_card);
        assertEquals("Editing this subtopic is not allowed", ShadowToast.getTextOfLatestToast());
        SubtopicSteps.cardView(cards, 0, R.id.edit_item).performClick();
        assertEquals("Editing of this Card is not allowed", ShadowToast.getTextOfLatestToast());
        SubtopicSteps.cardView(cards, 0, R.id.export_item).performClick();
        assertEquals("Export of this Card is not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cards.getAdapter().getItemCount());
    }
}
