/*
 * Runs a subtopic's test mode, where `CardContentMainActivity` started for a test shows one
 * question per sheet and after the last one shows the score, the time taken and each question's
 * marks. The first test builds its questions through the screens from `ContentScreens` and starts
 * the test from the cards menu. The second builds three check-box questions straight in the model
 * and starts the screen with `TEST`, `QUESTION_INDEX` and `QUESTION_COUNT` extras. The small
 * helpers read a text, read a background colour and tap one option of the question shown.
 */
package com.welverix.knowledgetoolkit;

import static com.welverix.knowledgetoolkit.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.*;
import com.welverix.knowledgetoolkit.ui.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The test mode of a subtopic: its questions one by one, then the result. */
@RunWith(RobolectricTestRunner.class)
public class TestModeJobsTest {

    /**
     * Reads a `TextView` on the given screen by id as a plain string.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Works only on views whose background is a `ColorDrawable`; any other background throws a
     * `ClassCastException`.
     */
    static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Taps option o of the question on the sheet (its radio button or check box). */
    static void answer(CardContentMainActivity test, int o, int button) {
        // Row 0 of the sheet holds the current question; the two `nested` steps reach its option
        // `o`, and `button` picks the radio button or check box inside it.
        nested(nested(row(test.getRecyclerView(), 0), 1), o).findViewById(button).performClick();
        App.idle();
    }

    @Test
    public void testShowsTheQuestionsThenTheScore() {
        // A new subtopic has no question with a right answer, so the test menu only shows the
        // toast and starts nothing.
        CardMainActivity cards = newSubtopic();
        menu(cards, R.id.action_test);
        assertEquals("No valid question found in this sub topic; Check if there is at least one question with correction answer option",
                ShadowToast.getTextOfLatestToast());

        CardContentMainActivity contents = openCard(cards, 0);
        // Adds two questions to the first card; below, question q marks option q as right, A for
        // the first and B for the second.
        menu(contents, R.id.action_add_card_check_content);
        menu(contents, R.id.action_add_card_check_content);
        for (int q = 0; q < 2; q++) { // the right answer: A for the first question, B for the second
            DataContentMainActivity data = openContent(contents,
                    nested(nested(row(contents.getRecyclerView(), q), 1), q).findViewById(R.id.optionRadioButton));
            menu(data, R.id.action_correct_answer);
            back(data, contents);
        }

        menu(cards, R.id.action_test);
        // Request code 950 is the one the cards screen uses to start the test.
        CardContentMainActivity test = App.startForResult(cards, 950);
        assertEquals("1 of 2", text(test, R.id.test_title));
        answer(test, 0, R.id.optionRadioButton);
        test.findViewById(R.id.next).performClick();
        App.idle();
        assertEquals("2 of 2", text(test, R.id.test_title));
        // On the last question the next button is hidden, so the result button ends the test.
        assertEquals(View.GONE, test.findViewById(R.id.next).getVisibility());
        answer(test, 0, R.id.optionRadioButton); // wrong: B is right
        test.findViewById(R.id.result).performClick();
        App.idle();

        assertEquals(View.GONE, test.findViewById(R.id.result_congratulations).getVisibility());
        // One right out of two gives 1 / 2 = 50.0%, and since that is not full marks the
        // congratulations line stays hidden.
        assertEquals("Your score is 50.0% (1 of 2)", text(test, R.id.result_score));
        assertTrue(text(test, R.id.result_time).matches("\\d+ sec"));
        // The end time must read as a two-digit day, a capitalised three-letter month, a
        // four-digit year and a time in hours, minutes and seconds.
        assertTrue(text(test, R.id.end_time).matches("\\d\\d [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Physics - Science", text(test, R.id.topic_and_title));
        RecyclerView marks = test.getRecyclerView();
        // The chosen right option is marked green; the second question's status and its wrong
        // chosen option are red.
        assertEquals(Color.GREEN, color(nested(nested(row(marks, 0), 1), 0).findViewById(R.id.optionRadioButtonParent)));
        assertEquals(Color.RED, color(row(marks, 1).findViewById(R.id.result_status)));
        assertEquals(Color.RED, color(nested(nested(row(marks, 1), 1), 0).findViewById(R.id.optionRadioButtonParent)));

        test.findViewById(R.id.result_share).performClick();
        // The share tap starts a chooser whose `EXTRA_INTENT` holds the send intent, and its text
        // begins with the score line.
        Intent send = shadowOf(test).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Your score is 50.0% (1 of 2)\n"));
    }

    @Test
    public void checkBoxQuestionIsRightOnlyWithEveryRightOption() {
        Title title = new Title(new Topic());
        Card card = new Card(title);
        title.getChildren().add(card);
        for (int q = 0; q < 3; q++) {
            // Each question has options A and B right and C wrong.
            ContentRulesTest.question(card, true, true, false);
        }
        CardMainActivity.setTitleLocal(title);
        // The static title must be set first, because the screen takes its questions from it; the
        // extras start at question 0 of 3.
        CardContentMainActivity test = App.start(new Intent(App.context(), CardContentMainActivity.class)
                .putExtra("TEST", 1).putExtra("QUESTION_INDEX", 0).putExtra("QUESTION_COUNT", 3));
        // Only A is wrong; A, B, C then C again toggles C off and leaves exactly A and B, which is
        // right; B then A is right, so 2 of 3 gives 66.67%.
        int[][] taps = {{0}, {0, 1, 2, 2}, {1, 0}}; // A and B are right: A only; A, B, C, C off; B, A
        for (int[] question : taps) {
            for (int o : question) {
                answer(test, o, R.id.optionCheckbox);
            }
            // Comparing the arrays by reference picks the result button only for the last set of
            // taps.
            test.findViewById(question == taps[2] ? R.id.result : R.id.next).performClick();
            App.idle();
        }
        assertEquals("Your score is 66.67% (2 of 3)", text(test, R.id.result_score));
        assertEquals(View.GONE, test.findViewById(R.id.result_congratulations).getVisibility());
        // The first question, answered with A alone, is marked red.
        assertEquals(Color.RED, color(row(test.getRecyclerView(), 0).findViewById(R.id.result_status)));
    }
}
