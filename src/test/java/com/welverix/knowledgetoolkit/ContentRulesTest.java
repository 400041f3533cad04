/*
 * Checks the model rules the content screens rely on, built straight from model objects with no
 * screens. The question helper builds a question in the shape the app uses: a study part, an
 * Options holder with one Option per flag, then a study part as the answer reference. Round trips
 * go through getCommonJson and setCommonJson, or through StorageThread and
 * CardMainActivity.loadInfoBase. Formatting is compared as ContentScreens.spans' sorted strings,
 * so span order does not matter.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.*;

import com.welverix.knowledgetoolkit.model.*;
import com.welverix.knowledgetoolkit.task.StorageThread;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.helper.RichTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules the content jobs rest on: the text format of texts and questions, and which questions a test takes. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * The question is added to the card, so title-level counts see it. Each flag becomes one
     * option, marked correct or not; for example, question(card, false, true) gives two options
     * with the second correct.
     */
    static Question question(Card card, boolean... correct) {
        Question q = new Question(card);
        card.getChildren().add(q);
        q.getChildren().add(new KnowledgeContent(q));
        Options options = new Options(q);
        q.getChildren().add(options);
        for (boolean c : correct) {
            Option option = new Option(options);
            option.setCorrectAnswer(c);
            options.getChildren().add(option);
        }
        q.getChildren().add(new KnowledgeContent(q));
        return q;
    }

    @Test
    public void textSpansSurviveSaveAndLoad() throws Exception {
        KnowledgeContent owner = new KnowledgeContent(new Card(new Title(new Topic())));
        SpannableString s = new SpannableString("one two\nthree four");
        // Each span covers the range at the same index of at. The two bold spans and the two URL
        // spans check that repeats of one kind survive.
        Object[] spans = {new StyleSpan(Typeface.BOLD), new StyleSpan(Typeface.BOLD), new StyleSpan(Typeface.ITALIC),
                new UnderlineSpan(), new BulletSpan(20), new LeadingMarginSpan.Standard(40), RichTextEditor.alignCenterSpan,
                new URLSpan("http://a.example"), new URLSpan("http://b.example"), new AbsoluteSizeSpan(30),
                new ForegroundColorSpan(0xff00ff00), new BackgroundColorSpan(0xff0000ff), new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)};
        // Offsets into "one two\nthree four": 0-3 "one", 4-7 "two", 7 the newline, 8-13 "three"
        // and 14-18 "four"; 8-8 is an empty span at the start of the second line.
        int[][] at = {{0, 3}, {4, 7}, {8, 13}, {14, 18}, {8, 8}, {7, 18}, {8, 18}, {0, 3}, {14, 18}, {0, 7}, {4, 7}, {8, 13}, {0, 7}};
        for (int i = 0; i < spans.length; i++) {
            s.setSpan(spans[i], at[i][0], at[i][1], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        Text text = new Text(owner);
        text.setTextContent(s);

        // Written as the subtopic's file is, then read back by the app's loader.
        File file = new File(App.context().getFilesDir(), "text.raw");
        // The text is written and read back the same way the app stores and loads data contents.
        new StorageThread().storeLacFile(text, file.getPath());
        Text loaded = (Text) CardMainActivity.loadInfoBase(file.getPath(), owner, CardMainActivity.DATA_CONTENT_TYPE);
        assertEquals("one two\nthree four", loaded.getTextContent().toString());
        assertEquals(ContentScreens.spans(s), ContentScreens.spans(loaded.getTextContent()));

        // A text entry must name its own type first.
        String other = text.getCommonJson().replace("\"Text\"", "\"Image\"");
        assertThrows(Exception.class, () -> new Text(owner).setCommonJson(other));
    }

    @Test
    public void questionPartsAndOptionsParse() throws Exception {
        Card card = new Card(new Title(new Topic()));
        Question q = question(card, false, true, false);
        // The explanation's parent is the third option, so parsing must keep the children nested
        // inside options.
        Text explanation = new Text(q.getChildren().get(1).getChildren().get(2));
        explanation.setTextContent(new SpannableString("because"));
        q.getChildren().get(1).getChildren().get(2).getChildren().add(explanation);
        q.setMute(true);

        // getCardContent picks the subclass from the JSON, and setCommonJson then fills it in.
        CardContent parsed = CardContent.getCardContent(q.getCommonJson(), card);
        parsed.setCommonJson(q.getCommonJson());
        assertTrue(parsed instanceof Question);
        assertTrue(parsed.isMute());
        List<InfoBase> parts = parsed.getChildren();
        assertEquals(KnowledgeContent.class, parts.get(0).getClass());
        assertEquals(Options.class, parts.get(1).getClass());
        assertEquals(KnowledgeContent.class, parts.get(2).getClass());
        List<InfoBase> options = parts.get(1).getChildren();
        assertEquals(3, options.size());
        assertEquals("B.", options.get(1).getName());
        assertFalse(((Option) options.get(0)).isCorrectAnswer());
        assertTrue(((Option) options.get(1)).isCorrectAnswer());
        assertEquals("because", ((Text) options.get(2).getChildren().get(0)).getTextContent().toString());
        // The parsed option points to the parsed Options as its parent.
        assertSame(parts.get(1), options.get(2).getParent());
        // Only one of the three options is correct.
        assertFalse(((Options) parts.get(1)).hasMoreThanOneAnswer());
        // isCorrect compares the parsed question against the original, whose correct flags are the
        // same.
        assertTrue(((Question) parsed).isCorrect(q));

        // A study content is read as one, and is refused as a question; a file's end in an empty list is neither.
        KnowledgeContent study = new KnowledgeContent(card);
        assertEquals(KnowledgeContent.class, CardContent.getCardContent(study.getCommonJson(), card).getClass());
        assertNull(CardContent.getCardContent("}}}EOLa", card));
        // A study content's JSON does not parse as a question.
        assertThrows(Exception.class, () -> new Question(card).setCommonJson(study.getCommonJson()));
    }

    @Test
    public void testTakesTheAnsweredQuestionsThatAreNotMuted() {
        // Of the five questions, only first and second count: the one on the muted card, the one
        // with no correct option and the muted one are left out, giving 2.
        Title title = new Title(new Topic());
        Card card = new Card(title);
        Card mutedCard = new Card(title);
        title.getChildren().add(card);
        title.getChildren().add(mutedCard);
        mutedCard.setMute(true);
        question(mutedCard, true, false);
        card.getChildren().add(new KnowledgeContent(card));
        question(card, false, false);                  // no answer
        question(card, true, false).setMute(true);
        Question first = question(card, false, true);
        Question second = question(card, true, true);

        assertEquals(2, title.getQuestionCount(null, -1));
        ArrayList<InfoBase> picked = new ArrayList<>();
        // Asking for one question picks second here.
        title.getQuestion(picked, 1);
        assertEquals(1, picked.size());
        assertSame(second, picked.get(0));
        assertTrue(second.getChildren().get(1) instanceof Options && ((Options) second.getChildren().get(1)).hasMoreThanOneAnswer());
        // first has only the second option correct while second has both, so their answers differ.
        assertFalse(first.isCorrect(second));
    }
}
