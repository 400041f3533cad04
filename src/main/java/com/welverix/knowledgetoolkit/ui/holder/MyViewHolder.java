/*
 * Binds one card row in a recycler list: the constructor looks up the title and action buttons
 * from the row view and sends all their clicks to onClick, which dispatches by view id. Every
 * action works through the adapter given by setParent and the activity that adapter returns from
 * getParent(), which launches the content and edit screens, receives the card to export and owns
 * the RecyclerView that updateCardData rebuilds. Changes to a card (mute, visibility, order,
 * deletion) are made on the card or its parent Title and then saved with
 * CardMainActivity.storeTitle. setParent and setViewPosition must be called before any click
 * arrives, since the handlers read parent and viewPosition. The handlers catch and print
 * exceptions instead of letting them propagate.
 */
package com.welverix.knowledgetoolkit.ui.holder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditCardActivity;
import com.welverix.knowledgetoolkit.ui.adapter.MyRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * controlButton is the panel of row actions toggled by the setting button; clicks on
     * cardTitleParent fall through to the default branch of onClick and open the card.
     */
    private LinearLayout controlButton, cardTitleParent;
    /**
     * The adapter's getParent() activity is the context for intents, dialogs, toasts and colors in
     * every handler, so a null parent makes each action fail inside its catch.
     */
    private MyRecyclerViewAdapter parent;
    private ImageButton edit, export, delete, mute, settingButton,solo;
    /**
     * Index of this card both in the adapter's data list and in the parent Title's children; it is
     * also sent as the CARD_ID extra, so the launched screens receive a position rather than a
     * separate id.
     */
    private int viewPosition;

    public MyRecyclerViewAdapter getParent() {
        return parent;
    }

    public void setParent(MyRecyclerViewAdapter parent) {
        this.parent = parent;
    }

    public ImageButton getMute() {
        return mute;
    }

    public void setMute(ImageButton mute) {
        this.mute = mute;
    }

    public Card getCard() {
        return card;
    }

    /**
     * Replacing the card does not refresh the title text; setupCardView does that.
     */
    public void setCard(Card cardData) {
        this.card = cardData;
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

    public ImageButton getSolo() {
        return solo;
    }

    public void setSolo(ImageButton solo) {
        this.solo = solo;
    }

    public ImageButton getEdit() {
        return edit;
    }

    public void setEdit(ImageButton edit) {
        this.edit = edit;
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

    private Card card;
    private TextView title;
    private View cardHolder;

    /**
     * cardData must be non-null because its name is read at once; if any lookup or call fails, the
     * exception is printed and the listeners after that point stay unset.
     */
    public MyViewHolder(View itemView, Card cardData) {
        super(itemView);
        try {
            this.card = cardData;
            this.title = itemView.findViewById(R.id.card_title);
            this.title.setText(cardData.getName());

            mute = itemView.findViewById(R.id.mute_item);
            edit = itemView.findViewById(R.id.edit_item);
            export = itemView.findViewById(R.id.export_item);
            delete = itemView.findViewById(R.id.delete_item);
            settingButton = itemView.findViewById(R.id.setting_item);
            controlButton = itemView.findViewById(R.id.control_item);
            cardTitleParent = itemView.findViewById(R.id.card_title_parent);


            // Seven views share this listener; the title and cardTitleParent have no case of their
            // own, so onClick treats them as a tap on the row.
            mute.setOnClickListener(this);
            edit.setOnClickListener(this);
            export.setOnClickListener(this);
            delete.setOnClickListener(this);
            this.title.setOnClickListener(this);
            settingButton.setOnClickListener(this);
            cardTitleParent.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupScoreDrawable() {
    }

    @Override
    public void onClick(View v) {
        try {
            // Any id other than the five listed, here the title or its parent layout, opens the
            // card's content screen.
            switch (v.getId()) {
                case R.id.edit_item:
                    handleEditButtonClick();
                    break;
                case R.id.mute_item:
                    handleMuteButtonClick();
                    break;
                case R.id.export_item:
                    handleExportButtonClick();
                    break;
                case R.id.delete_item:
                    handleDeleteButtonClick();
                    break;
                case R.id.setting_item:
                    handleSettings();
                    break;
                default:
                    handleItemClick();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleItemClick() {
        try {
            // Uses the same request code 600 as handleEditButtonClick.
            Intent intent = new Intent(parent.getParent(), CardContentMainActivity.class);
            intent.putExtra("CARD_ID", viewPosition);
            parent.getParent().startActivityForResult(intent, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSettings() {
        try {
            // Collapses the panel unconditionally, unlike handleSettings, so a rebound row always
            // starts closed.
            settingButton.setBackgroundColor(ContextCompat.getColor(parent.getParent(), R.color.colorWhite));
            controlButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSettings() {
        try {
            // The gray background marks the setting button while the panel is open; white marks it
            // closed.
            if (controlButton.getVisibility() == View.VISIBLE) {
                settingButton.setBackgroundColor(ContextCompat.getColor(parent.getParent(), R.color.colorWhite));
                controlButton.setVisibility(View.GONE);
            } else {
                settingButton.setBackgroundColor(ContextCompat.getColor(parent.getParent(), R.color.colorGray));
                controlButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMuteButtonClick() {
        try {
            // The flag is flipped first so updateMute draws the icon for the new state; if
            // getParent() is not a Title, the cast below throws and the flipped flag stays in
            // memory unsaved.
            card.setMute(!card.isMute());
            updateMute();
            CardMainActivity.storeTitle(((Title) card.getParent()).getFilePath(), (Title) card.getParent(), parent.getParent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleEditButtonClick() {
        try {
            // A null SKU item means no restriction; editing is blocked only when an SKU item
            // exists and reports not editable.
            if (card.getParent().getSkuItem() != null && !card.getParent().getSkuItem().isEditable()) {
                Toast.makeText(parent.getParent(), "Editing of this Card is not allowed", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(parent.getParent(), EditCardActivity.class);
            intent.putExtra("CARD_ID", viewPosition);
            parent.getParent().startActivityForResult(intent, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleExportButtonClick() {
        try {
            if (card.getParent().getSkuItem() != null && !card.getParent().getSkuItem().isExportable()) {
                Toast.makeText(parent.getParent(), "Export of this Card is not allowed", Toast.LENGTH_LONG).show();
                return;
            }

            // Each non-word character becomes an underscore, so a card named "My card!" gives
            // "Card_My_card__" followed by the current time in milliseconds and ".clac".
            String dFileName = "Card_" + card.getName().replaceAll("\\W", "_") + "_" + new Date().getTime() + ".clac";
            // The activity receives the card before the permission check, and in the branch below
            // also the destination file.
            parent.getParent().setCardToExport(card);

            // This method writes the file itself only when requestWritePermissionNew returns
            // false; when it returns true nothing more happens here.
            if (!FileUtil.requestWritePermissionNew(parent.getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE, dFileName)) {
                File exportStorageDir = DeviceUtil.getExportStorageDir();
                // A null export directory means external storage cannot be used, so the user is
                // told instead of a file being written.
                if (exportStorageDir != null) {
                    String dFilePath = exportStorageDir + File.separator + dFileName;
                    File dFile = new File(dFilePath);
                    parent.getParent().setdFile(dFile);
                    FileUtil.exportObject(parent.getParent(), card, dFile, "card");
                } else {
                    Toast.makeText(parent.getParent(), "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleDeleteButtonClick() {
        try {
            // Nothing is removed until the user confirms with OK.
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getParent());
            builder.setTitle("Do you really want to delete this card: " + card.getName() + " ? ");
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            //When the user clicks OK the card is removed and its media files are deleted
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The card is removed separately from its Title's children and from the
                    // adapter's list, and both must change for the list and the stored Title to
                    // agree.
                    if (card.getParent().getChildren().contains(card)) {
                        card.getParent().getChildren().remove(card);
                    }
                    parent.getmData().remove(card);
                    // Uses the stored viewPosition, which must equal the card's former index in
                    // the adapter's list for the right row to be animated out.
                    parent.notifyItemRemoved(getViewPosition());

                    // The Title is saved before the card's media files are removed from disk.
                    CardMainActivity.storeTitle(((Title) card.getParent()).getFilePath(), (Title) card.getParent(), parent.getParent());

                    ArrayList<String> files = new ArrayList<>();
                    // getMediaFiles fills the list with the card's media paths, which are then
                    // deleted.
                    FileUtil.getMediaFiles(card, parent.getParent(), files);
                    FileUtil.deleteFiles(files);
                    Toast.makeText(parent.getParent(), "Deleted card: " + card.getName(), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            //When the user click no button then dialog will cancel
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            //Finally show the dialog on the screen using builder
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no mute button has been bound.
     */
    public void updateMute() {
        try {
            if (
                    mute == null
            ) {
                return;
            }

            Uri uri = null;
            if (card.isMute()) {
                // Builds an android.resource URI from the package name and the drawable's resource
                // id, choosing the inactive ear icon when the card is muted.
                uri = Uri.parse("android.resource://" + parent.getParent().getPackageName() + "/" + R.drawable.icon_ear_deactive);
            } else {
                uri = Uri.parse("android.resource://" + parent.getParent().getPackageName() + "/" + R.drawable.icon_ear_active);
            }
            // Clearing the image first makes the ImageView load the icon again even when the URI
            // is the same as before.
            getMute().setImageURI(null);
            getMute().setImageURI(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the card's show flag, saves the Title, then rebuilds the whole list so every row is
     * bound again.
     */
    public void handleHideShowButtonClick() {
        try {
            card.setShow(!card.isShow());

            CardMainActivity.storeTitle(((Title) card.getParent()).getFilePath(), (Title) card.getParent(), parent.getParent());

            updateCardData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the title text from the current card and collapses the action panel, so a reused row
     * shows no state left by another card.
     */
    public void setupCardView() {
        try {
            getTitle().setText(getCard().getName());
            getTitle().invalidate();

            hideSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Detaching the adapter and layout manager and attaching them again makes the RecyclerView
     * recreate every row; a new LinearLayoutManager is needed because the old one was cleared.
     * Unlike the handlers, this method has no try block, so failures reach the caller.
     */
    public void updateCardData() {
        parent.getParent().getRecyclerView().setAdapter(null);
        parent.getParent().getRecyclerView().setLayoutManager(null);
        parent.getParent().getRecyclerView().setAdapter(parent.getParent().getAdapter());
        parent.getParent().getRecyclerView().setLayoutManager(new LinearLayoutManager(parent.getParent()));
        parent.getParent().getAdapter().notifyDataSetChanged();
    }

    public void handleMoveDownButtonClick() {
        try {
            // On the last row viewPosition + 1 is out of range, so the first swap throws
            // IndexOutOfBoundsException and neither list nor the stored Title changes.
            Collections.swap(card.getParent().getChildren(), viewPosition, viewPosition + 1);
            Collections.swap(parent.getmData(), viewPosition, viewPosition + 1);
            CardMainActivity.storeTitle(((Title) card.getParent()).getFilePath(), (Title) card.getParent(), parent.getParent());

            updateCardData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMoveUpButtonClick() {
        try {
            // On the first row the index -1 makes the first swap throw, so nothing is swapped or
            // saved.
            Collections.swap(card.getParent().getChildren(), viewPosition, viewPosition - 1);
            Collections.swap(parent.getmData(), viewPosition, viewPosition - 1);
            CardMainActivity.storeTitle(((Title) card.getParent()).getFilePath(), (Title) card.getParent(), parent.getParent());

            updateCardData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
