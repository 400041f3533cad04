/*
 * Exercises the data contents inside a card content through the ContentScreens helpers. It covers
 * the rich text editor with its span toolbar, attached media files, export and import of one data
 * content, and the parts of a check content. Edits go through the editor's buttons and dialogs.
 * Results are checked both on the live screen and after reopening the subtopic from its file, with
 * spans listed by ContentScreens.spans as name@start-end strings. The list checks also confirm
 * that rows change only on the UI thread and that each row view is bound to its own content.
 */
package com.welverix.knowledgetoolkit;

import static com.welverix.knowledgetoolkit.ContentScreens.*;
import static com.welverix.knowledgetoolkit.SubtopicSteps.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.*;
import com.welverix.knowledgetoolkit.ui.activity.*;
import com.welverix.knowledgetoolkit.ui.adapter.DataContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.ui.holder.DataContentViewHolder;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Data contents of a card content: rich text, media files, import, and a question's parts. */
@RunWith(RobolectricTestRunner.class)
public class ContentDataJobsTest {

    /** Selects from..to in the editor and taps a toolbar button. */
    static void press(DataContentMainActivity data, int from, int to, int button) {
        ((EditText) data.findViewById(R.id.text_editor_input)).setSelection(from, to);
        // App.idle runs pending main-looper work, so the change and any dialog it opens are
        // finished before the next step.
        data.findViewById(button).performClick();
        App.idle();
    }

    static View dialog(int id) {
        // Looks the view up in the most recently shown dialog, which is the one the last toolbar
        // button opened.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void richTextSavedWithItsSpansAndShownAfterReload() {
        CardContentMainActivity contents = newCard();
        menu(contents, R.id.action_add_card_study_content);
        DataContentMainActivity data = openContent(contents, row(contents.getRecyclerView(), 0));
        menu(data, R.id.action_add_text);
        ((EditText) data.findViewById(R.id.text_editor_input)).setText("link bold italic under\nitem\ncentre\nright\nsize red back");
        int[] toggles = {R.id.text_control_text_bold, R.id.text_control_text_italic, R.id.text_control_text_underline};
        // Offsets in this text: "link" 0-4, "bold" 5-9, "italic" 10-16, "under" 17-22, newline 22,
        // "item" 23-27, "centre" 28-34, "right" 35-40, "size" 41-45, "red" 46-49, "back" 50-54; so
        // these pairs pick "bold", "italic" and "under".
        int[] from = {5, 10, 17};
        int[] to = {9, 16, 22};
        for (int i = 0; i < 3; i++) {
            press(data, from[i], to[i], toggles[i]);
            press(data, 0, 0, toggles[i]); // off again, for the text typed later
        }
        // The link replaces its words; the formats already in the text stay.
        press(data, 0, 4, R.id.text_control_text_link);
        ((EditText) dialog(R.id.link_url)).setText("http://example.com");
        ok();
        // Paragraph presses sit at a point: 22 ends the first line, 23 starts "item", 34 ends
        // "centre" and 40 ends "right"; two right indents then one left leave the item line at
        // margin20.
        press(data, 22, 22, R.id.text_control_align_left);
        press(data, 23, 23, R.id.text_control_align_unordered);
        press(data, 23, 23, R.id.text_control_indentation_right);
        press(data, 23, 23, R.id.text_control_indentation_right);
        press(data, 23, 23, R.id.text_control_indentation_left);
        press(data, 34, 34, R.id.text_control_align_center);
        press(data, 40, 40, R.id.text_control_align_right);
        // Size, colour and background go on "size" 41-45, "red" 46-49 and "back" 50-54; the
        // spinner index and dialog view ids pick the values in the trailing comments.
        press(data, 41, 45, R.id.text_control_text_size);
        ((Spinner) dialog(R.id.text_size)).setSelection(15); // 20
        ok();
        press(data, 46, 49, R.id.text_control_text_color);
        dialog(19).performClick(); // #FF0000
        ok();
        press(data, 50, 54, R.id.text_control_text_background);
        dialog(11).performClick(); // #FFFF00
        ok();
        data.findViewById(R.id.text_editor_save).performClick();
        App.idle();
        // back returns to the contents screen, which reports the update in a toast.
        back(data, contents);
        assertEquals("Updated Card content 1 - Knowledge Content", ShadowToast.getTextOfLatestToast());

        // Opened again from the subtopic's file, the text shows every format where it was put.
        contents = openCard(openSubtopic(), 0);
        Spanned shown = (Spanned) ((TextView) nested(row(contents.getRecyclerView(), 0), 0)
                .findViewById(R.id.data_content_text)).getText();
        assertEquals("link bold italic under\nitem\ncentre\nright\nsize red back", shown.toString());
        // Each entry must cover exactly the text it was applied to; for example style1@5-9 is the
        // bold on "bold" and underline@17-22 is the underline on "under".
        assertEquals(Arrays.asList("ALIGN_CENTER@27-34", "ALIGN_NORMAL@0-22", "ALIGN_OPPOSITE@34-40",
                "bgffffff00@50-54", "bullet@23-23", "fgffff0000@46-49", "http://example.com@0-4", "margin20@22-23",
                "size95@41-45", "style1@5-9", "style2@10-16", "underline@17-22"), ContentScreens.spans(shown));
    }

