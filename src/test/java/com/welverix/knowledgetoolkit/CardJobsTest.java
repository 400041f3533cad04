/*
 * Drives a subtopic's card screen end to end through Robolectric, starting each test from cleared
 * state and a new topic built with the shared SubtopicSteps helpers. Each job goes through menu
 * items, row buttons and confirm dialogs. It is then checked three ways: by the toast text, by the
 * adapter rows, and by the subtopic reread from its data file after every save thread has ended.
 * The tests cover loading from disk after a restart, the twenty-card limit for adding and
 * importing, edit, delete with media cleanup, mute and row controls, and card export and import
 * between subtopics.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.task.StorageThread;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditCardActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Card jobs, run from the app's start: topic → subtopic row → cards screen → menu, row buttons, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * The toast for an add or import past the free limit; both the add and the import tests
     * compare against this exact text.
     */
    private static final String LIMIT = "To add more cards, upgrade to premium; Menu->Upgrade to Premium";

    @Before
    public void setUp() {
        // Clears cached state before each test so one test's topics and cards do not leak into the
        // next.
        SubtopicSteps.reset();
    }

    /**
     * A new subtopic already holds one card, so the counts below start at one: 1 plus 19 added
     * gives 20.
     */
    private static CardMainActivity openNewSubtopic() {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        return SubtopicSteps.openSubtopic(titles, 0);
    }

    private static String rowName(CardMainActivity cards, int i) {
        return ((TextView) SubtopicSteps.cardView(cards, i, R.id.card_title)).getText().toString();
    }

    /** The subtopic as its data file holds it once every save has ended. */
    private static Title onDisk() {
        // Saves run on the threads listed by CardMainActivity.getThreads(), so reading before that
        // list empties could return the file as it was before the last change. The title is then
        // loaded fresh through loadInfoBase rather than taken from the screen's cached copy, so
        // checks see what was written.
        App.waitFor(() -> CardMainActivity.getThreads().isEmpty());
        Title shown = CardMainActivity.getTitleLocal();
        return (Title) CardMainActivity.loadInfoBase(shown.getFilePath(), shown.getParent(), CardMainActivity.TITLE_TYPE);
    }

    private static void addCards(CardMainActivity cards, int n) {
        // Each click goes through the activity's menu handler as a tap would; settle runs once
        // after the loop so rows and saves catch up.
        for (int i = 0; i < n; i++) {
            shadowOf(cards).clickMenuItem(R.id.action_add_card);
        }
        SubtopicSteps.settle(cards);
    }

    @Test
    public void openSubtopicLoadsItsCardsFromTheDataFile() throws Exception {
        CardMainActivity cards = openNewSubtopic();
        assertEquals("Cards(Optics)", cards.getSupportActionBar().getSubtitle());
        addCards(cards, 1);

        SubtopicSteps.reset(); // the app started again: nothing cached
        TitleMainActivity titles = SubtopicSteps.openTopic(App.launch(), 0);
        // The load waits behind a held background task, so the list is watched from its start.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        titles.getLvItems().performItemClick(titles.getLvItems().getChildAt(0), 0, titles.getLvItems().getItemIdAtPosition(0));
        cards = App.startForResult(titles, 600);
        App.Watched<InfoBase> rows = new App.Watched<>(cards.getAdapter().getmData());
        cards.getAdapter().setmData(rows);
        // Releasing the latch lets the queued load run; if it were never counted down, the serial
        // executor would stay blocked and no rows would arrive.
        hold.countDown();
        SubtopicSteps.settle(cards);
        // The Watched wrapper records the thread of every change, and the load must hand its rows
        // to the list on the UI thread only.
        assertTrue(rows.changedOnUiThreadOnly());
        // Two rows: the card a new subtopic starts with plus the one added before the restart.
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals("Knowledge Card 2", rowName(cards, 1));

        // Written through a temp file: the data file ends with its mark, the older one is backup 1.
        String path = CardMainActivity.getTitleLocal().getFilePath();
        // The raw bytes are read so the save format itself is checked, not a parse of it.
        String text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        assertTrue(text.endsWith(StorageThread.EOLACFILE) && text.contains("Knowledge Card 2"));
        assertTrue(new File(path + StorageThread.LACBACKUPFILE + 1).isFile());
        // Every other entry in the folder must be a numbered backup, so a temp file left behind by
        // the write fails here.
        for (String name : new File(path).getParentFile().list()) {
            assertTrue(name, name.equals(new File(path).getName()) || name.contains(StorageThread.LACBACKUPFILE));
        }
    }

    @Test
    public void addCardIsSavedUpToTwentyWithoutPremium() {
        CardMainActivity cards = openNewSubtopic();
        addCards(cards, 19);
        // The twentieth card sits at index 19 in the file and carries the default name with its
        // number.
        assertEquals(20, cards.getAdapter().getItemCount());
        assertEquals("Knowledge Card 20", ((Card) onDisk().getChildren().get(19)).getName());

        // The twenty-first add is refused: the limit toast appears and neither the rows nor the
        // file grow.
        shadowOf(cards).clickMenuItem(R.id.action_add_card);
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertEquals(20, cards.getAdapter().getItemCount());
        assertEquals(20, onDisk().getChildren().size());
    }

    @Test
    public void editCardRenamesIt() {
        CardMainActivity cards = openNewSubtopic();
        SubtopicSteps.cardView(cards, 0, R.id.edit_item).performClick();
        // The edit button starts EditCardActivity for result with code 600, and returnResult hands
        // its answer back to the card screen.
        EditCardActivity edit = App.startForResult(cards, 600);
        ((EditText) edit.findViewById(R.id.card_name)).setText("Lenses");
        edit.findViewById(R.id.edit_card_ok).performClick();
        App.returnResult(edit, cards, 600);

        // The new name must reach the toast, the visible row and the saved file.
        assertEquals("Updated Card Lenses", ShadowToast.getTextOfLatestToast());
        assertEquals("Lenses", rowName(cards, 0));
        assertEquals("Lenses", onDisk().getChildren().get(0).getName());
    }

    @Test
    public void deleteCardRemovesItAndItsMediaAndTheRowsBelowActOnTheirOwnCards() throws Exception {
        CardMainActivity cards = openNewSubtopic();
        // After this there are three cards, Knowledge Card 1 to 3; the image goes on the first one
        // so its deletion can be checked to remove the file too.
        addCards(cards, 2);
        File media = SubtopicSteps.addImage((Card) CardMainActivity.getTitleLocal().getChildren().get(0));
        // The delete button is among the row's controls, which the setting button shows first; ok
        // confirms the dialog.
        SubtopicSteps.cardView(cards, 0, R.id.setting_item).performClick();
        SubtopicSteps.cardView(cards, 0, R.id.delete_item).performClick();
        SubtopicSteps.ok();
        SubtopicSteps.settle(cards);

        assertEquals("Deleted card: Knowledge Card 1", ShadowToast.getTextOfLatestToast());
        assertFalse(media.exists());
        assertEquals(2, cards.getAdapter().getItemCount());
        // Three cards minus the first leaves two, with Knowledge Card 2 now first in the file.
        assertEquals("Knowledge Card 2", onDisk().getChildren().get(0).getName());

        // The row now first edits its own card, not the one below it.
        SubtopicSteps.cardView(cards, 0, R.id.edit_item).performClick();
        // The editor opened from row 0 must show Knowledge Card 2; a row still bound to its old
        // card would open the wrong one.
        EditCardActivity edit = App.startForResult(cards, 600);
        assertEquals("Knowledge Card 2", ((EditText) edit.findViewById(R.id.card_name)).getText().toString());
    }

    @Test
    public void muteCardAndShowHideItsControls() {
        CardMainActivity cards = openNewSubtopic();
        View controls = SubtopicSteps.cardView(cards, 0, R.id.control_item);
        // The controls start hidden, and the setting button toggles them between GONE and VISIBLE.
        assertEquals(View.GONE, controls.getVisibility());
        SubtopicSteps.cardView(cards, 0, R.id.setting_item).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        SubtopicSteps.cardView(cards, 0, R.id.setting_item).performClick();
        assertEquals(View.GONE, controls.getVisibility());

        // Each mute tap flips the flag and saves it, so the file reads true after the first tap
        // and false after the second.
        SubtopicSteps.cardView(cards, 0, R.id.mute_item).performClick();
        assertTrue(((Card) onDisk().getChildren().get(0)).isMute());
        SubtopicSteps.cardView(cards, 0, R.id.mute_item).performClick();
        assertFalse(((Card) onDisk().getChildren().get(0)).isMute());
    }

    @Test
    public void cardImportedIntoItsOwnSubtopicGetsItsOwnMediaFile() throws Exception {
        CardMainActivity cards = openNewSubtopic();
        // The export writes a .clac file to the download folder; importing it back into the same
        // subtopic adds a second card.
        File original = SubtopicSteps.addImage((Card) CardMainActivity.getTitleLocal().getChildren().get(0));
        SubtopicSteps.cardView(cards, 0, R.id.export_item).performClick();
        SubtopicSteps.waitToast("Exported card to ");
        shadowOf(cards).clickMenuItem(R.id.action_import_card);
        SubtopicSteps.pick(cards, SubtopicSteps.exported("clac"));
        SubtopicSteps.waitToast("Imported card : ");
        SubtopicSteps.settle(cards);
        File copy = SubtopicSteps.imageOf((Card) onDisk().getChildren().get(1));
        // Even within one subtopic, the imported card must point at a different media file, so the
        // two cards never share one file.
        assertNotEquals(original, copy);

        SubtopicSteps.cardView(cards, 1, R.id.setting_item).performClick();
        SubtopicSteps.cardView(cards, 1, R.id.delete_item).performClick();
        SubtopicSteps.ok();
        SubtopicSteps.settle(cards);
        // Deleting the copy removes only its own file; the original card and its image stay on
        // disk.
        assertFalse(copy.exists());
        assertTrue(original.isFile());
        assertEquals(original, SubtopicSteps.imageOf((Card) onDisk().getChildren().get(0)));
    }

    @Test
    public void exportedCardImportsIntoAnotherSubtopicUpToTheLimit() throws Exception {
        TitleMainActivity titles = SubtopicSteps.openNewTopic("Physics");
        SubtopicSteps.addSubtopic(titles, "Optics");
        SubtopicSteps.addSubtopic(titles, "Acoustics");
        CardMainActivity optics = SubtopicSteps.openSubtopic(titles, 0);
        SubtopicSteps.addImage((Card) CardMainActivity.getTitleLocal().getChildren().get(0));
        SubtopicSteps.cardView(optics, 0, R.id.export_item).performClick();
        SubtopicSteps.waitToast("Exported card to ");
        String file = SubtopicSteps.exported("clac");
        // The export name begins with "Card_" followed by the card name with its spaces turned to
        // underscores.
        assertTrue(file.startsWith("Card_Knowledge_Card_1_"));
        // Returns to the topic's screen so the second subtopic can be opened from its list.
        SubtopicSteps.up(optics, titles);

        CardMainActivity acoustics = SubtopicSteps.openSubtopic(titles, 1);
        App.Watched<InfoBase> rows = new App.Watched<>(acoustics.getAdapter().getmData());
        acoustics.getAdapter().setmData(rows);
        App.Announced announced = new App.Announced();
        acoustics.getAdapter().registerAdapterDataObserver(announced);
        shadowOf(acoustics).clickMenuItem(R.id.action_import_card);
        SubtopicSteps.pick(acoustics, file);
        SubtopicSteps.waitToast("Imported card : Knowledge Card 1 from ");
        SubtopicSteps.settle(acoustics);
        assertEquals(2, acoustics.getAdapter().getItemCount());
        // Like the load, the import must change the list only on the UI thread.
        assertTrue(rows.changedOnUiThreadOnly());
        assertEquals("+1 -0", announced.toString()); // the new row alone, so the row above stays
        Card imported = (Card) onDisk().getChildren().get(1);
        assertTrue(SubtopicSteps.imageOf(imported).isFile());
        // The copied image lands in a folder named after the destination subtopic's uid, apart
        // from the source subtopic's file.
        assertTrue(SubtopicSteps.imageOf(imported).getPath().contains("/" + CardMainActivity.getTitleLocal().getUid() + "/"));

        // Two cards plus 18 added reach 20, so the next import is refused with the same toast as
        // an add.
        addCards(acoustics, 18);
        shadowOf(acoustics).clickMenuItem(R.id.action_import_card);
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
    }
}
