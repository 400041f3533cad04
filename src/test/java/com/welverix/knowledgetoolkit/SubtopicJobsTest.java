/*
 * Exercises the subtopics screen end to end through `SubtopicSteps`, starting from the topics
 * screen. It covers listing after a restart, adding with a blank-name check, renaming, deleting,
 * muting, export then import into another topic, and the buy button. Each test begins with
 * `SubtopicSteps.reset` and builds its data by the same menu and button taps a user makes. It then
 * checks the rows on screen, the title table, the cached tree of the first topic and the files on
 * disk. The screen's background reload is awaited with `waitRows` or `settle` before each check.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.SkuItem;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.AddTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Subtopic jobs, run from the app's start: topic row → subtopics screen → menu, row buttons, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SubtopicJobsTest {

    @Before
    public void setUp() {
        // Clears the static topic cache and purchase flag, and mounts and grants storage, so
        // subtopic data files can be written.
        SubtopicSteps.reset();
    }

    /**
     * `i` is a child index among the rows laid out, not an adapter position; the two differ once
     * the list is scrolled.
     */
    private static String rowName(TitleMainActivity titles, int i) {
        return ((TextView) SubtopicSteps.titleButton(titles, i, R.id.title_list_name)).getText().toString();
    }

    /**
     * Always reads topic "1", the first topic added in the test, so in the export test it is
     * Physics, not Science.
     */
    private static Title cached(int i) {
        return (Title) MainActivity.getTopics().get("1").getChildren().get(i);
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing, and closes
     * the cursor either way.
     */
    private static String query(String sql) {
        Cursor c = MainActivity.getDb().rawQuery(sql, null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    @Test
    public void openTopicListsItsSubtopics() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        SubtopicSteps.addSubtopic(titles, "Acoustics");

        // After the reset the cache is empty, so the new launch must rebuild both rows from the
        // database in the order they were added.
        SubtopicSteps.reset(); // the app started again: nothing cached
        TitleMainActivity again = SubtopicSteps.openTopic(App.launch(), 0);
        SubtopicSteps.waitRows(again, 2);
        assertEquals("Subtopics(Physics)", again.getSupportActionBar().getSubtitle());
        assertEquals("Optics", rowName(again, 0));
        assertEquals("Acoustics", rowName(again, 1));
    }

    @Test
    public void addSubtopicWritesItsRowAndDataFile() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        // A name of only a space is rejected: the add screen stays open, `addSubtopic` hands back
        // no result, and the name field shows the error.
        AddTitleActivity blank = SubtopicSteps.addSubtopic(titles, " ");
        assertFalse(blank.isFinishing());
        assertEquals("Enter Subtopic Name", ((EditText) blank.findViewById(R.id.title_name)).getError());

        SubtopicSteps.addSubtopic(titles, "Optics");
        assertEquals("Optics", rowName(titles, 0));
        assertEquals("Optics", query("SELECT name FROM title"));
        // `file_name` holds a full path to the subtopic's data file, which must exist right after
        // the add.
        assertTrue(new File(query("SELECT file_name FROM title")).isFile());
    }

    @Test
    public void editSubtopicRenamesItAndKeepsItsUid() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optcs");
        // The uid and folder are taken before the rename so both can be compared after it.
        long uid = cached(0).getUid();
        File folder = new File(cached(0).getFilePath()).getParentFile();
        SubtopicSteps.titleButton(titles, 0, R.id.edit_item).performClick();
        // Request code 400 serves the edit screen as well as the add screens.
        EditTitleActivity edit = App.startForResult(titles, 400);
        ((EditText) edit.findViewById(R.id.title_name)).setText("Optics");
        ((EditText) edit.findViewById(R.id.title_additional_info)).setText("Light");
        edit.findViewById(R.id.add_title_ok).performClick();
        App.returnResult(edit, titles, 400);
        SubtopicSteps.waitRows(titles, 1);

        assertEquals("Optics", rowName(titles, 0));
        assertEquals("Light", query("SELECT additional_info FROM title WHERE name = 'Optics'"));
        assertEquals(uid, cached(0).getUid());

        // Each delete here taps the settings button before the delete button and confirms in the
        // dialog.
        SubtopicSteps.titleButton(titles, 0, R.id.setting_item).performClick();
        SubtopicSteps.titleButton(titles, 0, R.id.delete_item).performClick();
        SubtopicSteps.ok();
        SubtopicSteps.waitRows(titles, 0);
        // The folder recorded before the rename is gone once the renamed subtopic is deleted.
        assertFalse(folder.exists());
    }

    @Test
    public void afterADeleteInAScrolledListEachRowOpensItsOwnSubtopic() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Lakes");
        // `%02d` pads the number, so the rows read "Lake 01" to "Lake 14".
        for (int i = 1; i <= 14; i++) {
            SubtopicSteps.addSubtopic(titles, String.format("Lake %02d", i));
        }
        ListView list = titles.getLvItems();
        // Scrolling to position 13 puts the last subtopic in the last child row, which is then
        // deleted while the list is scrolled.
        list.setSelection(13);
        SubtopicSteps.waitRows(titles, 14);
        int last = list.getChildCount() - 1;
        assertEquals("Lake 14", rowName(titles, last));
        SubtopicSteps.titleButton(titles, last, R.id.setting_item).performClick();
        SubtopicSteps.titleButton(titles, last, R.id.delete_item).performClick();
        SubtopicSteps.ok();
        SubtopicSteps.waitRows(titles, 13);

        for (int i = 0; i < list.getChildCount(); i++) {
            String name = rowName(titles, i);
            // A visible row's adapter position is the first visible position plus its child index;
            // the tap passes that position and its id, and the cards subtitle must match the name
            // shown in that very row.
            int position = list.getFirstVisiblePosition() + i;
            list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
            // Request code 600 is the cards screen's, the same one `openSubtopic` uses.
            CardMainActivity cards = App.startForResult(titles, 600);
            SubtopicSteps.settle(cards);
            assertEquals("Cards(" + name + ")", cards.getSupportActionBar().getSubtitle());
        }
    }

    @Test
    public void deleteSubtopicRemovesItsRowAndFolder() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        SubtopicSteps.addSubtopic(titles, "Acoustics");
        File folder = new File(cached(0).getFilePath()).getParentFile();
        assertTrue(folder.isDirectory());

        SubtopicSteps.titleButton(titles, 0, R.id.setting_item).performClick();
        SubtopicSteps.titleButton(titles, 0, R.id.delete_item).performClick();
        SubtopicSteps.ok();
        SubtopicSteps.waitRows(titles, 1);

        // The toast names the deleted subtopic, so the delete hit row 0 and not the other one.
        assertEquals("Deleted sub topic : Optics", ShadowToast.getTextOfLatestToast());
        assertEquals("Acoustics", rowName(titles, 0));
        // `count(*)` is read through `getString`, so it compares as the text "1".
        assertEquals("1", query("SELECT count(*) FROM title"));
        assertFalse(folder.exists());
    }

    @Test
    public void muteSubtopicFlipsItsStoredFlag() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        SubtopicSteps.titleButton(titles, 0, R.id.mute_item).performClick();
        SubtopicSteps.waitRows(titles, 1);
        // `loadTitleExtra` reads the flag as stored, not from the row's icon, and the second tap
        // below must turn it back off.
        assertTrue(TitleCursorAdapter.loadTitleExtra(cached(0)).isMute());

        SubtopicSteps.titleButton(titles, 0, R.id.mute_item).performClick();
        SubtopicSteps.waitRows(titles, 1);
        assertFalse(TitleCursorAdapter.loadTitleExtra(cached(0)).isMute());
    }

    @Test
    public void exportedSubtopicImportsIntoAnotherTopicWithItsCardsAndMedia() throws Exception {
        MainActivity main = App.launch();
        // Physics is topic row 0 and Science row 1; the subtopic is exported from the first and
        // imported into the second.
        SubtopicSteps.addTopic(main, "Physics");
        SubtopicSteps.addTopic(main, "Science");
        TitleMainActivity titles = SubtopicSteps.openTopic(main, 0);
        SubtopicSteps.addSubtopic(titles, "Optics");
        CardMainActivity cards = SubtopicSteps.openSubtopic(titles, 0);
        // The image and its media file must travel with the export for the final file check to
        // pass.
        SubtopicSteps.addImage((Card) CardMainActivity.getTitleLocal().getChildren().get(0));
        SubtopicSteps.up(cards, titles);
        SubtopicSteps.titleButton(titles, 0, R.id.export_item).performClick();
        SubtopicSteps.waitToast("Exported subtopic to ");
        // Exactly one file ending in ".slac" must exist in the export folder, and its name starts
        // with the subtopic's name.
        String file = SubtopicSteps.exported("slac");
        assertTrue(file.startsWith("Subtopic_Optics_"));

        TitleMainActivity science = SubtopicSteps.openTopic(main, 1);
        shadowOf(science).clickMenuItem(R.id.action_import_title);
        // Backing out of the picker must import nothing, which the zero rows confirm before the
        // real pick.
        SubtopicSteps.pick(science, null); // Back from the picker imports nothing
        SubtopicSteps.waitRows(science, 0);
        shadowOf(science).clickMenuItem(R.id.action_import_title);
        SubtopicSteps.pick(science, file);
        SubtopicSteps.waitToast("Imported Subtopic : Optics from ");
        SubtopicSteps.waitRows(science, 1);

        CardMainActivity copy = SubtopicSteps.openSubtopic(science, 0);
        Title imported = CardMainActivity.getTitleLocal();
        assertEquals("Cards(Optics)", copy.getSupportActionBar().getSubtitle());
        // The copy gets a uid of its own, different from the Optics still cached under Physics.
        assertNotEquals(cached(0).getUid(), imported.getUid());
        assertEquals(1, imported.getChildren().size());
        // The imported card's image resolves to a file inside the new subtopic's folder.
        assertTrue(SubtopicSteps.imageOf((Card) imported.getChildren().get(0)).isFile());
    }

    @Test
    public void buyButtonOfAPurchasableSubtopicEndsUnpaid() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Packs");
        SubtopicSteps.addSubtopic(titles, "Premium pack");
        // The subtopic is made purchasable with the premium SKU and that extra is stored before
        // `updateUi`, so the reloaded row shows its buy button.
        SkuItem sku = new SkuItem(BaseActivity.SKU_PREMIUM);
        sku.setPurchasable(true);
        cached(0).setSkuItem(sku);
        TitleCursorAdapter.updateTitleExtra(cached(0));
        titles.updateUi();
        SubtopicSteps.waitRows(titles, 1);
        View buy = SubtopicSteps.titleButton(titles, 0, R.id.buy_item);
        assertEquals(View.VISIBLE, buy.getVisibility());

        // After the tap the purchase flag is still false, the buy button stays and the upgrade
        // menu item stays visible.
        buy.performClick();
        SubtopicSteps.waitRows(titles, 1);
        assertFalse(BaseActivity.getPremiumSku().isPurchased());
        assertEquals(View.VISIBLE, SubtopicSteps.titleButton(titles, 0, R.id.buy_item).getVisibility());
        assertTrue(shadowOf(titles).getOptionsMenu().findItem(R.id.action_upgrade_to_premium).isVisible());
    }
}