    /** Formats stay on their own text: two centred paragraphs, an indent made twice, a deletion after bold text, a color dialog. */
    @Test
    public void richTextFormatsKeepToTheirOwnText() {
        CardContentMainActivity contents = newCard();
        menu(contents, R.id.action_add_card_study_content);
        DataContentMainActivity data = openContent(contents, row(contents.getRecyclerView(), 0));
        menu(data, R.id.action_add_text);
        EditText input = data.findViewById(R.id.text_editor_input);
        // Offsets: "one" 0-3, newline 3, "two" 4-7, newline 7, "three" 8-13.
        input.setText("one\ntwo\nthree");
        press(data, 3, 3, R.id.text_control_align_center);
        press(data, 7, 7, R.id.text_control_align_center);
        press(data, 8, 8, R.id.text_control_indentation_right);
        press(data, 8, 8, R.id.text_control_indentation_right);
        press(data, 13, 13, R.id.text_control_text_bold);
        input.getText().insert(13, "!!"); // typed in bold on the centred line, then the last one deleted
        // After "!!" is inserted at 13 and 14-15 is deleted, the text is "one\ntwo\nthree!", 14
        // characters, so the bold may cover only the remaining "!" at 13-14.
        input.getText().delete(14, 15);
        press(data, 0, 3, R.id.text_control_text_background);
        dialog(11).performClick(); // #FFFF00
        ok();
        press(data, 4, 7, R.id.text_control_text_color);
        // Confirming the colour dialog unchanged still applies black, which shows as fgff000000 on
        // "two".
        ok(); // as shown: black
        // The background covers "one" at 0-3, the double indent on line three gives margin40, and
        // the bold stays on the single "!" at 13-14.
        assertEquals(Arrays.asList("ALIGN_CENTER@0-3", "ALIGN_CENTER@3-7", "ALIGN_CENTER@7-14", "bgffffff00@0-3",
                "fgff000000@4-7", "margin40@7-8", "style1@13-14"), ContentScreens.spans(input.getText()));
    }

