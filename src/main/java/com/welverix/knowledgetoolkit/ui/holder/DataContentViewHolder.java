/*
 * Binds one data content to a list row and handles taps on it. setupDataContentView fills the row,
 * handleItemClick opens the content, and handleDeleteButtonClick removes it after confirmation.
 * The adapter set through setParent gives the activity, via getParent().getParent(); the type of
 * that activity decides both what a tap does and whether the delete button shows. Media files are
 * found by walking up the content's parents to its Title and resolving the content's url against
 * the folder of the Title's file path. The same walk finds the Title that is saved after a delete.
 */
package com.welverix.knowledgetoolkit.ui.holder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.DataContent;
import com.welverix.knowledgetoolkit.model.Image;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Option;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.Text;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.UrlContent;
import com.welverix.knowledgetoolkit.ui.activity.AlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.DataContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * One row of a data content list: a Text, or a media file with its caption, name and size. The
 * list is either DataContentMainActivity's own or the one nested in a card content row.
 */
public class DataContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Kept only through its setter; the handlers read getAdapterPosition instead.
     */
    private int viewPosition;
    private DataContentRecyclerViewAdapter parent;
    private DataContent dataContent;
    private LinearLayout item;
    private TextView text, caption, name, size;
    private ImageView image;
    private ImageButton delete;

    /**
     * Only text_view holds the text and only image_view the image; the other views are in every
     * layout. The content is set when the holder is bound.
     */
    public DataContentViewHolder(View itemView) {
        super(itemView);
        try {
            item = itemView.findViewById(R.id.data_content_item);
            text = itemView.findViewById(R.id.data_content_text);
            image = itemView.findViewById(R.id.data_content_image);
            caption = itemView.findViewById(R.id.data_content_caption);
            name = itemView.findViewById(R.id.data_content_name);
            size = itemView.findViewById(R.id.data_content_size);
            delete = itemView.findViewById(R.id.delete_item);

            // Taps on the row and on the text view both reach handleItemClick through the default
            // branch of onClick.
            item.setOnClickListener(this);
            delete.setOnClickListener(this);
            if (text != null) {
                // Links open on tap; the text view then takes the clicks, so it gets the listener.
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DataContentRecyclerViewAdapter getParent() {
        return parent;
    }

    public void setParent(DataContentRecyclerViewAdapter parent) {
        this.parent = parent;
    }

    public DataContent getDataContent() {
        return dataContent;
    }

    public void setDataContent(DataContent dataContent) {
        this.dataContent = dataContent;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public void setViewPosition(int viewPosition) {
        this.viewPosition = viewPosition;
    }

    @Override
    public void onClick(View v) {
        try {
            // Every id other than delete_item, meaning the row and the text view, is treated as an
            // open request.
            switch (v.getId()) {
                case R.id.delete_item:
                    handleDeleteButtonClick();
                    break;
                default:
                    handleItemClick();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In DataContentMainActivity a text opens in its editor and a media file in a viewer app. In
     * a nested list the owning content opens in DataContentMainActivity, with the extras
     * CardContentViewHolder.handleItemClick sends for that content.
     */
    public void handleItemClick() {
        try {
            BaseActivity activity = getParent().getParent();
            // Only DataContentMainActivity opens a content directly; after that, the method
            // returns before the nested-list code below runs.
            if (activity instanceof DataContentMainActivity) {
                // A Text never reaches getFile, which casts the content to UrlContent.
                if (dataContent instanceof Text) {
                    ((DataContentMainActivity) activity).showTextEditor((Text) dataContent);
                } else {
                    // A FileProvider content URI, together with the read-permission flag added
                    // below, lets the viewer app open the file without being given its path.
                    Uri uri = FileProvider.getUriForFile(activity, "com.welverix.knowledgetoolkit.provider", getFile());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type comes from the content resolver for that URI, so the system
                    // can offer a viewer that handles it.
                    intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                }
                return;
            }

            // Any other activity is expected to be a CardContentMainActivity; if it is not, the
            // cast throws and the catch ends the click without effect.
            CardContentMainActivity cardContentActivity = (CardContentMainActivity) activity;
            // A test shows answer sheets, which are not edited.
            if (cardContentActivity.isTest()) {
                return;
            }
            // The owner decides which extras describe where the content sits: under an Option,
            // under a content whose parent is a Question, or at the top level of the card.
            InfoBase owner = dataContent.getParent();
            Intent intent = new Intent(activity, DataContentMainActivity.class);
            // OPTION stays -1 unless the owner is an Option.
            intent.putExtra("OPTION", -1);
            if (owner instanceof Option) {
                intent.putExtra("position", getParent().getCardContentPosition());
                // For content under an option, QUESTION is the fixed value 1, and OPTION carries
                // the option's index from the adapter.
                intent.putExtra("QUESTION", 1);
                intent.putExtra("OPTION", getParent().getCardContentOptionPosition());
            } else if (owner.getParent() instanceof Question) {
                intent.putExtra("position", getParent().getCardContentPosition());
                intent.putExtra("QUESTION", getParent().getCardContentQuestionPosition());
            } else {
                // For a top-level content the adapter keeps its row index as the question position.
                intent.putExtra("position", getParent().getCardContentQuestionPosition());
                intent.putExtra("QUESTION", -1);
            }
            intent.putExtra("CARD_ID", cardContentActivity.getCardId());
            // AlertActivity has already passed the cast above, so it is a CardContentMainActivity.
            // Here position is overwritten with the activity's card content id, and TYPE_ALERT
            // marks the request.
            if (activity instanceof AlertActivity) {
                intent.putExtra("TYPE_ALERT", true);
                intent.putExtra("position", ((AlertActivity) activity).getCardContentId());
            }
            // The result comes back to the activity under request code 600.
            activity.startActivityForResult(intent, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleDeleteButtonClick() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParent().getParent());
            builder.setTitle("Do you really want to delete this Data content ? ");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Title is looked up before anything is removed, since getTitle walks up
                    // from the content through its parents.
                    Title title = getTitle(dataContent);
                    // The content is removed from its parent's children and from the adapter's
                    // list before notifyItemRemoved, so the row's index is still the old one.
                    dataContent.getParent().getChildren().remove(dataContent);
                    getParent().getmData().remove(dataContent);
                    getParent().notifyItemRemoved(getAdapterPosition());

                    // The title is saved without the content first; after that, the media files of
                    // the removed content are collected and deleted.
                    CardMainActivity.storeTitle(title.getFilePath(), title, getParent().getParent());

                    ArrayList<String> files = new ArrayList<>();
                    // Fills files with the media paths that FileUtil finds for this content, and
                    // deleteFiles then removes them.
                    FileUtil.getMediaFiles(dataContent, getParent().getParent(), files);
                    FileUtil.deleteFiles(files);
                    Toast.makeText(getParent().getParent(), "Deleted Data content", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupDataContentView() {
        try {
            if (dataContent instanceof Text) {
                text.setText(((Text) dataContent).getTextContent());
            } else {
                // Every content that is not a Text is cast to UrlContent; any other subtype
                // throws, and the row is left partly filled.
                UrlContent urlContent = (UrlContent) dataContent;
                caption.setText(urlContent.getCaption());
                name.setText(urlContent.getName());
                // The byte count becomes a short locale-aware string, for example about 2 kB for
                // 2048 bytes.
                size.setText(Formatter.formatShortFileSize(getParent().getParent(), urlContent.getSize()));
                if (dataContent instanceof Image) {
                    // Decoded at most about 1024 px wide, then turned by the stored rotation.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the size. Integer division then picks the sample
                    // size: a 4000 px wide image gives 4000 / 1024 = 3, and any width under 2048
                    // px gives 1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(getFile().getPath(), options);
                    options.inSampleSize = Math.max(1, options.outWidth / 1024);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(getFile().getPath(), options);
                    Matrix matrix = new Matrix();
                    // getRotate is taken as degrees. createBitmap with filter true returns a
                    // turned copy of the decoded bitmap.
                    matrix.postRotate(((Image) dataContent).getRotate());
                    image.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                }
            }
            // Data contents are deleted only on their own screen.
            delete.setVisibility(getParent().getParent() instanceof DataContentMainActivity ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The media file: its url under the folder of the owning subtopic's data file.
     */
    public File getFile() {
        // The url is appended to the folder path with no separator added, so it has to start with
        // one; a folder of /a/b and a url of /img.png give /a/b/img.png.
        return new File(new File(getTitle(dataContent).getFilePath()).getParent() + ((UrlContent) dataContent).getUrl());
    }

    /**
     * The nearest Card at or above infoBase, or null.
     */
    public static Card getCard(InfoBase infoBase) {
        // The loop starts at infoBase itself, so a Card passed in is returned as is; running out
        // of parents leaves null, which the cast passes through.
        while (infoBase != null && !(infoBase instanceof Card)) {
            infoBase = infoBase.getParent();
        }
        return (Card) infoBase;
    }

    /**
     * The nearest Title at or above infoBase, or null.
     */
    public static Title getTitle(InfoBase infoBase) {
        // handleDeleteButtonClick and getFile use the result without a null check, so their
        // content must sit under a Title.
        while (infoBase != null && !(infoBase instanceof Title)) {
            infoBase = infoBase.getParent();
        }
        return (Title) infoBase;
    }
}
