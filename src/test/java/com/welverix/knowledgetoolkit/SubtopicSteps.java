package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.Image;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.AddTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.AddTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.SelectFileActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.util.DeviceUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The user's steps from the topics screen down to the cards of a subtopic. */
final class SubtopicSteps {
    private SubtopicSteps() {}

    /** Unpaid, no cached topics, storage mounted and granted. */
    static void reset() {
        BaseActivity.getPremiumSku().setPurchased(false);
        MainActivity.getTopics().clear();
        CardMainActivity.getThreads().clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Launcher → topics → menu Add topic → OK → tap the topic: its subtopics screen. */
    static TitleMainActivity openNewTopic(String name) {
        MainActivity main = App.launch();
        addTopic(main, name);
        return openTopic(main, 0);
    }

    static void addTopic(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.action_add_topic);
        AddTopicActivity add = App.startForResult(main, 400);
        ((EditText) add.findViewById(R.id.topic_name)).setText(name);
        add.findViewById(R.id.add_topic_ok).performClick();
        App.returnResult(add, main, 400);
    }

    /** Taps topic row i: its subtopics screen. */
    static TitleMainActivity openTopic(MainActivity main, int i) {
        ListView topics = main.getLvItems();
        App.waitFor(() -> topics.getChildCount() > i);
        topics.performItemClick(topics.getChildAt(i), i, topics.getItemIdAtPosition(i));
        TitleMainActivity titles = App.start(shadowOf(main).getNextStartedActivity());
        App.waitFor(() -> titles.getLvItems().getAdapter() != null);
        return titles;
    }

    /** Menu Add subtopic → name → OK → back to the list, which shows one row more. */
    static AddTitleActivity addSubtopic(TitleMainActivity titles, String name) {
        int before = titles.getLvItems().getAdapter().getCount();
        shadowOf(titles).clickMenuItem(R.id.action_add_title);
        AddTitleActivity add = App.startForResult(titles, 400);
        ((EditText) add.findViewById(R.id.title_name)).setText(name);
        add.findViewById(R.id.add_title_ok).performClick();
        if (add.isFinishing()) {
            App.returnResult(add, titles, 400);
            waitRows(titles, before + 1);
        }
        return add;
    }

    /** Waits until the list has reloaded (the wait screen is down) and shows n rows, or is full. */
    static void waitRows(TitleMainActivity titles, int n) {
        ListView list = titles.getLvItems();
        settle(titles);
        App.waitFor(() -> list.getAdapter().getCount() == n && (list.getChildCount() == n
                || list.getChildCount() > 0 && list.getChildAt(list.getChildCount() - 1).getBottom() >= list.getHeight()));
    }

    /** Waits until the screen's wait overlay is down (its background work is done). */
    static void settle(Activity screen) {
        App.waitFor(() -> screen.findViewById(R.id.screen_wait).getVisibility() != View.VISIBLE);
        App.idle();
    }

    /** Taps subtopic row i: its cards screen, once the cards are loaded from the data file. */
    static CardMainActivity openSubtopic(TitleMainActivity titles, int i) {
        ListView list = titles.getLvItems();
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        CardMainActivity cards = App.startForResult(titles, 600);
        settle(cards);
        return cards;
    }

    /** Up from the cards screen back to the subtopics screen. */
    static void up(CardMainActivity cards, TitleMainActivity titles) {
        shadowOf(cards).clickMenuItem(android.R.id.home);
        App.returnResult(cards, titles, 600);
        waitRows(titles, titles.getLvItems().getAdapter().getCount());
    }

    /** Gives the card an image content with its media file, as the media picker leaves them, and saves. */
    static File addImage(Card card) throws IOException {
        KnowledgeContent content = new KnowledgeContent(card);
        card.getChildren().add(content);
        Image image = new Image(content);
        image.setUrl("/" + System.nanoTime() + ".png");
        content.getChildren().add(image);
        Title title = (Title) card.getParent();
        File file = new File(new File(title.getFilePath()).getParent() + image.getUrl());
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        CardMainActivity.storeTitle(title.getFilePath(), title, true);
        return file;
    }

    /** The media file of a card's first image, in its subtopic's folder. */
    static File imageOf(Card card) {
        Image image = (Image) card.getChildren().get(0).getChildren().get(0);
        return new File(new File(((Title) card.getParent()).getFilePath()).getParent() + image.getUrl());
    }

    /** The one export file with this extension in the Downloads folder. */
    static String exported(String extension) {
        String[] names = DeviceUtil.getExportStorageDir().list((d, n) -> n.endsWith("." + extension));
        assertEquals(1, names.length);
        return names[0];
    }

    static void waitToast(String start) {
        App.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
    }

    /** A button of subtopic row i. */
    static View titleButton(TitleMainActivity titles, int i, int id) {
        return titles.getLvItems().getChildAt(i).findViewById(id);
    }

    /** A view of card row i. */
    static View cardView(CardMainActivity cards, int i, int id) {
        RecyclerView rv = cards.getRecyclerView();
        rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 360, 20000);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /** Presses OK in the dialog on screen. */
    static void ok() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** The file picker the screen opened (request 300): picks `name`, or Back when null. */
    static void pick(Activity screen, String name) {
        SelectFileActivity picker = App.startForResult(screen, 300);
        if (name == null) {
            picker.onBackPressed();
        } else {
            ListView files = picker.findViewById(R.id.file_list);
            int i = 0;
            while (!name.equals(files.getAdapter().getItem(i))) {
                i++;
            }
            files.performItemClick(null, i, i);
        }
        App.returnResult(picker, screen, 300);
    }
}
