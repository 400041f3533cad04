/*
 * Drives the card contents screen through Robolectric as a user would, using the ContentScreens
 * helpers to make a fresh topic and subtopic, open a card and tap menu items and row buttons. Each
 * test starts from a new subtopic through newSubtopic or newCard. After each action the helpers
 * idle or wait, so background saving and UI updates finish before anything is asserted. Results
 * are checked twice: on the live adapter rows, and on the subtopic as read back from its file
 * through saved() or openSubtopic, so the screen and the stored file must agree.
 */
package com.welverix.knowledgetoolkit;

import static com.welverix.knowledgetoolkit.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.*;
import com.welverix.knowledgetoolkit.ui.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Card contents: open a card, add contents, and the row buttons. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    @Test
    public void openCardListsItsContents() {
        ContentScreens.newSubtopic();
        // A new card has no contents, also when the subtopic is opened again from its file.
        CardContentMainActivity contents = openCard(openSubtopic(), 0);
        assertEquals(0, contents.getAdapter().getItemCount());
        // One study and one check content are added here; the reopened screen below must show them
        // in this order.
        menu(contents, R.id.action_add_card_study_content);
        menu(contents, R.id.action_add_card_check_content);

        // Opening the subtopic again reloads the cards from the file, so the rows below show what
        // was saved, not the in-memory list.
        contents = openCard(openSubtopic(), 0);
        assertEquals("Card contents(Knowledge Card 1)", contents.getSupportActionBar().getSubtitle());
        RecyclerView list = contents.getRecyclerView();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1 - Knowledge Content", title(row(list, 0)));
        View question = row(list, 1);
        assertEquals("2 - Question", title(question));
        // The question row holds its own list: the question part at 0, the options at 1 and the
        // answer reference at 2; the options list's second entry is titled "B.".
        assertEquals("Question", title(nested(question, 0)));
        assertEquals("Answer Reference", title(nested(question, 2)));
        assertEquals("B.", title(nested(nested(question, 1), 1)));
    }

    @Test
    public void addStudyAndCheckContentUpToTheFreeLimit() {
        CardContentMainActivity contents = newCard();
        // Ten rounds of two adds make 20 contents. The 21st add is refused with the upgrade toast
        // and the count stays at 20.
        for (int i = 0; i < 10; i++) {
            menu(contents, R.id.action_add_card_study_content);
            menu(contents, R.id.action_add_card_check_content);
        }
        menu(contents, R.id.action_add_card_study_content);
        assertEquals("To add more Card contents, upgrade to premium; Menu->Upgrade to Premium", ShadowToast.getTextOfLatestToast());
        assertEquals(20, contents.getAdapter().getItemCount());

        // The file read back holds all 20 in the first card, alternating from a study content.
        List<InfoBase> saved = saved().getChildren().get(0).getChildren();
        assertEquals(20, saved.size());
        assertTrue(saved.get(0) instanceof KnowledgeContent && saved.get(1) instanceof Question);
    }

    @Test
    public void rowsHideMoveMuteShareExportImportDelete() throws Exception {
        CardContentMainActivity contents = newCard();
        menu(contents, R.id.action_add_card_study_content);
        menu(contents, R.id.action_add_card_study_content);
        RecyclerView list = contents.getRecyclerView();
        // Row 0 gets the text "alpha", which later shows up in the share text and in the imported
        // copy. Row 1 gets an image, whose file is checked when the row is deleted.
        DataContentMainActivity data = openContent(contents, row(list, 0));
        addText(data, "alpha");
        back(data, contents);
        data = openContent(contents, row(list, 1));
        attach(data, R.id.action_add_image, 1000, "photo.png");
        // The stored URL is relative to the subtopic file's folder, so the media path is that
        // parent folder plus the URL.
        File media = new File(new File(CardMainActivity.getTitleLocal().getFilePath()).getParent()
                + ((UrlContent) data.getCardContent().getChildren().get(0)).getUrl());
        assertTrue(media.isFile());
        back(data, contents);
        Card card = (Card) CardMainActivity.getTitleLocal().getChildren().get(0);
        CardContent a = (CardContent) card.getChildren().get(0);

        // Hidden, then moved down: it stays hidden in its new row, and the row it left shows the other content.
        row(list, 0).findViewById(R.id.card_hide_show_button).performClick();
        assertFalse(a.isShow());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.card_contents).getVisibility());
        // Settings is tapped before the move; App.idle after it lets the rows rebind before the
        // visibility checks.
        row(list, 0).findViewById(R.id.setting_item).performClick();
        row(list, 0).findViewById(R.id.card_move_down).performClick();
        App.idle();
        // The same object now sits at index 1, so the move reorders the card's own list instead of
        // copying its entries.
        assertSame(a, card.getChildren().get(1));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.card_contents).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.card_contents).getVisibility());
        row(list, 1).findViewById(R.id.card_move_up).performClick();
        App.idle();
        assertSame(a, card.getChildren().get(0));

        row(list, 0).findViewById(R.id.mute_item).performClick();
        assertTrue(a.isMute());

        row(list, 0).findViewById(R.id.share_item).performClick();
        // The started intent wraps the real ACTION_SEND in EXTRA_INTENT; its text is the row
        // title, then each text on its own line.
        Intent send = shadowOf(contents).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("1 - Knowledge Content\nalpha\n", send.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 0).findViewById(R.id.export_item).performClick();
        SubtopicSteps.waitToast("Exported");
        String exported = SubtopicSteps.exported("cclac");
        // The exported file name starts with the content's number and title, with spaces and
        // separators as underscores.
        assertTrue(exported.startsWith("Card_Content_1___Knowledge_Content_"));

        // App.Watched and App.Announced record the import's list changes and adapter notices: the
        // import must touch the list only on the UI thread and must announce a single insertion.
        App.Watched<InfoBase> rows = new App.Watched<>(contents.getAdapter().getmData());
        contents.getAdapter().setmData(rows);
        App.Announced announced = new App.Announced();
        contents.getAdapter().registerAdapterDataObserver(announced);
        menu(contents, R.id.action_import_card_content);
        SubtopicSteps.pick(contents, exported);
        // The import runs in the background. Waiting for a third child, then idling, lets the
        // UI-side update land.
        App.waitFor(() -> card.getChildren().size() == 3);
        App.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imported Card content : 1 - Knowledge Content from "));
        assertTrue(rows.changedOnUiThreadOnly());
        assertEquals("+1 -0", announced.toString()); // the new row alone, so the rows above stay
        assertEquals("alpha", text(nested(row(list, 2), 0), R.id.data_content_text));

        // The content with the image goes with its file; then the imported copy, from the row below.
        for (int i = 0; i < 2; i++) {
            // Each delete needs the confirmation that SubtopicSteps.ok accepts. After the first
            // delete, the imported copy moves up into row 1.
            row(list, 1).findViewById(R.id.delete_item).performClick();
            SubtopicSteps.ok();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deleted Card content: "));
        // The image file goes with its content.
        assertFalse(media.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertSame(a, card.getChildren().get(0));
        // The file read back also holds one content, so the deletes were saved.
        assertEquals(1, saved().getChildren().get(0).getChildren().size());
    }
}
