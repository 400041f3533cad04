package com.welverix.knowledgetoolkit.ui.handler;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Renders the list tags Html leaves to a TagHandler: ul items get a bullet, ol items a number,
 * each on its own line.
 */
public class MyTagHandler implements Html.TagHandler {

    // one entry per open list: -1 for ul, else the last number used in that ol
    private final ArrayDeque<Integer> lists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li") && opening) {
            newLine(output);
            // null outside any list
            Integer number = lists.poll();
            if (number == null || number < 0) {
                output.append("\u2022 ");
            } else {
                output.append(++number + ". ");
            }
            if (number != null) {
                lists.push(number);
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
