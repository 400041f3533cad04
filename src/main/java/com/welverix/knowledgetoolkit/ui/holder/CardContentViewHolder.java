/*
 * Binds one row of a card-content list, with its nested list of children and a row of control
 * buttons. A row may hold plain content, a Question, the Options group of a Question or a single
 * Option. The constructor looks up the views and sends every click to onClick, which dispatches to
 * test-mode handling (choosing answers and sharing) or to editor handling (add, move, hide,
 * delete, export, mute, settings, open editor). Shared state lives in the owning adapter, reached
 * through getParent(), and in that adapter's getParent() activity: test and result flags, the
 * top-level adapter and list, and the result data. Edits change the model tree first, then mirror
 * the change in the adapter's list, save the enclosing Title through CardMainActivity.storeTitle
 * and refresh the list.
 */
package com.welverix.knowledgetoolkit.ui.holder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Option;
import com.welverix.knowledgetoolkit.model.Options;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.Text;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.UrlContent;
import com.welverix.knowledgetoolkit.ui.activity.AlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.CardContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.ui.adapter.DataContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements OnClickListener itself, so one onClick serves every clickable view in the row and the
 * view id decides the action.
 */
public class CardContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Index of this row in the adapter's list, set through setViewPosition. Delete, move,
     * scrolling, opening the editor and result lookup all read it, so it must match the row's
     * index in getmData() and in the model parent's children.
     */
    private int viewPosition;
    /**
     * Adapter that owns this row; its getParent() is the hosting activity that every handler uses
     * for test flags, the top-level list and saving.
     */
    private CardContentRecyclerViewAdapter parent;
    private TextView title;
    private ImageButton hideShow, moveUp, moveDown;
    /**
     * Holds the nested child list; it is shown or hidden to follow the content's show flag.
     */
    private LinearLayout cardContents;
    private LinearLayout item;
    private ImageButton delete;
    private ImageButton export;
    private RecyclerView recyclerView;
    /**
     * Panel that the settings button toggles; hideSettings closes it on every setup and before the
     * editor opens.
     */
    private LinearLayout controlButton1;
    private LinearLayout titleParent;
    private ImageButton settingButton;
    private CardContent cardContent;
    private Button addData;
    private Button resultStatus;
    private ImageButton share;
    private ImageButton shareButton;
    private ImageButton mute;
    private RadioButton optionRadioButton;
    private CheckBox optionCheckBox;
    private ImageButton solo;
    private LinearLayout optionCheckBoxParent;
    private LinearLayout optionRadioButtonParent;
    private View cardHolder;
    private FrameLayout addOptionParent;


    /**
     * Looks up the child views, applies visibility that depends on the content type and registers
     * this holder as their click listener. Any exception is printed, and the holder stays only
     * partly set up.
     */
    public CardContentViewHolder(View viewParent, final CardContent cardContent) {
        super(viewParent);
        try {
            this.cardContent = cardContent;
            title = viewParent.findViewById(R.id.card_content_title);
            title.setText(cardContent.getName());
            hideShow = viewParent.findViewById(R.id.card_hide_show_button);
            moveDown = (ImageButton) viewParent.findViewById(R.id.card_move_down);
            moveUp = (ImageButton) viewParent.findViewById(R.id.card_move_up);
            cardContents = viewParent.findViewById(R.id.card_contents);
            recyclerView = viewParent.findViewById(R.id.data_content_list);
            resultStatus = viewParent.findViewById(R.id.result_status);
            addOptionParent = viewParent.findViewById(R.id.add_data_parent);
            titleParent = viewParent.findViewById(R.id.title_parent);
            mute = viewParent.findViewById(R.id.mute_item);
            export = viewParent.findViewById(R.id.export_item);
            share = viewParent.findViewById(R.id.share_item);
            delete = viewParent.findViewById(R.id.delete_item);
            settingButton = viewParent.findViewById(R.id.setting_item);
            shareButton = viewParent.findViewById(R.id.share_item_1);
            controlButton1 = viewParent.findViewById(R.id.control_item_1);
            item = viewParent.findViewById(R.id.card_content_item);
            addData = viewParent.findViewById(R.id.add_data);
            optionCheckBox = viewParent.findViewById(R.id.optionCheckbox);
            optionCheckBoxParent = viewParent.findViewById(R.id.optionCheckboxParent);
            optionRadioButton = viewParent.findViewById(R.id.optionRadioButton);
            optionRadioButtonParent = viewParent.findViewById(R.id.optionRadioButtonParent);

            // An Option row never shows the mute button; updateMute also returns early for an
            // Option.
            if(cardContent instanceof Option) {
                mute.setVisibility(View.GONE);
            }
            // Only an Options group gets the add button, and only while it has fewer than 20
            // options: 19 options show it, 20 do not.
            if(cardContent instanceof Options && cardContent.getChildren().size() < 20){
                addData.setVisibility(View.VISIBLE);
            } else {
                addData.setVisibility(View.GONE);
            }
            mute.setOnClickListener(this);
            share.setOnClickListener(this);
            export.setOnClickListener(this);
            delete.setOnClickListener(this);
            hideShow.setOnClickListener(this);
            moveDown.setOnClickListener(this);
            moveUp.setOnClickListener(this);
            settingButton.setOnClickListener(this);
            addData.setOnClickListener(this);
            optionRadioButton.setOnClickListener(this);
            optionCheckBox.setOnClickListener(this);
            item.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            addOptionParent.setOnClickListener(this);

            // just add click listener
            recyclerView.setOnClickListener(this);
            cardContents.setOnClickListener(this);

            // Children of a Question get no settings panel; updatepreCardContentData also hides it
            // on alert and test screens.
            if (cardContent.getParent() instanceof Question){
                settingButton.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches by view id. In test mode with results shown, every click except the two share
     * buttons is ignored. While a test is being taken, share and the option controls work, and a
     * tap anywhere else on an Option row toggles whichever control updatepreCardContentData made
     * visible. Outside test mode each control maps to one handler, and any other view, including
     * the row body and the nested list, opens the editor.
     */
    @Override
    public void onClick(View view) {
        try {
            if (getParent().getParent().isTest()) {

                if (view.getId() != R.id.share_item && view.getId() != R.id.share_item_1 && getParent().getParent().isShowingResult()) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.share_item:
                    case R.id.share_item_1:
                        handleShareButtonClick();
                        break;
                    case R.id.optionCheckbox:
                        handleOptionCheckboxText();
                        break;
                    case R.id.optionRadioButton:
                        handleOptionRadioButton();
                        break;
                    default:
                        if (cardContent instanceof Option) {
                            if (optionRadioButton.getVisibility() == View.VISIBLE) {
                                handleOptionRadioButton();
                            } else if (optionCheckBox.getVisibility() == View.VISIBLE) {
                                handleOptionCheckboxText();
                            }
                        }
                        break;
                }
            } else {

                switch (view.getId()) {
                    case R.id.add_data:
                        handleAddOption();
                        break;
                    case R.id.add_data_parent: // the container itself does nothing on click
                        break;
                    // The model decides the checkbox here, not the tap. The editor handler
                    // restores the option's stored correct-answer flag and then opens the editor,
                    // so this row never changes correctness in editor mode.
                    case R.id.optionCheckbox:
                        handleOptionCheckboxEditor();
                        handleItemClick();
                        break;
                    // Same as the checkbox: restore the radio button from the model, then open the
                    // editor.
                    case R.id.optionRadioButton:
                        handleOptionRadioButtonEditor();
                        handleItemClick();
                        break;
                    case R.id.share_item_1:
                    case R.id.share_item:
                        handleShareButtonClick();
                        break;
                    case R.id.card_move_down:
                        handleMoveDownButtonClick();
                        break;
                    case R.id.card_move_up:
                        handleMoveUpButtonClick();
                        break;
                    case R.id.card_hide_show_button:
                        handleHideShowButtonClick();
                        break;
                    case R.id.delete_item:
                        handleDeleteButtonClick();
                        break;
                    case R.id.export_item:
                        handleExportButtonClick();
                        break;
                    case R.id.setting_item:
                        handleSettings();
                        break;
                    case R.id.mute_item:
                        handleMuteButtonClick();
                        break;
                    default:
                        handleItemClick();
                        break;

                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Flips the mute flag, redraws the icon and saves. The cast requires the content's grandparent
     * to be the Title that owns the file.
     */
    public void handleMuteButtonClick() {
        try {
            cardContent.setMute(!cardContent.isMute());
            updateMute();
            CardMainActivity.storeTitle(((Title) cardContent.getParent().getParent()).getFilePath(), (Title) cardContent.getParent().getParent(), getParent().getParent());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the mute-on or mute-off drawable for the current flag. Does nothing when the button is
     * missing or the row is an Option.
     */
    public void updateMute() {
        try {
            if (mute == null) {
                return;
            }
            if (cardContent instanceof Option) {
                return;
            }
            Uri uri;
            // Setting the image to null first forces a reload, because ImageView skips a call with
            // the same URI.
            if (cardContent.isMute()) {
                uri = Uri.parse("android.resource://" + getParent().getParent().getPackageName() + "/" + R.drawable.ic_content_mute_on);
            } else {
                uri = Uri.parse("android.resource://" + getParent().getParent().getPackageName() + "/" + R.drawable.ic_content_mute_off);
            }
            getMute().setImageURI(null);
            getMute().setImageURI(uri);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Editor-mode reset: makes the checkbox show the stored correct-answer flag again, undoing the
     * check change the tap just made.
     */
    public void handleOptionCheckboxEditor() {
        try {
            Option option = (Option) cardContent;
            if (option.isCorrectAnswer()) {
                optionCheckBox.setChecked(true);
            } else {
                optionCheckBox.setChecked(false);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The same reset for the radio button, so in editor mode a tap never changes which option is
     * marked correct.
     */
    public void handleOptionRadioButtonEditor(){
        try{
            Option option = (Option) cardContent;
            if (option.isCorrectAnswer()) {
                optionRadioButton.setChecked(true);
            } else {
                optionRadioButton.setChecked(false);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies the checkbox's current checked state into the option, then redraws the whole
     * top-level list so sibling rows reflect it.
     */
    public void handleOptionCheckbox() {
        try {
            Option option = (Option) cardContent;
            if (optionCheckBox.isChecked()) {
                option.setCorrectAnswer(true);
            } else {
                option.setCorrectAnswer(false);
            }
            getParent().getParent().getAdapter().notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Test-mode checkbox handling: flips the option's flag and sets the checkbox to match, so
     * tapping the checkbox or the row body gives the same result. Sibling options are left as they
     * are, and only this row's view changes, so no list refresh follows.
     */
    public void handleOptionCheckboxText(){
        try{
            Option option = (Option) cardContent;
            if (option.isCorrectAnswer()) {
                option.setCorrectAnswer(false);
                optionCheckBox.setChecked(false);
            } else {
                option.setCorrectAnswer(true);
                optionCheckBox.setChecked(true);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Single-answer selection: walks every sibling in the same Options group, marks this option
     * correct and clears the rest. It then refreshes the top-level list so the other rows uncheck
     * their radio buttons. Each sibling is cast to Option, so the group's children must all be
     * Options. Example: options A, B, C with A marked; tapping C leaves only C marked.
     */
    public void handleOptionRadioButton(){
        try{
            Option option = (Option) cardContent;
            for (InfoBase infoBase : cardContent.getParent().getChildren()) {
                Option optionChild = (Option) infoBase;
                if (option == optionChild) {
                    option.setCorrectAnswer(true);
                } else {
                    optionChild.setCorrectAnswer(false);
                }
            }
            getParent().getParent().getAdapter().notifyDataSetChanged();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Opens the data-content editor with request code 600 and encodes in extras where the content
     * sits. position is the top-level card content index, QUESTION is the index inside the
     * Question (1 for the Options group and its options, -1 outside a Question), and OPTION is the
     * option index or -1. Example: an Option at row 2 under a Question at top-level row 4 sends
     * position 4, QUESTION 1, OPTION 2.
     */
    public void handleItemClick() {
        try {
            hideSettings();
            Intent intent = new Intent(getParent().getParent(), DataContentMainActivity.class);
            intent.putExtra("OPTION", -1);
            if (cardContent instanceof Option) {
                intent.putExtra("position", getParent().getCardContentPosition());
                intent.putExtra("QUESTION", 1);
                intent.putExtra("OPTION", viewPosition);
            } else if (cardContent instanceof Options) {
                intent.putExtra("position", getParent().getCardContentPosition());
                intent.putExtra("QUESTION", 1);
                intent.putExtra("OPTION", 0);
            } else if (cardContent.getParent() instanceof Question) {
                intent.putExtra("QUESTION", viewPosition);
                intent.putExtra("position", getParent().getCardContentPosition());
            } else if (cardContent instanceof Question) {
                intent.putExtra("position", viewPosition);
                intent.putExtra("QUESTION", 0);
            } else {
                intent.putExtra("QUESTION", -1);
                intent.putExtra("position", viewPosition);
            }
            intent.putExtra("CARD_ID", getParent().getParent().getCardId());
            // On the alert screen the position extra is replaced by the activity's card content
            // id, whichever branch above set it.
            if (getParent().getParent() instanceof AlertActivity){
                intent.putExtra("TYPE_ALERT", true);
                intent.putExtra("position", ((AlertActivity) getParent().getParent()).getCardContentId());
            }
            getParent().getParent().startActivityForResult(intent, 600);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the control panel. The settings button is gray while the panel is open and white
     * while it is closed.
     */
    public void handleSettings() {
        try {
            if (controlButton1.getVisibility() == View.VISIBLE) {
                settingButton.setBackgroundColor(ContextCompat.getColor(getParent().getParent(), R.color.colorWhite));
                controlButton1.setVisibility(View.GONE);
            } else {
                settingButton.setBackgroundColor(ContextCompat.getColor(getParent().getParent(), R.color.colorGray));
                controlButton1.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Requires cardContent to be an Options group, the only kind that shows the add button. It
     * appends a new Option built with this group, redraws the list and saves the Title three
     * levels up. It then scrolls the top-level list to the last index of this row's adapter data.
     */
    public void handleAddOption() {
        try {
            System.out.println("clicked handleAddOption");
            Option option = new Option((Options) cardContent);
            cardContent.getChildren().add(option);
            getParent().getParent().getAdapter().notifyDataSetChanged();

            CardMainActivity.storeTitle(((Title) cardContent.getParent().getParent().getParent()).getFilePath(), (Title) cardContent.getParent().getParent().getParent(), getParent().getParent());

            getParent().getParent().getRecyclerView().scrollToPosition(getParent().getmData().size() - 1);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Closes the control panel and resets the settings button to white; called on setup and before
     * the editor opens.
     */
    public void hideSettings() {
        try {
            settingButton.setBackgroundColor(ContextCompat.getColor(getParent().getParent(), R.color.colorWhite));
            controlButton1.setVisibility(View.GONE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows or hides the nested child list to match the show flag and swaps the icon, clearing it
     * first as updateMute does. It then scrolls the top-level list to this row after its height
     * changes.
     */
    public void updateShowHide() {
        try {
            Uri uri;
            if (cardContent.isShow()) {
                uri = Uri.parse("android.resource://" + getParent().getParent().getPackageName() + "/" + R.drawable.ic_content_shown);
                cardContents.setVisibility(View.VISIBLE);
            } else {
                uri = Uri.parse("android.resource://" + getParent().getParent().getPackageName() + "/" + R.drawable.ic_content_hidden);
                cardContents.setVisibility(View.GONE);
            }
            hideShow.setImageURI(null);
            hideShow.setImageURI(uri);
            getParent().getParent().getRecyclerView().scrollToPosition(viewPosition);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shares this row's content from the hosting activity with no header or footer override.
     */
    public void handleShareButtonClick() {
        try {
            handleShareButtonClickCommon(cardContent, getParent().getParent(), null, null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds share text for a content and hands it to AlertActivity.share. If the card has an SKU
     * item that is not exportable, a toast appears instead. When the content itself was written
     * fully as text, getShareData goes on with the contents that follow it. Otherwise the text
     * ends where appendShareData stopped, and that partial text is still shared.
     */
    public static void handleShareButtonClickCommon(InfoBase infobase, Activity activity, String header, String footer) {
        try {
            if (DataContentViewHolder.getCard(infobase).getSkuItem() != null && !DataContentViewHolder.getCard(infobase).getSkuItem().isExportable()) {
                Toast.makeText(activity, "Sharing of this Card content is not allowed", Toast.LENGTH_LONG).show();
                return;
            }

            StringBuffer sb = new StringBuffer();

            boolean available = appendShareData(sb, infobase, header, footer);
            if (available) {
                getShareData(infobase, sb, activity);
            }

            AlertActivity.share(sb.toString(), activity);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Appends the contents that follow infoBase inside its Question, so sharing one part carries
     * on through the rest of that Question. It stops at the first content that appendShareData
     * cannot finish. Children of a Question are handled by index: 1 is its Options group and 2 is
     * the content after it.
     */
    public static void getShareData(InfoBase infoBase, StringBuffer sb, Activity activity){
        try {
            boolean exceedLimit = false;
            //check for question first
            if (infoBase.getParent().getParent() instanceof Question) {
                InfoBase qContent = infoBase.getParent();
                for (int j = qContent.getChildren().indexOf(infoBase) + 1; j < qContent.getChildren().size(); j++) {
                    InfoBase qp = qContent.getChildren().get(j);
                    boolean ok = appendShareData(sb, qp, activity);
                    if (!ok) {
                        exceedLimit = true;
                        break;
                    }
                }
            }

            //check for options or question directly
            if (!exceedLimit && (infoBase.getParent() instanceof Question)) {
                InfoBase qContent = infoBase.getParent();
                int x = qContent.getChildren().indexOf(infoBase) + 1;
                if (x < 3) {
                    if(x == 1){
                        InfoBase next1 = qContent.getChildren().get(x);
                        boolean ok = appendShareData(sb, next1, activity);
                        if (!ok) {
                            exceedLimit = true;
                        } else {
                            InfoBase next2 = qContent.getChildren().get(x + 1);
                            boolean ok2 = appendShareData(sb, next2, activity);
                            if (!ok2) {
                                exceedLimit = true;
                            }
                        }
                    }
                }
            }

            //check for one above after option
            if (!exceedLimit && (infoBase.getParent().getParent() instanceof Question)) {
                InfoBase qContent = infoBase.getParent().getParent();
                InfoBase option = infoBase.getParent();
                int x = qContent.getChildren().indexOf(option) + 1;
                if (x < 3) {
                    boolean ok = appendShareData(sb, qContent.getChildren().get(x), activity);
                    if (!ok) {
                        exceedLimit = true;
                    }
                }
            }

            //prepare for next card content.
            if (infoBase instanceof Option) {
                // Both branches move infoBase to the Question's child 2, so the footer test below
                // checks the end of the Question rather than the shared item.
                infoBase = infoBase.getParent().getParent().getChildren().get(2);
            } else if (infoBase.getParent() instanceof Question) {
                infoBase = infoBase.getParent().getChildren().get(2);
            }

            // On the alert screen the footer is added once, at the very end. This needs all of:
            // the whole text was appended, the final content ends in text according to
            // isLastElementTextFrom, and the footer is set and non-empty.
            if (activity instanceof AlertActivity && AlertActivity.isLastElementTextFrom(infoBase, infoBase.getChildren().size() - 1)) {
                if (!exceedLimit && AlertActivity.getRa().getFooter() != null && !AlertActivity.getRa().getFooter().equals("")) {
                    sb.append(AlertActivity.getRa().getFooter() + "\n");
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Overload used while continuing a share. It passes no header; on the alert screen it passes
     * that screen's footer, elsewhere none.
     */
    public static boolean appendShareData(StringBuffer sb, InfoBase child, Activity activity){
        if (activity instanceof AlertActivity) {
            return appendShareData(sb, child, null, AlertActivity.getRa().getFooter());
        } else {
            return appendShareData(sb, child, null, null);
        }
    }

    // false means the content could not be fully appended as text
    public static boolean appendShareData(StringBuffer sb, InfoBase infobase, String header, String footer){
        // Writes infobase as lines of text. A Text gives its content, and a named item gives its
        // name (or the header in its place). A Question, Options or Option recurses into its
        // children, and any other content writes its Text children up to the first non-Text child.
        // A UrlContent writes nothing and returns false. Example: Question Q with Text a and
        // Options O holding Option A with Text x yields lines Q, a, O, A, x and returns true.
        try {
            if(infobase instanceof Text) {
                sb.append(((Text) infobase).getTextContent().toString() + "\n");
                return true;
            }
            if (infobase.getName() != null && !(infobase instanceof UrlContent)) {
                // The header replaces only the first name written at this level. Clearing it makes
                // the recursive calls below receive null; if this item has no name, each recursive
                // call still receives the header.
                if (header != null) {
                    sb.append(header + "\n");
                    header = null;
                } else {
                    sb.append(infobase.getName() + "\n");
                }
            }
            if (infobase instanceof UrlContent) {
                return false;
            }
            for (InfoBase child : infobase.getChildren()) {
                if (child instanceof Text) {
                    sb.append(((Text) child).getTextContent().toString() + "\n");
                }else if((infobase instanceof Question) || (infobase instanceof Options) || (infobase instanceof Option)){
                    boolean ok = appendShareData(sb, child, header, footer);
                    if(!ok){
                        return false;
                    }
                } else {
                    // Outside a Question, Options or Option, a non-Text child ends the walk with
                    // false, and later children are not written.
                    return false;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Reached after every child was written, and also after a caught exception.
        return true;
    }


    /**
     * Writes this content to a .cclac file in the export directory through FileUtil.exportObject
     * under the key cardContent. The content is stored on the activity before the permission
     * check. When requestWritePermissionNew returns true, this method stops without writing. It
     * also stops with a toast when the card's SKU item forbids export or no export directory
     * exists.
     */
    public void handleExportButtonClick(){
        try {
            if (DataContentViewHolder.getCard(cardContent).getSkuItem() != null && !DataContentViewHolder.getCard(cardContent).getSkuItem().isExportable()) {
                Toast.makeText(getParent().getParent(), "Export of this Card content is not allowed", Toast.LENGTH_LONG).show();
                return;
            }
            // Non-word characters in the name become underscores, and the current time in
            // milliseconds gives exports made at different times different names. Example: the
            // name My card! gives Card_Content_My_card__, then the milliseconds, then .cclac.
            String fileName = "Card_Content_" + cardContent.getName().replaceAll("\\W", "_") + "_" + (new Date().getTime()) + ".cclac";
            getParent().getParent().setCardContentToExport(cardContent);
            if(FileUtil.requestWritePermissionNew(getParent().getParent(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, fileName)){
                return;
            }
            File dir = DeviceUtil.getExportStorageDir();
            if(dir == null){
                Toast.makeText(getParent().getParent(), "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
                return;
            }

            String dFilePath = dir + File.separator + fileName;
            File dFile = new File(dFilePath);
            // The activity also keeps the target file.
            getParent().getParent().setdFile(dFile);
            FileUtil.exportObject(getParent().getParent(), cardContent, dFile, "cardContent");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then removes the content at getViewPosition() from both the model and
     * the adapter, so both lists must hold it at the same index. It then saves the enclosing Title
     * (four levels up for an Option, two otherwise), deletes the media files the content refers to
     * and shows a toast.
     */
    public void handleDeleteButtonClick() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParent().getParent());
            alertDialogBuilder.setTitle("Do you really want to delete this " + (cardContent instanceof Option ? "Option" : "Card content") + ": " + cardContent.getName() + " ? ");
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Both lists shrink before notifyItemRemoved, so the adapter's item
                            // count already matches when RecyclerView processes the removal.
                            cardContent.getParent().getChildren().remove(getViewPosition());
                            getParent().getmData().remove(getViewPosition());

                            getParent().notifyItemRemoved(getViewPosition());


                            if (cardContent instanceof Option) {
                                // An Option's Title sits four parents up. A full refresh follows
                                // because the remaining options' indices, and the delete buttons
                                // that depend on them, have shifted.
                                CardMainActivity.storeTitle(((Title) cardContent.getParent().getParent().getParent().getParent()).getFilePath(), (Title) cardContent.getParent().getParent().getParent().getParent(), getParent().getParent());
                                getParent().getParent().getAdapter().notifyDataSetChanged();
                            } else {
                                CardMainActivity.storeTitle(((Title) cardContent.getParent().getParent()).getFilePath(), (Title) cardContent.getParent().getParent(), getParent().getParent());
                            }


                            // Files referred to by the removed content are deleted only after the
                            // confirmation and the save.
                            ArrayList<String> files = new ArrayList<>();
                            FileUtil.getMediaFiles(cardContent, getParent().getParent(), files);
                            FileUtil.deleteFiles(files);

                            Toast.makeText(getParent().getParent(), "Deleted " + (cardContent instanceof Option ? "Option" : "Card content") + ": " + cardContent.getName(), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.show();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Flips the show flag, updates the row and saves the Title found by
     * DataContentViewHolder.getTitle.
     */
    public void handleHideShowButtonClick() {
        try
        {
            cardContent.setShow(!cardContent.isShow());
            updateShowHide();
            CardMainActivity.storeTitle(DataContentViewHolder.getTitle(cardContent).getFilePath(), DataContentViewHolder.getTitle(cardContent), getParent().getParent());

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setupScoreDrawable(){
    }

    /**
     * Sets which controls the row shows, and their state, from the content type, the screen
     * (editor, alert, test, test results) and the model. It is called from setupCardContentView
     * and updateCardData.
     */
    public void updatepreCardContentData() {
        // Outside a running test, a row that is not the first child of its Question or Options
        // gets the extra share button when the content before it ends in a non-Text child.
        if (!getParent().getParent().isTest() || (getParent().getParent().isTest() && getParent().getParent().isShowingResult())) {
            if ((cardContent.getParent() instanceof Options || cardContent.getParent() instanceof Question)) {
                int index = cardContent.getParent().getChildren().indexOf(cardContent);
                if (index != 0) {
                    // For the child right after a Question's Options group (index 2), the content
                    // before it is the last child of the last option's last content.
                    if (cardContent.getParent() instanceof Question && index - 1 == 1) {
                        InfoBase lastOption = cardContent.getParent().getChildren().get(1).getChildren().get(cardContent.getParent().getChildren().get(1).getChildren().size() - 1);
                        if (lastOption.getChildren().size() > 0) {
                            InfoBase lastOptionContent = lastOption.getChildren().get(lastOption.getChildren().size() - 1);
                            if (lastOptionContent.getChildren().size() > 0) {
                                if (!((lastOptionContent.getChildren().get(lastOptionContent.getChildren().size() - 1)) instanceof Text)) {
                                    shareButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        InfoBase previousSibling = cardContent.getParent().getChildren().get(index - 1);
                        if (previousSibling.getChildren().size() > 0) {
                            if (!((previousSibling.getChildren().get(previousSibling.getChildren().size() - 1)) instanceof Text)) {
                                shareButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }



        // On the alert screen there is no settings panel. A Question, or a KnowledgeContent
        // outside a Question, also hides its title bar.
        if (getParent().getParent() instanceof AlertActivity){
            settingButton.setVisibility(View.GONE);
            if (cardContent instanceof Question || (cardContent instanceof KnowledgeContent && !(cardContent.getParent() instanceof Question))) {
                title.setVisibility(View.GONE);
                titleParent.setVisibility(View.GONE);
            }
        }

        if (getParent().getParent().isTest()) {
            settingButton.setVisibility(View.GONE); //test will never have settings
            addData.setVisibility(View.GONE); //test will never have add options

            // Option rows show checkboxes when several answers are allowed and radio buttons
            // otherwise. While answering, the activity's flag decides; with results shown, the
            // Options group itself decides.
            if (cardContent.getParent() instanceof Options) {
                if( (!getParent().getParent().isShowingResult() && getParent().getParent().getHasMoreThanOneAnswer()) || (getParent().getParent().isShowingResult() && ((Options) cardContent.getParent()).hasMoreThanOneAnswer())){
                    optionCheckBox.setVisibility(View.VISIBLE);
                    optionCheckBoxParent.setVisibility(View.VISIBLE);

                    // With results shown, the control is read-only. qindex locates the Question
                    // among the result questions, and oindex locates the option in its group. The
                    // option at oindex in child 1 of the matching answer is compared with this
                    // one. The control turns green when this option is marked correct. The parent
                    // turns green when both are marked and red when only one is.
                    if(getParent().getParent().isShowingResult()) {
                        int qindex = getParent().getParent().getResult().getQuestions().indexOf(cardContent.getParent().getParent());
                        int oindex = cardContent.getParent().getChildren().indexOf(cardContent);
                        optionCheckBox.setEnabled(false);
                        Option option = (Option) cardContent;
                        if(option.isCorrectAnswer()){
                            optionCheckBox.setChecked(true);
                            if(getParent().getParent().isShowingResult()) {
                                optionCheckBox.setBackgroundColor(Color.GREEN);
                                InfoBase answerOptions = getParent().getParent().getResult().getAnswers().get(qindex).getChildren().get(1);
                                Option answerOption = (Option) answerOptions.getChildren().get(oindex);
                                if(answerOption.isCorrectAnswer()){
                                    optionCheckBoxParent.setBackgroundColor(Color.GREEN);
                                } else {
                                    optionCheckBoxParent.setBackgroundColor(Color.RED);
                                }
                            }
                        } else {
                            if(getParent().getParent().isShowingResult()) {
                                InfoBase answerOptions = getParent().getParent().getResult().getAnswers().get(qindex).getChildren().get(1);
                                Option answerOption = (Option) answerOptions.getChildren().get(oindex);
                                if(answerOption.isCorrectAnswer()){
                                    optionCheckBoxParent.setBackgroundColor(Color.RED);
                                    optionCheckBox.setChecked(false);
                                } else {
                                    optionCheckBox.setChecked(false);
                                }
                            } else {
                                optionCheckBox.setChecked(false);
                            }

                        }
                    }
                } else {
                    // Radio case: the same colour rules as the checkboxes. The checked state is
                    // also set from the model while answering, so the refresh after
                    // handleOptionRadioButton unchecks the other options.
                    optionRadioButton.setVisibility(View.VISIBLE);
                    optionRadioButtonParent.setVisibility(View.VISIBLE);

                    if(getParent().getParent().isShowingResult()) {
                        optionRadioButton.setEnabled(false);
                    }

                    Option option = (Option) cardContent;
                    if(option.isCorrectAnswer()){
                        optionRadioButton.setChecked(true);
                        if(getParent().getParent().isShowingResult()) {
                            int qindex = getParent().getParent().getResult().getQuestions().indexOf(cardContent.getParent().getParent());
                            int oindex = cardContent.getParent().getChildren().indexOf(cardContent);
                            optionRadioButton.setBackgroundColor(Color.GREEN);
                            InfoBase answerOptions = getParent().getParent().getResult().getAnswers().get(qindex).getChildren().get(1);
                            Option answerOption = (Option) answerOptions.getChildren().get(oindex);
                            if(answerOption.isCorrectAnswer()){
                                optionRadioButtonParent.setBackgroundColor(Color.GREEN);
                            }else{
                                optionRadioButtonParent.setBackgroundColor(Color.RED);
                            }
                        }
                    } else {
                        if(getParent().getParent().isShowingResult()) {
                            int qindex = getParent().getParent().getResult().getQuestions().indexOf(cardContent.getParent().getParent());
                            int oindex = cardContent.getParent().getChildren().indexOf(cardContent);
                            InfoBase answerOptions = getParent().getParent().getResult().getAnswers().get(qindex).getChildren().get(1);
                            Option answerOption = (Option) answerOptions.getChildren().get(oindex);
                            if(answerOption.isCorrectAnswer()){
                                optionRadioButtonParent.setBackgroundColor(Color.RED);
                            }
                        }
                        optionRadioButton.setChecked(false);
                    }
                }
            }

            // A Question row with results shown displays its status bar and, outside the alert
            // screen, the share button. viewPosition indexes the result questions and answers
            // directly, so rows must be in result order. The bar turns red when Question.isCorrect
            // reports the answer wrong.
            if (cardContent instanceof Question && getParent().getParent().isShowingResult()){

                resultStatus.setVisibility(View.VISIBLE);

                if(!(getParent().getParent() instanceof AlertActivity)) {
                    shareButton.setVisibility(View.VISIBLE);
                }

                int index = viewPosition;
                Question question = (Question) getParent().getParent().getResult().getQuestions().get(index);
                Question answer = (Question) getParent().getParent().getResult().getAnswers().get(index);
                boolean isCorrect = question.isCorrect(answer);
                if(!isCorrect) {
                    resultStatus.setBackgroundColor(Color.RED);
                }

            }

        } else {

            if (cardContent.getParent() instanceof Options){

                export.setVisibility(View.GONE); // options are never exportable

                if(((Options) cardContent.getParent()).hasMoreThanOneAnswer() ){
                    optionCheckBox.setVisibility(View.VISIBLE);
                    optionCheckBoxParent.setVisibility(View.VISIBLE);

                    Option option = (Option) cardContent;
                    if(option.isCorrectAnswer()){
                        optionCheckBox.setChecked(true);
                    } else {
                        optionCheckBox.setChecked(false);
                    }
                } else {
                    optionRadioButton.setVisibility(View.VISIBLE);
                    optionRadioButtonParent.setVisibility(View.VISIBLE);

                    Option option = (Option) cardContent;
                    if(option.isCorrectAnswer()){
                        optionRadioButton.setChecked(true);
                    } else {
                        optionRadioButton.setChecked(false);
                    }
                }
            }

            // The options at indices 0 and 1 never offer a delete button.
            if (cardContent.getParent() instanceof Options) {
                int index = cardContent.getParent().getChildren().indexOf(cardContent);
                if(index < 2){
                    delete.setVisibility(View.GONE);
                }
            }

            // The hide/show toggle appears only when there are children to hide.
            if (cardContent.getChildren().size() > 0) {
                hideShow.setVisibility(View.VISIBLE);
            } else {
                hideShow.setVisibility(View.GONE);
            }
            // A bound row shows its content's hidden or shown state, not the one it showed before.
            cardContents.setVisibility(cardContent.isShow() ? View.VISIBLE : View.GONE);
            hideShow.setImageResource(cardContent.isShow() ? R.drawable.ic_content_shown : R.drawable.ic_content_hidden);

            // The move arrows follow the model's own downAllowed and upAllowed checks.
            if (cardContent.downAllowed()) {
                moveDown.setVisibility(View.VISIBLE);
            } else {
                moveDown.setVisibility(View.GONE);
            }

            if (cardContent.upAllowed()) {
                moveUp.setVisibility(View.VISIBLE);
            } else {
                moveUp.setVisibility(View.GONE);
            }


            // Named content, or content with text, gets the regular share button, as decided by
            // shouldShareCommon.
            if(shouldShareCommon(cardContent, cardContent.getChildren(), cardContent.getName())) {
                share.setVisibility(View.VISIBLE);
            } else {
                share.setVisibility(View.GONE);
            }

            // When the extra share button and the settings button are both visible, the extra one
            // gives way to the regular share button. With only the extra one visible, both stay as
            // they are. Otherwise an Option row loses the regular share button.
            if(shareButton.getVisibility() == View.VISIBLE && settingButton.getVisibility() == View.VISIBLE){
                share.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
            } else if(shareButton.getVisibility() == View.VISIBLE){

            } else {
                if(cardContent instanceof Option){
                    share.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Re-applies this row's controls, then detaches and reattaches the top-level adapter with a
     * new LinearLayoutManager and notifies it. This makes the top-level list rebuild and rebind
     * every row.
     */
    public void updateCardData() {
        updatepreCardContentData();
        getParent().getParent().getRecyclerView().setAdapter(null);
        getParent().getParent().getRecyclerView().setLayoutManager(null);
        getParent().getParent().getRecyclerView().setAdapter(getParent().getParent().getAdapter());
        getParent().getParent().getRecyclerView().setLayoutManager(new LinearLayoutManager(getParent().getParent()));
        getParent().getParent().getAdapter().notifyDataSetChanged();
    }

    /**
     * Moves the content one place down in the model, then swaps the same two entries in the
     * adapter data so both orders stay equal, saves and refreshes. Example: at row 3, rows 3 and 4
     * trade places.
     */
    public void handleMoveDownButtonClick() {
        try{
            cardContent.downContent();
            Collections.swap(getParent().getmData(), viewPosition, viewPosition + 1);
            CardMainActivity.storeTitle(DataContentViewHolder.getTitle(cardContent).getFilePath(), DataContentViewHolder.getTitle(cardContent), getParent().getParent());
            getParent().getParent().getAdapter().notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of the move-down handler: at row 3, rows 3 and 2 trade places.
     */
    public void handleMoveUpButtonClick() {
        try {
            cardContent.upContent();
            Collections.swap(getParent().getmData(), viewPosition, viewPosition - 1);
            CardMainActivity.storeTitle(DataContentViewHolder.getTitle(cardContent).getFilePath(), DataContentViewHolder.getTitle(cardContent), getParent().getParent());
            getParent().getParent().getAdapter().notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The owning adapter. setParent must be called before any click or setup, since nearly every
     * method reaches the activity through it.
     */
    public CardContentRecyclerViewAdapter getParent() {
        return parent;
    }

    public void setParent(CardContentRecyclerViewAdapter parent) {
        this.parent = parent;
    }

    public ImageButton getMute() {
        return mute;
    }

    public void setMute(ImageButton mute) {
        this.mute = mute;
    }

    public CardContent getCardContent() {
        return cardContent;
    }

    public void setCardContent(CardContent cardContent) {
        this.cardContent = cardContent;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public void setViewPosition(int viewPosition) {
        this.viewPosition = viewPosition;
    }

    public RadioButton getOptionRadioButton() {
        return optionRadioButton;
    }

    public void setOptionRadioButton(RadioButton optionRadioButton) {
        this.optionRadioButton = optionRadioButton;
    }

    public LinearLayout getCardContents() {
        return cardContents;
    }

    public void setCardContents(LinearLayout cardContents) {
        this.cardContents = cardContents;
    }

    public ImageButton getSolo() {
        return solo;
    }

    public void setSolo(ImageButton solo) {
        this.solo = solo;
    }

    public ImageButton getExport() {
        return export;
    }

    public void setExport(ImageButton export) {
        this.export = export;
    }

    public ImageButton getDelete() {
        return delete;
    }

    public void setDelete(ImageButton delete) {
        this.delete = delete;
    }


    /**
     * Binds the row: title, controls, and a nested list chosen by type. A Question or Options
     * nests another card-content list; an Option or plain content nests a data-content list. The
     * top-level position flows down: a Question at row 4 gives its nested adapter 4, the Options
     * row inside passes 4 on, and each Option row reads 4 while giving its own row as the option
     * position.
     */
    public void setupCardContentView(){
        try {
            getTitle().setText(getCardContent().getName());
            getTitle().invalidate();
            updatepreCardContentData();

            LinearLayoutManager layoutManager = new LinearLayoutManager(getParent().getParent());
            recyclerView.setLayoutManager(layoutManager);
            if (cardContent instanceof Question) {
                CardContentRecyclerViewAdapter cardContentRecyclerViewAdapter = new CardContentRecyclerViewAdapter(getParent().getParent(), cardContent.getChildren());
                cardContentRecyclerViewAdapter.getmData().addAll(cardContent.getChildren());
                cardContentRecyclerViewAdapter.setCardContentPosition(viewPosition);
                // The owning adapter also records this Question's row as its card content
                // position.
                getParent().setCardContentPosition(viewPosition);
                recyclerView.setAdapter(cardContentRecyclerViewAdapter);
            } else if (cardContent instanceof Options) {
                int x = getParent().getCardContentPosition();
                CardContentRecyclerViewAdapter cardContentRecyclerViewAdapter = new CardContentRecyclerViewAdapter(getParent().getParent(), cardContent.getChildren());
                cardContentRecyclerViewAdapter.getmData().addAll(cardContent.getChildren());
                cardContentRecyclerViewAdapter.setCardContentPosition(x);
                recyclerView.setAdapter(cardContentRecyclerViewAdapter);
            } else if (cardContent instanceof Option) {
                DataContentRecyclerViewAdapter dataContentRecyclerViewAdapter = new DataContentRecyclerViewAdapter(getParent().getParent(), cardContent.getChildren());
                dataContentRecyclerViewAdapter.getmData().addAll(cardContent.getChildren());
                // Question position 1 is the Options group's place inside its Question.
                dataContentRecyclerViewAdapter.setCardContentQuestionPosition(1);
                dataContentRecyclerViewAdapter.setCardContentOptionPosition(viewPosition);
                dataContentRecyclerViewAdapter.setCardContentPosition(getParent().getCardContentPosition());
                recyclerView.setAdapter(dataContentRecyclerViewAdapter);
            } else {
                DataContentRecyclerViewAdapter dataContentRecyclerViewAdapter = new DataContentRecyclerViewAdapter(getParent().getParent(), cardContent.getChildren());
                dataContentRecyclerViewAdapter.getmData().addAll(cardContent.getChildren());
                dataContentRecyclerViewAdapter.setCardContentQuestionPosition(viewPosition);
                dataContentRecyclerViewAdapter.setCardContentPosition(getParent().getCardContentPosition());
                recyclerView.setAdapter(dataContentRecyclerViewAdapter);
            }


            // Every setup leaves the control panel closed.
            hideSettings();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns whether the regular share button applies. A non-empty name is enough. Otherwise the
     * children are scanned in order: a non-empty Text, or any child whose parent or grandparent is
     * a Question, gives true; an empty Text is skipped; any other child gives false. Example:
     * [empty Text, Text hi] gives true at the second child; [empty Text, non-Text child outside a
     * Question] gives false. No children, or an exception, also give false.
     */
    public static boolean shouldShareCommon(CardContent cardContent, List<InfoBase> infoBases, String name) {
        try {
            if (name != null && !name.equals("")) {
                return true;
            }

            int size = infoBases.size();
            for (int i = 0; i < size; i++) {
                if (infoBases.get(i) instanceof Text && !((Text) infoBases.get(i)).getTextContent().toString().equals("")) {
                    return true;
                }
                if ((infoBases.get(i).getParent() instanceof Question) || (infoBases.get(i).getParent().getParent() instanceof Question)) {
                    return true;
                }
                if (!(infoBases.get(i) instanceof Text)) {
                    return false;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }


}
