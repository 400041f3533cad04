/*
 * Adds rich-text formatting to an EditText by placing Android spans on its Editable, driven by
 * toolbar buttons found in the host Activity. A button click reaches onClick, which dispatches by
 * view id to a handler. The handler flips a toggle flag or picks an alignment, shades the button,
 * and formats the current selection through an applyFormat overload or through a dialog for link,
 * size or color. Typing takes a second path: beforeTextChanged records where the change starts,
 * and afterTextChanged re-applies every active toggle, size, color and alignment over the new
 * characters through the handleFormat and handleFontFormat overloads. The two paths share the
 * toggle flags, the palette and size indices and styleStart, and most methods catch exceptions and
 * only print them.
 */
package com.welverix.knowledgetoolkit.ui.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.util.ResourceHelper;

import java.util.ArrayList;

/**
 * One instance is both the click listener for the toolbar buttons and the TextWatcher on the
 * edited text. State set by a click (a flag, an index, alignCurrent) therefore decides how the
 * next typed characters are formatted.
 */
public class RichTextEditor implements View.OnClickListener, TextWatcher {
    /**
     * Host Activity: buttons are looked up in its view tree, dialogs are built on it and theme
     * colors are resolved against it. setParent swaps it without repeating the lookups in init.
     */
    private Activity parent;
    private EditText editText;
    /**
     * Toggle flags: a button click flips one, and afterTextChanged formats new text for each flag
     * that is true. textBullet also decides whether the bullet overload re-adds bullets or only
     * removes them.
     */
    private boolean textBold;
    private boolean textItalic;
    private boolean textUnderline;
    private boolean textBullet;
    /**
     * Measured in the units of the fontSizes list, not pixels. Spans get fontSize *
     * fontSizeMultiplier, so the default 8 becomes an AbsoluteSizeSpan of 40.
     */
    private int fontSize = defaultFontSize;
    /**
     * textColor, backgroundColor and selectedColor are indices into kelly_colors_hex, not color
     * values. selectedColor holds the pick of the open color dialog until OK copies it.
     */
    private int textColor = defaultTextColor;
    private int backgroundColor = defaultBackgroundColor;
    private int selectedColor = defaultTextColor;
    /**
     * While size, text color or background equal these defaults, afterTextChanged adds no span for
     * them, so typed text keeps the EditText's own appearance.
     */
    private static final int defaultFontSize = 8;
    private static final int defaultTextColor = 0;
    private static final int defaultBackgroundColor = 5;
    private static final int fontSizeMultiplier = 5;
    private ImageButton buttonBold;
    private ImageButton buttonItalic;
    private ImageButton buttonUnderline;
    private ImageButton buttonBullet;
    private ImageButton buttonIndentationRight;
    private ImageButton buttonIndentationLeft;
    private ImageButton leftAlignButton;
    private ImageButton centerAlignButton;
    private ImageButton rightAlignButton;
    /**
     * Slots 0, 1 and 2 hold the left, center and right buttons. init fills a slot only when its
     * button is found, and updateBackgroundGroup walks all three.
     */
    private ImageButton[] alignGroup = new ImageButton[3];
    private ImageButton buttonLink;
    private ImageButton buttonSize;
    private ImageButton buttonTextColor;
    private ImageButton buttonBackgroundColor;
    private LinearLayout buttonTextColorParent;
    private LinearLayout buttonBackgroundColorParent;

    /**
     * The three alignment spans are static, so every editor and every paragraph shares them. A
     * Spannable keeps one range per span object, so each paragraph gets its own span with one of
     * their alignments.
     */
    public static AlignmentSpan alignLeftSpan = new AlignmentSpan() {
        @Override
        public Layout.Alignment getAlignment() {
            return Layout.Alignment.ALIGN_NORMAL;
        }
    };
    public static AlignmentSpan alignRightSpan = new AlignmentSpan() {
        @Override
        public Layout.Alignment getAlignment() {
            return Layout.Alignment.ALIGN_OPPOSITE;
        }
    };
    public static AlignmentSpan alignCenterSpan = new AlignmentSpan() {
        @Override
        public Layout.Alignment getAlignment() {
            return Layout.Alignment.ALIGN_CENTER;
        }
    };
    /**
     * Alignment that afterTextChanged gives the line being typed. The three align handlers set it,
     * and it starts as left.
     */
    private AlignmentSpan alignCurrent = alignLeftSpan;
    /**
     * Handed to the bullet overloads by the bullet button, and by afterTextChanged while
     * textBullet is on.
     */
    private static BulletSpan bulletCurrent = new BulletSpan(20);

