package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The user's steps to a card's contents (topic "Science", subtopic "Physics") and the controls of their screens. */
final class ContentScreens {
    private ContentScreens() {}

    static TitleMainActivity titles;

    static CardMainActivity newSubtopic() {
        SubtopicSteps.reset();
        try {
            // FileProvider keeps its roots in a static cache that outlives a test's data folder; on a
            // device the folder stays for the process.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        titles = SubtopicSteps.openNewTopic("Science");
        SubtopicSteps.addSubtopic(titles, "Physics");
        return openSubtopic();
    }

    /** Taps the subtopic: its cards are loaded from the subtopic's file. */
    static CardMainActivity openSubtopic() {
        return SubtopicSteps.openSubtopic(titles, 0);
    }

    static CardContentMainActivity openCard(CardMainActivity cards, int i) {
        row(cards.getRecyclerView(), i).findViewById(R.id.card_title_parent).performClick();
        return App.startForResult(cards, 600);
    }

    static CardContentMainActivity newCard() {
        return openCard(newSubtopic(), 0);
    }

    /** Taps a content row (or a view in it): the data contents screen. */
    static DataContentMainActivity openContent(CardContentMainActivity contents, View tapped) {
        tapped.performClick();
        return App.startForResult(contents, 600);
    }

    /** Back: the card contents screen saves and refreshes the row. */
    static void back(DataContentMainActivity data, CardContentMainActivity contents) {
        data.onBackPressed();
        App.returnResult(data, contents, 600);
    }

    static void addText(DataContentMainActivity data, CharSequence text) {
        menu(data, R.id.action_add_text);
        ((EditText) data.findViewById(R.id.text_editor_input)).setText(text);
        data.findViewById(R.id.text_editor_save).performClick();
        App.idle();
    }

    /**
     * Menu → the ACTION_GET_CONTENT picker answers with a document's content Uri → MediaThreadTask.
     * The provider answers name, size and type; the bytes come as the system streams them
     * (Robolectric on Java 17 cannot hand a file descriptor over), and the media framework knows
     * the duration.
     */
    static void attach(DataContentMainActivity data, int menuId, int requestCode, String name) throws Exception {
        File doc = new File(data.getFilesDir(), "DATA/PICKED/" + name);
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[1500]);
        Uri uri = FileProvider.getUriForFile(data, "com.welverix.knowledgetoolkit.provider", doc);
        shadowOf(data.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(doc);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(data, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        int before = data.getAdapter().getItemCount();
        menu(data, menuId);
        ShadowActivity.IntentForResult picker = shadowOf(data).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        shadowOf(data).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        App.waitFor(() -> data.getAdapter().getItemCount() == before + 1);
        App.idle();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        App.idle();
    }

    /** Scrolls row i into view and returns it. */
    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        App.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("no row " + i, holder);
        return holder.itemView;
    }

    /** Row i of the list nested in a content row. */
    static View nested(View row, int i) {
        return row((RecyclerView) row.findViewById(R.id.data_content_list), i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String title(View row) {
        return text(row, R.id.card_content_title);
    }

    /** The subtopic as its file holds it, read by the app's loader. */
    static Title saved() {
        Title t = CardMainActivity.getTitleLocal();
        return (Title) CardMainActivity.loadInfoBase(t.getFilePath(), t.getParent(), CardMainActivity.TITLE_TYPE);
    }

    /** A text's formats as "kind@start-end", sorted. */
    static List<String> spans(Spanned s) {
        List<String> out = new ArrayList<>();
        for (Object o : s.getSpans(0, s.length(), Object.class)) {
            String kind = o instanceof StyleSpan ? "style" + ((StyleSpan) o).getStyle()
                    : o instanceof UnderlineSpan ? "underline"
                    : o instanceof BulletSpan ? "bullet"
                    : o instanceof LeadingMarginSpan ? "margin" + ((LeadingMarginSpan) o).getLeadingMargin(true)
                    : o instanceof AlignmentSpan ? ((AlignmentSpan) o).getAlignment().name()
                    : o instanceof URLSpan ? ((URLSpan) o).getURL()
                    : o instanceof AbsoluteSizeSpan ? "size" + ((AbsoluteSizeSpan) o).getSize()
                    : o instanceof ForegroundColorSpan ? "fg" + Integer.toHexString(((ForegroundColorSpan) o).getForegroundColor())
                    : o instanceof BackgroundColorSpan ? "bg" + Integer.toHexString(((BackgroundColorSpan) o).getBackgroundColor())
                    : null;
            if (kind != null) {
                out.add(kind + "@" + s.getSpanStart(o) + "-" + s.getSpanEnd(o));
            }
        }
        Collections.sort(out);
        return out;
    }
}