    /** Once the list's animations end: one row view per data content, with its class's layout and its own content. */
    static void assertOneRowEach(RecyclerView list) {
        // Two seconds of looper time let item animations end; before that, a removed row's view
        // can still be a child and the counts would differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each view's holder must hold the very content at its adapter position, so a stale
            // binding after an insert or delete fails here.
            DataContentViewHolder row = (DataContentViewHolder) list.getChildViewHolder(list.getChildAt(i));
            DataContent content = ((DataContentRecyclerViewAdapter) list.getAdapter()).getItem(row.getAdapterPosition());
            assertSame(content, row.getDataContent());
            // Text rows carry the text view and image rows the image view, and neither layout
            // holds the other's.
            assertEquals(content instanceof Text, row.itemView.findViewById(R.id.data_content_text) != null);
            assertEquals(content instanceof Image, row.itemView.findViewById(R.id.data_content_image) != null);
        }
    }

    /**
     * The tall screen lets every row be laid out at once, which assertOneRowEach needs because it
     * compares the child count with the item count.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void attachMediaDeleteAndImportDataContent() throws Exception {
        CardContentMainActivity contents = newCard();
        menu(contents, R.id.action_add_card_study_content);
        DataContentMainActivity data = openContent(contents, row(contents.getRecyclerView(), 0));
        // Wrapping the data list records which thread changes it; the first attach is checked for
        // UI-thread-only changes.
        App.Watched<InfoBase> rows = new App.Watched<>(data.getAdapter().getmData());
        data.getAdapter().setmData(rows);
        // Four media kinds are attached in order, becoming rows 0 to 3.
        attach(data, R.id.action_add_image, 1000, "photo.png");
        assertTrue(rows.changedOnUiThreadOnly());
        attach(data, R.id.action_add_video, 1100, "clip.mp4");
        attach(data, R.id.action_add_audio, 1200, "song.mp3");
        attach(data, R.id.action_add_other, 1300, "notes.pdf");
        RecyclerView list = data.getRecyclerView();
        // The text becomes row 4; tapping it opens the editor on it, and saving replaces "first"
        // with "edited".
        addText(data, "first");
        row(list, 4).findViewById(R.id.data_content_text).performClick();
        ((EditText) data.findViewById(R.id.text_editor_input)).setText("edited");
        data.findViewById(R.id.text_editor_save).performClick();
        assertOneRowEach(list);

        // Each media URL is appended to the subtopic file's folder to give the attached file's
        // path.
        String dir = new File(CardMainActivity.getTitleLocal().getFilePath()).getParent();
        List<InfoBase> attached = data.getCardContent().getChildren();
        Class<?>[] kinds = {Image.class, Video.class, Audio.class, Others.class};
        for (int i = 0; i < 4; i++) {
            UrlContent media = (UrlContent) attached.get(i);
            assertSame(kinds[i], media.getClass());
            assertTrue(new File(dir + media.getUrl()).isFile());
            View row = row(list, i);
            assertEquals(media.getName(), text(row, R.id.data_content_name));
            assertEquals("", text(row, R.id.data_content_caption));
            assertEquals("1.5 kB", text(row, R.id.data_content_size));
        }
        assertEquals(3000, ((Video) attached.get(1)).getDuration());

        File video = new File(dir + ((UrlContent) attached.get(1)).getUrl());
        // Deleting row 1 removes the video's file and leaves four rows: image, audio, other and
        // the text.
        row(list, 1).findViewById(R.id.delete_item).performClick();
        ok();
        assertEquals("Deleted Data content", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertEquals(4, list.getAdapter().getItemCount());
        assertOneRowEach(list);

        // A data content file (.dclac) in the download folder, as the app's export writes one.
        Text note = new Text(data.getCardContent());
        note.setTextContent(new SpannableString("imported note"));
        // waitToast holds the test until the export's toast appears, so the file is complete
        // before the import picks it.
        FileUtil.exportObject(data, note, new File(DeviceUtil.getExportStorageDir(), "note.dclac"), "Data content");
        SubtopicSteps.waitToast("Exported");
        // A fresh Watched list and observer start counting here, so only the import's changes are
        // recorded.
        rows = new App.Watched<>(data.getAdapter().getmData());
        data.getAdapter().setmData(rows);
        App.Announced announced = new App.Announced();
        data.getAdapter().registerAdapterDataObserver(announced);
        menu(data, R.id.action_import_data_content);
        SubtopicSteps.pick(data, "note.dclac");
        // The import finishes asynchronously, so the test waits for a fifth row before checking
        // the toast and text.
        App.waitFor(() -> list.getAdapter().getItemCount() == 5);
        App.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imported Data content : "));
        assertEquals("imported note", text(row(list, 4), R.id.data_content_text));
        assertTrue(rows.changedOnUiThreadOnly());
        assertEquals("+1 -0", announced.toString()); // the new row alone, so the rows above stay
        // In the saved file, the first card's first content holds the same five data contents.
        assertEquals(5, saved().getChildren().get(0).getChildren().get(0).getChildren().size());
        assertOneRowEach(list);
    }

    @Test
    public void questionOptionsAddMarkCorrectAndEditEachPart() throws Exception {
        CardContentMainActivity contents = newCard();
        // Two check contents become rows 0 and 1 of the list.
        menu(contents, R.id.action_add_card_check_content);
        menu(contents, R.id.action_add_card_check_content);
        RecyclerView list = contents.getRecyclerView();
        // The first check content's parts are, as the steps below open them: 0 the question, 1 the
        // options and 2 the answer reference.
        List<InfoBase> parts = ((InfoBase) CardMainActivity.getTitleLocal().getChildren().get(0).getChildren().get(0)).getChildren();
        List<InfoBase> options = parts.get(1).getChildren();

        // The Options row's own "Add option" button comes last, after the option rows nested in it.
        ViewGroup optionsRow = (ViewGroup) nested(row(list, 0), 1);
        ((ViewGroup) optionsRow.getChildAt(optionsRow.getChildCount() - 1)).getChildAt(0).performClick();
        App.idle();
        // The new option is the third one, labelled "C." in the third nested row.
        assertEquals(3, options.size());
        assertEquals("C.", title(nested(nested(row(list, 0), 1), 2)));

        // Back up from the second question, the first question's row opens its own question text.
        row(list, 1);
        // assertSame proves the screen edits the very part object in the tree, not a copy.
        DataContentMainActivity data = openContent(contents, row(list, 0));
        assertSame(parts.get(0), data.getCardContent());
        addText(data, "What is 2+2?");
        back(data, contents);
        // The answer reference opens its own text; a file attached there is saved with the subtopic.
        data = openContent(contents, nested(row(list, 0), 2));
        assertSame(parts.get(2), data.getCardContent());
        attach(data, R.id.action_add_other, 1300, "sum.pdf");
        // Waits until the saved file shows one attachment under the answer reference before adding
        // text, so the text becomes its second child.
        App.waitFor(() -> saved().getChildren().get(0).getChildren().get(0).getChildren().get(2).getChildren().size() == 1);
        addText(data, "Two and two make four.");
        back(data, contents);

        // Tapping an option's button opens the option, where it is marked as the correct answer.
        data = openContent(contents, nested(nested(row(list, 0), 1), 1).findViewById(R.id.optionRadioButton));
        assertSame(options.get(1), data.getCardContent());
        menu(data, R.id.action_correct_answer);
        addText(data, "four");
        back(data, contents);
        // With one correct answer the options still show radio buttons, and the marked one is
        // checked.
        assertTrue(((RadioButton) nested(nested(row(list, 0), 1), 1).findViewById(R.id.optionRadioButton)).isChecked());
        // A second correct answer turns the buttons into check boxes.
        data = openContent(contents, nested(nested(row(list, 0), 1), 2).findViewById(R.id.optionRadioButton));
        menu(data, R.id.action_correct_answer);
        back(data, contents);
        View c = nested(nested(row(list, 0), 1), 2);
        // The third option now shows a visible, checked check box.
        assertEquals(View.VISIBLE, c.findViewById(R.id.optionCheckbox).getVisibility());
        assertTrue(((CheckBox) c.findViewById(R.id.optionCheckbox)).isChecked());

        // Read back from the file: the question text, both correct options 1 and 2 but not option
        // 0, option 1's text, and the text added after the attached file all survive.
        List<InfoBase> stored = saved().getChildren().get(0).getChildren().get(0).getChildren();
        assertEquals("What is 2+2?", ((Text) stored.get(0).getChildren().get(0)).getTextContent().toString());
        Option b = (Option) stored.get(1).getChildren().get(1);
        assertTrue(b.isCorrectAnswer() && ((Option) stored.get(1).getChildren().get(2)).isCorrectAnswer());
        assertFalse(((Option) stored.get(1).getChildren().get(0)).isCorrectAnswer());
        assertEquals("four", ((Text) b.getChildren().get(0)).getTextContent().toString());
        assertEquals("Two and two make four.", ((Text) stored.get(2).getChildren().get(1)).getTextContent().toString());
    }
}