    /**
     * Palette of 24 colors read by index. handleColorButtonClick numbers the dialog's radio
     * buttons 0, 1, 2 and so on in layout order and colors button n with entry n, so a stored
     * index maps back to the same swatch. The dialog layout therefore needs no more buttons than
     * entries.
     */
    private static final String[] kelly_colors_hex = new String[]{
            "#000000", "#504A4A", "#817066", "#717880", "#A6BDD7", "#FFFFFF",
            "#803E75", "#53377A", "#00538A",
            "#0000FF",
            "#00FFFF", "#FFFF00",
            "#B32851", "#FF00FF",
            "#F6768E", "#ffc983", "#00FF00", "#F4C800",
            "#af0f2a", "#FF0000", "#FF6800", "#B9580A",
            "#6eaf0e", "#007D34"
    };

    /**
     * 36 sizes from 5 to 40 in order, so a value v sits at index v - 5. The size dialog's spinner
     * shows them.
     */
    private static final Integer[] fontSizes = {5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40};

    /**
     * Start offset of the latest text change, written by beforeTextChanged. Every handleFormat and
     * handleFontFormat overload reads it as the start of the range to format. The alignment
     * overload and handleFormatOld overwrite it with the offset of the last newline.
     */
    private int styleStart = 0;

    /**
     * Wires everything through init right away, so the host's buttons and the EditText must
     * already exist when this is built.
     */
    public RichTextEditor(Activity parent, EditText editText) {
        try {
            this.parent = parent;
            this.editText = editText;

            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each button is optional: one missing from the layout is skipped, so a toolbar can carry any
     * subset. Every button found shares this object as listener, and onClick tells them apart by
     * id. The two color parent layouts are only stored here; the color dialog's OK handler paints
     * them. Each call registers this object as a TextWatcher again, so afterTextChanged runs once
     * per registration.
     */
    public void init() {
        try {
            buttonBold = parent.findViewById(R.id.text_control_text_bold);
            if (buttonBold != null) {
                buttonBold.setOnClickListener(this);
            }
            buttonItalic = parent.findViewById(R.id.text_control_text_italic);
            if (buttonItalic != null) {
                buttonItalic.setOnClickListener(this);
            }
            buttonUnderline = parent.findViewById(R.id.text_control_text_underline);
            if (buttonUnderline != null) {
                buttonUnderline.setOnClickListener(this);
            }
            buttonBullet = parent.findViewById(R.id.text_control_align_unordered);
            if (buttonBullet != null) {
                buttonBullet.setOnClickListener(this);
            }
            buttonIndentationRight = parent.findViewById(R.id.text_control_indentation_right);
            if (buttonIndentationRight != null) {
                buttonIndentationRight.setOnClickListener(this);
            }
            buttonIndentationLeft = parent.findViewById(R.id.text_control_indentation_left);
            if (buttonIndentationLeft != null) {
                buttonIndentationLeft.setOnClickListener(this);
            }
            leftAlignButton = parent.findViewById(R.id.text_control_align_left);
            if (leftAlignButton != null) {
                leftAlignButton.setOnClickListener(this);
                alignGroup[0] = leftAlignButton;
            }
            centerAlignButton = parent.findViewById(R.id.text_control_align_center);
            if (centerAlignButton != null) {
                centerAlignButton.setOnClickListener(this);
                alignGroup[1] = centerAlignButton;
            }
            rightAlignButton = parent.findViewById(R.id.text_control_align_right);
            if (rightAlignButton != null) {
                rightAlignButton.setOnClickListener(this);
                alignGroup[2] = rightAlignButton;
            }
            buttonLink = parent.findViewById(R.id.text_control_text_link);
            if (buttonLink != null) {
                buttonLink.setOnClickListener(this);
            }
            buttonSize = parent.findViewById(R.id.text_control_text_size);
            if (buttonSize != null) {
                buttonSize.setOnClickListener(this);
            }
            buttonTextColor = parent.findViewById(R.id.text_control_text_color);
            if (buttonTextColor != null) {
                buttonTextColor.setOnClickListener(this);
            }
            buttonBackgroundColor = parent.findViewById(R.id.text_control_text_background);
            if (buttonBackgroundColor != null) {
                buttonBackgroundColor.setOnClickListener(this);
            }
            buttonTextColorParent = parent.findViewById(R.id.text_control_text_color_parent);
            buttonBackgroundColorParent = parent.findViewById(R.id.text_control_text_background_parent);
            editText.addTextChangedListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Activity getParent() {
        return parent;
    }

    public void setParent(Activity parent) {
        this.parent = parent;
    }

    /**
     * Shades a toggle button with the theme's gray when on and white when off, passing Color.GRAY
     * and Color.WHITE as fallbacks to ResourceHelper.getThemeColor.
     */
    public void updateBackground(boolean selected, ImageButton button) {
        try {
            if (selected) {
                button.setBackgroundColor(ResourceHelper.getThemeColor(parent, R.color.colorGray, Color.GRAY));
            } else {
                button.setBackgroundColor(ResourceHelper.getThemeColor(parent, R.color.colorWhite, Color.WHITE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the flag overload, but with a color resource chosen by the caller and Color.GRAY as the
     * fallback.
     */
    public void updateBackground(int color, ImageButton button) {
        try {
            button.setBackgroundColor(ResourceHelper.getThemeColor(parent, color, Color.GRAY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whitens every button in the group before graying target. Target therefore ends gray even
     * when it is one of the group, and it is the only one that looks selected.
     */
    public void updateBackgroundGroup(ImageButton target, ImageButton[] buttonGroup) {
        try {
            for (ImageButton b: buttonGroup) {
                b.setBackgroundColor(ResourceHelper.getThemeColor(parent, R.color.colorWhite, Color.WHITE));
            }
            target.setBackgroundColor(ResourceHelper.getThemeColor(parent, R.color.colorGray, Color.GRAY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles a StyleSpan style (Typeface.BOLD or ITALIC) on the selection. If any span of that
     * style overlaps it, all such spans are removed whole; otherwise one new span covers the
     * selection. Example: with "hello" bold over 0..5 and 1..3 selected, the click unbolds all
     * five letters. With a bare cursor nothing changes here, and the caller's flag governs the
     * typed text instead.
     */
    public void applyFormat(int style) {
        try {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            // afterwards end holds the lower and start the higher offset
            if (start <= end) {
                int temp = end;
                end = start;
                start = temp;
            }

            if (start > end) {
                Editable et = editText.getText();
                // getStyle is matched exactly. A BOLD_ITALIC span is neither removed nor counted
                // for BOLD, so a new BOLD span is added beside it.
                StyleSpan[] current = et.getSpans(end, start, StyleSpan.class);
                boolean contains = false;

                for (int i = 0; i < current.length; i++) {
                    if (current[i].getStyle() == style) {
                        et.removeSpan(current[i]);
                        contains = true;
                    }
                }
                if (!contains) {
                    et.setSpan(new StyleSpan(style), end, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same toggle as the style overload, but for every UnderlineSpan: any overlapping one is
     * removed whole, and ref is set only when none overlapped.
     */
    public void applyFormat(UnderlineSpan ref) {
        try {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            // afterwards end holds the lower and start the higher offset
            if (start <= end) {
                int temp = end;
                end = start;
                start = temp;
            }

            if (start > end) {
                Editable et = editText.getText();
                UnderlineSpan[] current = et.getSpans(end, start, UnderlineSpan.class);
                boolean contains = false;

                for (int i = 0; i < current.length; i++) {
                    et.removeSpan(current[i]);
                    contains = true;
                }
                if (!contains) {
                    et.setSpan(ref, end, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the bullets of the lines the range touches and, while textBullet is on, rebuilds
     * them. When start <= end, start moves back to the newline before it, or to 0 on the first
     * line; when start > end the two only swap. Bullets are zero-length spans at line starts, so
     * they use SPAN_EXCLUSIVE_INCLUSIVE: Android rejects SPAN_EXCLUSIVE_EXCLUSIVE at zero length.
     */
    public void applyFormat(BulletSpan ref, int start, int end) {
        try {
            if (start > end) {
                int temp = end;
                end = start;
                start = temp;
            } else {
                String currentText = editText.getText().toString();
                String substring = currentText.substring(0, start);
                // Example: for "ab\ncd" with the cursor at 5, the substring is "ab\ncd" and
                // lastIndexOf gives 2. Start becomes 2, the newline ending the previous line, not
                // the first letter of the current line.
                int lastLine = substring.lastIndexOf("\n");
                if (lastLine == -1) {
                    lastLine = 0;
                }
                start = lastLine;
            }


            Spannable editable = editText.getText();
            // Runs whether textBullet is on or off, so turning bullets off amounts to this removal
            // alone.
            BulletSpan[] current = editable.getSpans(start, end, BulletSpan.class);
            for (int i = 0; i < current.length; i++) {
                editable.removeSpan(current[i]);
            }

            // Example: for start 2 and end 5 in "ab\ncd", substr is "\ncd" and split gives "" and
            // "cd". The loop runs once, start becomes 2 + 0 + 1 = 3, and one bullet is set at 3,
            // where "cd" begins. A range that starts at 0 gets its first bullet from the start ==
            // 0 branch instead, since no newline precedes it.
            if (textBullet) {
                editable = editText.getText();
                if (start == 0) {
                    editable.setSpan(new BulletSpan(20), 0, 0, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                String substr = editText.getText().toString().substring(start, end);

                String[] lines = TextUtils.split(substr, "\n");

                // The last piece is skipped because no newline follows it. Each earlier piece
                // advances start past its text and its newline to the first offset of the next
                // line.
                for (int i = 0; i < lines.length - 1; i++) {
                    start = start + lines[i].length() + 1;
                    editable.setSpan(new BulletSpan(20), start, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same line start as the bullet overload. Each non-bullet margin span overlapping the
     * range is replaced by a Standard span 20 wider or narrower than its first-line margin. A
     * result of 0 or less drops the span, so outdenting 20 removes it and 40 becomes 20. On
     * indent of a range with no such span, ref adds 20 over the whole range.
     */
    public void applyFormat(LeadingMarginSpan ref, int start, int end, boolean add) {
        try {
            if (start > end) {
                int temp = end;
                end = start;
                start = temp;
            } else {
                String currentText = editText.getText().toString();
                String substring = currentText.substring(0, start);
                int lastLine = substring.lastIndexOf("\n");
                if (lastLine == -1) {
                    lastLine = 0;
                }
                start = lastLine;
            }

            Spannable text = editText.getText();

            // BulletSpan implements LeadingMarginSpan, so bullets in the range come back here too.
            // They are lifted out and set back at their old ranges after the loop, unresized.
            LeadingMarginSpan[] spans = text.getSpans(start, end, LeadingMarginSpan.class);

            ArrayList<BulletSpan> bullets = new ArrayList<>();
            ArrayList<Integer> starts = new ArrayList<>();
            ArrayList<Integer> ends = new ArrayList<>();
            boolean resized = false;

            for (int i = 0; i < spans.length; i++) {
                if (spans[i] instanceof BulletSpan) {
                    bullets.add((BulletSpan)spans[i]);
                    starts.add(text.getSpanStart(spans[i]));
                    ends.add(text.getSpanEnd(spans[i]));
                    text.removeSpan(spans[i]);
                } else {
                    // getLeadingMargin(true) is the first-line margin, and the replacement
                    // Standard span uses that one width for every line.
                    int newSize = spans[i].getLeadingMargin(true);
                    if (add) {
                        newSize += 20;
                    } else {
                        newSize -= 20;
                    }

                    int spanToStart = text.getSpanStart(spans[i]);
                    int spanToEnd = text.getSpanEnd(spans[i]);

                    text.removeSpan(spans[i]);
                    resized = true;
                    LeadingMarginSpan.Standard updated = new LeadingMarginSpan.Standard(newSize);
                    if (newSize > 0) {
                        text.setSpan(updated, spanToStart, spanToEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            for (int i = 0, l = bullets.size(); i < l; i++) {
                text.setSpan(bullets.get(i), starts.get(i), ends.get(i), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            // resized is set even when a span was dropped, so outdenting never adds ref. Indenting
            // a range that already carries a margin only widens it: 20 becomes 40, with no second
            // span.
            if (add && !resized) {
                text.setSpan(ref, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the selection, or with a bare cursor the current line up to the cursor, one new
     * AlignmentSpan.Standard, after removing every alignment span that overlaps it. Example: in
     * "ab\ncd" with the cursor at 4, start becomes 2 (the newline) and the span covers 2..4. With
     * a bare cursor at 0, start stays 0, the range is empty and nothing is set.
     */
    public void applyFormat(AlignmentSpan ref) {
        try {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            if (start > end) {
                int temp = end;
                end = start;
                start = temp;
            }

            if (start == end) {
                String currentText = editText.getText().toString();
                String substring = currentText.substring(0, end);
                int lastLine = substring.lastIndexOf("\n");
                if (lastLine == -1) {
                    lastLine = 0;
                }
                start = lastLine;
            }

            if (end > start) {
                Editable et = editText.getText();
                AlignmentSpan[] current = et.getSpans(start, end, AlignmentSpan.class);

                for (AlignmentSpan s : current) {
                    et.removeSpan(s);
                }
                // With SPAN_EXCLUSIVE_EXCLUSIVE, text typed at either edge falls outside the span;
                // afterTextChanged covers it by applying alignCurrent.
                et.setSpan(new AlignmentSpan.Standard(ref.getAlignment()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag flips before applyFormat. With a bare cursor, where applyFormat changes nothing,
     * the flag alone switches bold for the next typed text; with a selection, both happen.
     */
    public void handleBoldButtonClick() {
        try {
            textBold = !textBold;
            updateBackground(textBold, buttonBold);
            applyFormat(Typeface.BOLD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as bold. A new UnderlineSpan is made for each click because one span object holds
     * only one range.
     */
    public void handleUnderlineButtonClick() {
        try {
            textUnderline = !textUnderline;
            updateBackground(textUnderline, buttonUnderline);
            applyFormat(new UnderlineSpan());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * textBullet must flip before applyFormat, which reads it to choose between only removing
     * bullets and rebuilding them.
     */
    public void handleBulletButtonClick() {
        try {
            textBullet = !textBullet;
            updateBackground(textBullet, buttonBullet);

            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            applyFormat(bulletCurrent, start, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indents by 20 through the add flag; the left button passes false to narrow instead. A new
     * span is made per call because ref may be set over the range, and a span object holds a
     * single range.
     */
    public void handleIndentationRightButtonClick() {
        try {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            applyFormat(new LeadingMarginSpan.Standard(20), start, end, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleIndentationLeftButtonClick() {
        try {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            applyFormat(new LeadingMarginSpan.Standard(20), start, end, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a dialog prefilled with the selected text as the name and with the URL of the first
     * overlapping URLSpan. The selection offsets are captured now and used when OK is pressed, so
     * they expect the text to stay unedited while the dialog is open.
     */
    public void handleLinkButtonClick() {
        try {
            final AlertDialog.Builder alert = new AlertDialog.Builder(parent);
            alert.setTitle("Insert Link");

            View v = LayoutInflater.from(parent).inflate(R.layout.link_dialog, null);
            final EditText inputLink = v.findViewById(R.id.link_url);
            final EditText inputName = v.findViewById(R.id.link_name);

            final int start = editText.getSelectionStart();
            final int end = editText.getSelectionEnd();

            String nameValue = "";
            String linkValue = "";

            if (end > start) {
                nameValue = editText.getText().toString().substring(start, end);
            }

            // An empty selection inside a link still finds its URLSpan, so clicking within a link
            // prefills its URL.
            URLSpan[] current = editText.getText().getSpans(start, end, URLSpan.class);

            if (current.length > 0) {
                linkValue = current[0].getURL();
            }

            inputLink.setText(linkValue);
            inputName.setText(nameValue);

            alert.setView(v);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String link = inputLink.getText().toString();
                    String name = inputName.getText().toString();

                    // A blank link does nothing but close the dialog. A blank name falls back to
                    // the link itself as the visible text.
                    if (link.trim().length() > 0) {
                        URLSpan span = new URLSpan(link);

                        if (name.trim().length() == 0) {
                            name = link;
                        }

                        // Only the selection is replaced, so the other spans of the text stay.
                        editText.getText().replace(start, end, name);

                        // The span follows the length of the new name, not of the old selection:
                        // replacing "hello" at 4..9 with "hi" links 4..6.
                        editText.getText().setSpan(span, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fontSize is taken from the first AbsoluteSizeSpan overlapping the selection, using integer
     * division by fontSizeMultiplier (a span of size 42 reads as 8), or reset to the default. This
     * happens when the dialog opens, so typing uses the new value whichever button closes the
     * dialog.
     */
    public void handleSizeButtonClick() {
        try {
            final AlertDialog.Builder alert = new AlertDialog.Builder(parent);
            alert.setTitle("Text font");

            View v = LayoutInflater.from(parent).inflate(R.layout.size_dialog, null);
            final Spinner fontSizeSpinner = v.findViewById(R.id.text_size);

            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(parent, R.layout.spinner_item, fontSizes);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fontSizeSpinner.setAdapter(dataAdapter);
            final int start = editText.getSelectionStart();
            final int end = editText.getSelectionEnd();

            AbsoluteSizeSpan[] current = editText.getText().getSpans(start, end, AbsoluteSizeSpan.class);

            if (current.length > 0) {
                fontSize = current[0].getSize() / fontSizeMultiplier;
            } else {
                fontSize = defaultFontSize;
            }
            // The fontSizes array starts at 5, so a value v sits at index v - 5. Selecting fontSize -
            // 4 therefore shows fontSize + 1, which the OK handler turns back with - 1. Example:
            // fontSize 8 selects index 4, value 9. fontSize was just read from the selection.
            fontSizeSpinner.setSelection(fontSize - 4);

            alert.setView(v);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reverses the +1 shown by the spinner, then replaces every size span
                    // overlapping the captured selection with one over it. Example: picking 13
                    // gives fontSize 12 and a span of 60.
                    fontSize = (Integer)fontSizeSpinner.getSelectedItem() - 1;

                    AbsoluteSizeSpan[] current = editText.getText().getSpans(start, end, AbsoluteSizeSpan.class);
                    for (AbsoluteSizeSpan span : current) {
                        editText.getText().removeSpan(span);
                    }
                    AbsoluteSizeSpan span = new AbsoluteSizeSpan(fontSize * fontSizeMultiplier);
                    editText.getText().setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One dialog serves text color (text true) and background color (false). The picked palette
     * index travels through selectedColor, from the radio listener to the OK handler.
     */
    public void handleColorButtonClick(final boolean text) {
        try {
            // If nothing is picked, OK on the background dialog applies index 5, and on the text
            // dialog the text color it shows.
            if (!text) {
                selectedColor = defaultBackgroundColor;
            } else {
                selectedColor = textColor;
            }
            final AlertDialog.Builder alert = new AlertDialog.Builder(parent);
            alert.setTitle("Choose color");

            View v = LayoutInflater.from(parent).inflate(R.layout.color_dialog, null);

            final RadioGroup rg = v.findViewById(R.id.color);

            int colorId = 0;
            final int count = rg.getChildCount();

            // The radio buttons sit inside LinearLayout rows, not directly in the RadioGroup, so
            // the group does not keep them exclusive. This listener checks the tapped button,
            // records its id as the palette index and unchecks every other button by hand.
            View.OnClickListener colorClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton)v;
                    rb.setChecked(true);
                    selectedColor = rb.getId();

                    for(int i = 0; i < count; i++) {
                        LinearLayout l = (LinearLayout)rg.getChildAt(i);
                        int innerCount = l.getChildCount();
                        for (int j = 0; j < innerCount; j++) {
                            RadioButton b = (RadioButton)l.getChildAt(j);
                            if (b.getId() != v.getId()) {
                                b.setChecked(false);
                            }
                        }
                    }
                }
            };

            // Renumbers the buttons 0, 1, 2 and so on, row by row, so a button's id is its palette
            // index. The casts expect every group child to be a LinearLayout of RadioButtons. The
            // button matching the current color of the chosen kind starts checked.
            for(int i = 0; i < count; i++) {
                LinearLayout l = (LinearLayout)rg.getChildAt(i);
                int innerCount = l.getChildCount();
                for (int j = 0; j < innerCount; j++, colorId++) {
                    RadioButton b = (RadioButton)l.getChildAt(j);
                    b.setOnClickListener(colorClickListener);
                    b.setId(colorId);
                    b.setBackgroundColor(Color.parseColor(kelly_colors_hex[colorId]));
                    if (text) {
                        if (colorId == textColor) {
                            b.setChecked(true);
                        }
                    } else {
                        if (colorId == backgroundColor) {
                            b.setChecked(true);
                        }
                    }
                }
            }

            final int start = editText.getSelectionStart();
            final int end =  editText.getSelectionEnd();

            alert.setView(v);
            // OK paints the swatch layout, stores the index and replaces every span of that kind
            // overlapping the captured selection with one in the picked color. Cancel leaves
            // textColor and backgroundColor as they were, since only selectedColor changed.
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (text) {
                        buttonTextColorParent.setBackgroundColor(Color.parseColor(kelly_colors_hex[selectedColor]));
                        textColor = selectedColor;

                        ForegroundColorSpan[] current = editText.getText().getSpans(start, end, ForegroundColorSpan.class);
                        for (ForegroundColorSpan span : current) {
                            editText.getText().removeSpan(span);
                        }
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(kelly_colors_hex[text ? textColor : backgroundColor]));
                        editText.getText().setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        buttonBackgroundColorParent.setBackgroundColor(Color.parseColor(kelly_colors_hex[selectedColor]));
                        backgroundColor = selectedColor;

                        BackgroundColorSpan[] current = editText.getText().getSpans(start, end, BackgroundColorSpan.class);
                        for (BackgroundColorSpan span : current) {
                            editText.getText().removeSpan(span);
                        }
                        BackgroundColorSpan span = new BackgroundColorSpan(Color.parseColor(kelly_colors_hex[text ? textColor : backgroundColor]));
                        editText.getText().setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets alignCurrent so afterTextChanged keeps aligning typed lines the same way. It then
     * shades only this button in the group and aligns the current line or the selection.
     */
    public void handleLeftAlignButtonClick() {
        try {
            alignCurrent = alignLeftSpan;
            updateBackgroundGroup(leftAlignButton, alignGroup);
            applyFormat(alignLeftSpan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Right-alignment counterpart of the left handler, with ALIGN_OPPOSITE.
     */
    public void handleRightAlignButtonClick() {
        try {
            alignCurrent = alignRightSpan;
            updateBackgroundGroup(rightAlignButton, alignGroup);
            applyFormat(alignRightSpan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Center counterpart of the left handler.
     */
    public void handleCenterAlignButtonClick() {
        try {
            alignCurrent = alignCenterSpan;
            updateBackgroundGroup(centerAlignButton, alignGroup);
            applyFormat(alignCenterSpan);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleItalicButtonClick() {
        try {
            textItalic = !textItalic;
            updateBackground(textItalic, buttonItalic);
            applyFormat(Typeface.ITALIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by view id; a view with any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            switch(v.getId()) {
                case R.id.text_control_align_center:
                    handleCenterAlignButtonClick();
                    break;
                case R.id.text_control_align_left:
                    handleLeftAlignButtonClick();
                    break;
                case R.id.text_control_align_right:
                    handleRightAlignButtonClick();
                    break;
                case R.id.text_control_align_unordered:
                    handleBulletButtonClick();
                    break;
                case R.id.text_control_indentation_left:
                    handleIndentationLeftButtonClick();
                    break;
                case R.id.text_control_indentation_right:
                    handleIndentationRightButtonClick();
                    break;
                case R.id.text_control_text_background:
                    handleColorButtonClick(false);
                    break;
                case R.id.text_control_text_bold:
                    handleBoldButtonClick();
                    break;
                case R.id.text_control_text_color:
                    handleColorButtonClick(true);
                    break;
                case R.id.text_control_text_italic:
                    handleItalicButtonClick();
                    break;
                case R.id.text_control_text_link:
                    handleLinkButtonClick();
                    break;
                case R.id.text_control_text_size:
                    handleSizeButtonClick();
                    break;
                case R.id.text_control_text_underline:
                    handleUnderlineButtonClick();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For typing, start is where the new characters go: typing one letter at offset 7 sets
     * styleStart to 7, and afterTextChanged then formats 7..8.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        styleStart = start;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Re-applies every active format over the text just typed, from styleStart (set in
     * beforeTextChanged) to the cursor. A cursor of -1 means the text has no selection, and a
     * cursor at styleStart means a deletion, which typed nothing; then nothing is done, so the
     * text around it keeps its formats.
     */
    @Override
    public void afterTextChanged(Editable e) {
        int end = Selection.getSelectionStart(editText.getText());

        if (end != -1 && end > styleStart) {

            // Each active toggle removes overlapping spans of its kind and sets one from
            // styleStart to the cursor. setSpan changes only spans, not text, so these calls do
            // not re-enter this watcher.
            if (textBold) {
                handleFormat(e, end, Typeface.BOLD);
            }
            if (textItalic) {
                handleFormat(e, end, Typeface.ITALIC);
            }
            if (textUnderline) {
                handleFormat(e, end, new UnderlineSpan());
            }
            // The bullet handler rebuilds the bullets of every line, from the line start before
            // styleStart up to the cursor.
            if (textBullet) {
                handleFormat(e, end, bulletCurrent);
            }

            if (fontSize != defaultFontSize) {
                handleFontFormat(e, end, new AbsoluteSizeSpan(fontSize * fontSizeMultiplier));
            }

            if (textColor != defaultTextColor) {
                handleFontFormat(e, end, new ForegroundColorSpan(Color.parseColor(kelly_colors_hex[textColor])));
            }
            if (backgroundColor != defaultBackgroundColor) {
                handleFontFormat(e, end, new BackgroundColorSpan(Color.parseColor(kelly_colors_hex[backgroundColor])));
            }

            // Kept last because the alignment overload overwrites styleStart with the offset of
            // the last newline, which the handlers above would otherwise take as their range
            // start.
            handleFormat(e, end, alignCurrent);
        }
    }

    /**
     * Removes the spans of this style overlapping styleStart..end, then sets one new span over
     * exactly that range. afterTextChanged has already checked end > styleStart, so the range is
     * never empty.
     */
    public void handleFormat(Editable e, int end, int style) {
        try {
            StyleSpan[] spans = e.getSpans(styleStart, end, StyleSpan.class);

            for (int i = 0; i < spans.length; i++) {
                if (spans[i].getStyle() == style) {
                    e.removeSpan(spans[i]);
                }
            }

            e.setSpan(new StyleSpan(style), styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Aligns from the last newline of the whole text, not of the cursor's line, to end. When the
     * cursor lies before that newline, end < styleStart and nothing happens: in "ab\ncd" with the
     * cursor at 1, styleStart is 2 and the call returns. In both cases styleStart keeps the new
     * value.
     */
    public void handleFormat(Editable e, int end, AlignmentSpan ref) {
        try {
            styleStart = e.toString().lastIndexOf("\n");
            if (styleStart == -1) {
                styleStart = 0;
            }

            if (end < styleStart) {
                return;
            }

            AlignmentSpan[] current = e.getSpans(styleStart, end, AlignmentSpan.class);

            for (AlignmentSpan s : current) {
                e.removeSpan(s);
            }
            e.setSpan(new AlignmentSpan.Standard(ref.getAlignment()), styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same remove-then-set as the style overload, for underline; ref arrives new from
     * afterTextChanged.
     */
    public void handleFormat(Editable e, int end, UnderlineSpan ref) {
        try {
            UnderlineSpan[] current = e.getSpans(styleStart, end, UnderlineSpan.class);

            for (int i = 0; i < current.length; i++) {
                e.removeSpan(current[i]);
            }

            e.setSpan(ref, styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Size, text color and background each have one such overload. Every span of that kind
     * overlapping styleStart..end is removed and ref covers the range, so the latest typed text
     * never carries two sizes or two colors.
     */
    public void handleFontFormat(Editable e, int end, AbsoluteSizeSpan ref) {
        try {
            AbsoluteSizeSpan[] current = e.getSpans(styleStart, end, AbsoluteSizeSpan.class);

            for (int i = 0; i < current.length; i++) {
                e.removeSpan(current[i]);
            }

            e.setSpan(ref, styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text color counterpart of the size overload.
     */
    public void handleFontFormat(Editable e, int end, ForegroundColorSpan ref) {
        try {
            ForegroundColorSpan[] current = e.getSpans(styleStart, end, ForegroundColorSpan.class);

            for (int i = 0; i < current.length; i++) {
                e.removeSpan(current[i]);
            }

            e.setSpan(ref, styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Background color counterpart of the size overload.
     */
    public void handleFontFormat(Editable e, int end, BackgroundColorSpan ref) {
        try {
            BackgroundColorSpan[] current = e.getSpans(styleStart, end, BackgroundColorSpan.class);

            for (int i = 0; i < current.length; i++) {
                e.removeSpan(current[i]);
            }

            e.setSpan(ref, styleStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * styleStart <= end holds here, so applyFormat takes its line-start branch and rebuilds
     * bullets from the newline before styleStart to end.
     */
    public void handleFormat(Editable e, int end, BulletSpan ref) {
        try {
            applyFormat(ref, styleStart, end);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets styleStart to the last newline of the whole text and removes the bullets overlapping
     * from there to end. While textBullet is on, it sets one-character bullets: at 0..1 when no
     * newline precedes styleStart, then one after each newline from the previous line onward,
     * stopping at an empty last piece. Finally it sets the text back into the EditText and moves
     * the cursor to the end.
     */
    public void handleFormatOld(Editable e, int end, BulletSpan ref) {
        try {
            styleStart = e.toString().lastIndexOf("\n");
            if (styleStart == -1) {
                styleStart = 0;
            }

            BulletSpan[] current = e.getSpans(styleStart, end, BulletSpan.class);

            for (int i = 0; i < current.length; i++) {
                e.removeSpan(current[i]);
            }

            if (textBullet) {
                Spannable text = editText.getText();

                String currentText = editText.getText().toString();
                String substring = currentText.substring(0, styleStart);
                int lastLine = substring.lastIndexOf("\n");
                if (lastLine == -1) {
                    text.setSpan(new BulletSpan(20), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lastLine = 0;
                }

                substring = editText.getText().toString()
                        .substring(lastLine, end);
                String[] lines = TextUtils.split(substring, "\n");

                int from = lastLine;

                for (int i = 0; i < lines.length; i++) {
                    from += lines[i].length() + 1;
                    if (lines.length == i + 1 && lines[i].length() == 0) {
                        break;
                    }

                    text.setSpan(new BulletSpan(20), from, from + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                editText.setText(text);
                editText.setSelection(editText.getText().length());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
