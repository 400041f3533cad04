/*
 * Binds each subtopic row of a cursor-backed list to the matching Title cached under its topic in
 * MainActivity.getTopics(), keyed by the row's "aid" column, and wires the row's buttons for
 * delete, export, purchase, mute, edit and showing the control menu. Click handlers find the
 * cached Title by topic id and row id, change files, the database or the cache, then restart
 * loader 0 on the parent TitleMainActivity so every row is rebound. The static helpers move a
 * title's fields between cursor rows, the shared topic cache and the "extra" column of the "title"
 * table. setTitleParent must be called before rows are bound or clicked, since most handlers call
 * the parent activity.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.RecentAlert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.task.StorageThread;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * Also acts as its own touch listener, so every row button gets the same pressed-state tint.
 */
public class TitleCursorAdapter extends SimpleCursorAdapter implements View.OnTouchListener {
    private TitleMainActivity titleParent;
    /**
     * The constructor overwrites this default, so rows are inflated from the layout passed to it.
     */
    private int layoutLocal = R.layout.topic_list;


    public TitleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        // Kept because newView inflates rows itself instead of leaving it to the superclass.
        layoutLocal = layout;
    }

    public TitleMainActivity getTitleParent() {
        return titleParent;
    }

    public void setTitleParent(TitleMainActivity titleParent) {
        this.titleParent = titleParent;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot false because the list view adds the returned row to its
        // parent itself.
        return inflater.inflate(layoutLocal, parent, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        try {
        // The superclass fills the views mapped by the from and to arrays; the rest of this method
        // only sets up the buttons.
        super.bindView(view, context, cursor);

        String _id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        String aid = cursor.getString(cursor.getColumnIndexOrThrow("aid"));
        // Builds a Title under the row's topic; setTitle returns the cached child with this id if
        // one exists, otherwise it fills this object from the cursor and adds a copy to the cache.
        Title t = new Title(MainActivity.getTopics().get(aid));
        t.setId(Integer.parseInt(_id));
        t = setTitle( t, cursor);

        // Final copies of the row's values at bind time, captured by the listeners below; edit
        // sends these rather than whatever the cache holds when clicked.
        final String sid = _id;
        final String sName = t.getName();
        final long sUid = t.getUid();
        final String sFileName = t.getFilePath();
        final String sAdditionalInfo = t.getAdditionalInfo();
        final String sExtra = t.getExtra();
        Title tmpTitle = null;
            // The cached child with the same id is the object the buttons act on, so changes made
            // through it are seen by the rest of the app.
            for (InfoBase tt : MainActivity.getTopics().get(aid).getChildren()) {
                if (tt.getId() == Integer.parseInt(_id)) {
                    tmpTitle =(Title) tt;
                    break;
                }
            }

        final Title mTitle = tmpTitle;

        // Displays delete button
        ImageButton deleteButton = view.findViewById(R.id.delete_item);
        // INVISIBLE keeps the button's space in the row, while the export, edit and buy buttons
        // use GONE and give theirs up.
        if (mTitle.getSkuItem() != null && !mTitle.getSkuItem().isDeletable()) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Every button below gets this adapter as touch listener only for the visual tint; onTouch
        // returns false, so the click listeners still run.
        deleteButton.setOnTouchListener(this);

        // Defines delete behavior
        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder( v.getContext() );

                // When pressing yes
                // Deletes the title's files and database row
                // Removes the title from the cached children of the topic
                builder.setTitle("Do you really want to delete this sub topic : " + sName + " ? ");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String[] whereArgs = new String[1];
                                whereArgs[0] = sid;

                                // Deletes data file and its backups
                                File fileCheck = new File(sFileName);
                                if (fileCheck.isFile()) {
                                    fileCheck.delete();
                                }
                                // Backups are named after the data file plus a counter; for
                                // "a.dat" this removes "a.dat_LscF_BACKUP_1", then "_2", and so on
                                // up to MAX_BACKUP, skipping any that are absent.
                                for (int k = 1; k <= StorageThread.MAX_BACKUP; k++) {
                                    File backupFile = new File(sFileName + "_LscF_BACKUP_" + k);
                                    if (backupFile.isFile()) {
                                        backupFile.delete();
                                    }
                                }

                                // Deletes sub topic folder
                                String subtopicFolder = getTitleParent().getFilesDir() + File.separator + "DATA" + File.separator + "SUBTOPIC" + File.separator + sUid;
                                File folder = new File(subtopicFolder);
                                if (folder.isDirectory()) {
                                    FileUtil.deleteRecursive(folder);
                                }

                                // Deletes title row & removes it from the topic's children
                                MainActivity.getDb().delete("title", "_id = ?", whereArgs);
                                // Only this child is removed, so the cache keeps the remaining
                                // subtopics in row order, which CardMainActivity indexes by row
                                // position.
                                MainActivity.getTopics().get(aid).getChildren().remove(mTitle);

                                // reconnects
                                // Loader id 0 is the title list, so restarting it rebinds all
                                // rows.
                                titleParent.getLoaderManager().restartLoader(0, null, titleParent);
                                // Runs after the loader restart and the cache removal, so the
                                // parent works from a topic that no longer lists this subtopic.
                                titleParent.reconnect();

                                Toast.makeText(v.getContext(),
                                        "Deleted sub topic : " + sName,

                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();

                                // Both dialog buttons close the row's control menu, so the menu
                                // does not stay open after the dialog.
                                TopicCursorAdapter.hideControl( view, titleParent );

                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                TopicCursorAdapter.hideControl( view, titleParent );

                            }
                        });
                builder.show();
            }
        };
        deleteButton.setOnClickListener(deleteClickListener);

        // Displays export button
        ImageButton exportButton = view.findViewById(R.id.export_item);
        if (mTitle.getSkuItem() != null && !mTitle.getSkuItem().isExportable()) {
            exportButton.setVisibility(View.GONE);
        } else {
            exportButton.setVisibility(View.VISIBLE);
        }
        exportButton.setOnTouchListener(this);

        // Exports the subtopic into a .slac file
        View.OnClickListener exportClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {

                    // Each non-word character of the name becomes an underscore and the current
                    // time in milliseconds is appended, so a name "My topic!" gives
                    // "Subtopic_My_topic__" followed by the millis and ".slac".
                    String exportFileName = "Subtopic_" + sName.replaceAll( "\\W", "_" ) +"_" + (new Date()).getTime() + ".slac";

                    Title mTitle = null;
                    // Looked up again at click time rather than using the instance from bind time,
                    // so a cache entry replaced since binding is still the one exported.
                    for (InfoBase tt : MainActivity.getTopics().get(aid).getChildren()) {
                        if (tt.getId() == Integer.parseInt(sid)) {
                            mTitle = (Title) tt;
                            break;
                        }
                    }

                    // Handed to the activity before the permission check, so the activity holds
                    // the title to export when that check returns early.
                    titleParent.setTitleToExport(mTitle);


                    if (mTitle.getSkuItem() != null && !mTitle.getSkuItem().isExportable()) {
                        Toast.makeText(v.getContext(),
                                "Export of this Subtopic is not allowed",
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        // Export continues after the permission result if it has to be requested
                        if (FileUtil.requestWritePermissionNew( titleParent, Manifest.permission.WRITE_EXTERNAL_STORAGE, exportFileName )) {
                            return;
                        }

                        // May return null when external storage cannot be used; that case is
                        // checked below before anything is written.
                        File dFile = DeviceUtil.getExportStorageDir();
                        File exportFile = new File(dFile + File.separator + exportFileName);

                        if (dFile == null) {
                            Toast.makeText(v.getContext(),
                                    "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The target file is also stored on the activity before
                            // FileUtil.exportObject runs with it.
                            titleParent.setdFile(exportFile);
                            FileUtil.exportObject( titleParent, mTitle, exportFile, "subtopic" );
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        exportButton.setOnClickListener(exportClickListener);


        if (mTitle != null && new File( mTitle.getFilePath() + ".MID" ).isFile()) {
            mTitle.getChildren().size();
        }

        ImageButton buyButton = (ImageButton) view.findViewById(R.id.buy_item);
        buyButton.setOnTouchListener(this);

        // Visibility checks the purchase state in BaseActivity.skuItems, keyed by the item's sku,
        // while the click handler checks the row's own sku item.
        if (mTitle != null && mTitle.getSkuItem() != null &&
                mTitle.getSkuItem().isPurchasable() &&
                !BaseActivity.skuItems.get(mTitle.getSkuItem().getSku() ).isPurchased()) {
            buyButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.GONE);
        }

        // Starts the purchase of this subtopic
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {

                    if (mTitle != null && mTitle.getSkuItem() != null && mTitle.getSkuItem().isPurchasable() && !mTitle.getSkuItem().isPurchased()) {

                        getTitleParent().onBuyButtonClicked( mTitle.getSkuItem() );
                        // Restarting the title loader rebinds the rows so the buy button is shown
                        // or hidden again for the current purchase state.
                        TitleMainActivity hcikt = (TitleMainActivity) getTitleParent();
                        hcikt.getLoaderManager().restartLoader(0, null, getTitleParent());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Displays button that controls visibility of control menu
        ImageButton settingButton = view.findViewById(R.id.setting_item);
        settingButton.setOnTouchListener(this);

        // Displays control menu with title controls
        final LinearLayout controlButton = view.findViewById(R.id.control_item);

        // Toggles the control menu
        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {

                    // The button background goes gray while the control menu is open and back to
                    // white when it closes, so the two always match.
                    if (controlButton.getVisibility() == View.VISIBLE) {
                        settingButton.setBackgroundColor(ContextCompat.getColor(titleParent, R.color.colorWhite));
                        controlButton.setVisibility(View.GONE);

                    } else {
                        settingButton.setBackgroundColor(ContextCompat.getColor(titleParent, R.color.colorGray));
                        controlButton.setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Displays button to mute this subtopic
        ImageButton muteButton = view.findViewById(R.id.mute_item);

        // The same lookup again; it finds the same cached child as mTitle above, held in its own
        // final variable for the mute listener.
        Title tmpMuteTitle = null;
        for (InfoBase tt : MainActivity.getTopics().get(aid).getChildren()) {
            if (tt.getId() == Integer.parseInt(_id)) {
                tmpMuteTitle =(Title) tt;
                break;
            }
        }

        final Title mMuteTitle = tmpMuteTitle;

        // Picks the drawable resource for the current mute state and addresses it with an
        // android.resource URI built from the package name and resource id.
        Uri imageUri = Uri.parse("android.resource://" + getTitleParent().getPackageName() + "/" + (mMuteTitle.isMute() ? R.drawable.ic_action_mute_on : R.drawable.ic_action_mute_off));
        // Clearing the URI first makes the ImageView reload even when the new URI equals the one
        // it already shows.
        muteButton.setImageURI(null);
        muteButton.setImageURI(imageUri);
        muteButton.setOnTouchListener(this);

        // Toggles mute and saves it
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {

                    Title mTitle =  null;
                    for (InfoBase tt : MainActivity.getTopics().get(aid).getChildren()) {
                        if (tt.getId() == Integer.parseInt(sid)) {
                            mTitle =(Title) tt;
                            break;
                        }
                    }
                    // Flips mute on the cached title, then saves its extra JSON to the database
                    // and rebinds all rows so the icon changes.
                    mTitle.setMute( ! mTitle.isMute() );
                    TitleCursorAdapter.updateTitleExtra( mTitle );
                    getTitleParent().getLoaderManager().restartLoader(0, null, getTitleParent());
                    getTitleParent().reconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Displays edit button
        ImageButton editButton = view.findViewById(R.id.edit_item);
        editButton.setOnTouchListener(this);

        if (mTitle.getSkuItem() != null && !mTitle.getSkuItem().isEditable()) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }

        // Defines edit behavior
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Passes the row's fields as captured at bind time; the parent receives the result
                // under request code 400.
                Intent intent = new Intent(v.getContext(), EditTitleActivity.class);
                intent.putExtra("_id", sid);
                intent.putExtra("aid", aid);
                intent.putExtra("uid", sUid);
                intent.putExtra("name", sName);
                intent.putExtra("file_name", sFileName);
                intent.putExtra("additional_info", sAdditionalInfo);
                intent.putExtra("extra", sExtra);

                getTitleParent().startActivityForResult(intent, 400);


            }
        });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Saves the in-memory title's extra JSON to its database row, but first copies onto each
     * in-memory alert the current item uid and current execution time stored in the database.
     * Alerts are matched by uid. For example, a stored alert with uid 5 and current item 12 sets
     * the in-memory alert with uid 5 to item 12 before saving, while its other fields come from
     * memory. Stored alerts with no match in memory are ignored.
     */
    public static void updateTitleExtra(Title title) {
        // Both updateTitleExtra overloads hold this lock, so only one of them reads and rewrites a
        // title's extra at a time.
        synchronized (dbTitleExtraLock) {

            try {

                // If no row is found, this returns the same title, and each alert is then matched
                // with itself.
                Title tmpTitle = loadTitleExtra(title);

                for (Alert al : tmpTitle.getAlerts()) {
                    for (Alert al2 : title.getAlerts()) {
                        if (al2.getUid() == al.getUid()) {
                            al2.setCurrentItemUid(al.getCurrentItemUid());
                            al2.setCurrentExecutionTime(al.getCurrentExecutionTime());
                            break;

                        }
                    }
                }

                ContentValues cv = new ContentValues();
                cv.put("_id", title.getId());
                cv.put("extra", title.getExtra());
                String[] vals = new String[1];
                vals[0] = "" + title.getId();

                MainActivity.getDb().update("title", cv, "_id =  ? ", vals);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * The shared monitor for both updateTitleExtra overloads; its value does not matter, only that
     * the same object is used.
     */
    static String dbTitleExtraLock = "lock";

    /**
     * Reads the stored extra JSON for the title's id and returns a new parentless Title parsed
     * from the first row. If no row matches or anything fails, it returns the passed title, so
     * callers always get a Title.
     */
    public static Title loadTitleExtra(Title title) {

        try {

            Cursor cursor = MainActivity.getDb().rawQuery("SELECT  extra FROM title where _id = " + title.getId(), null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
                    // Closed before returning, because the loop returns on its first row.
                    cursor.close();
                    Title t = new Title(null);
                    t.setJson(extra);
                    return t;

                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Does the same as the overload above, but against the given database, which lets callers use
     * a connection other than MainActivity's.
     */
    public static Title loadTitleExtra(Title title, SQLiteDatabase db) {

        try {

            Cursor cursor = db.rawQuery("SELECT  extra FROM title where _id = " + title.getId(), null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
                    cursor.close();
                    Title t = new Title(null);
                    t.setJson(extra);
                    return t;

                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Writes only the isNew flag of the recent_alert row whose uid matches the alert; it does
     * nothing if no row matches, and prints any failure instead of throwing.
     */
    public static void updateRecentAlertStatus(RecentAlert al, SQLiteDatabase db) {

        try {
            ContentValues cv = new ContentValues();

            cv.put("isNew", al.getIsNew());
            String[] vals = new String[1];
            vals[0] = "" + al.getUid();

            db.update("recent_alert", cv, "uid =  ? ", vals);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves progress from memory into the stored settings: the opposite of the other overload. The
     * current item uid and execution time of each matching in-memory alert are copied onto the
     * alerts read from the database, and the stored title's extra is written back. For example, an
     * in-memory alert with uid 5 at item 14 sets the stored alert with uid 5 to item 14.
     * Everything else stays as stored.
     */
    public static void updateTitleExtra(Title title, SQLiteDatabase db) {
        synchronized (dbTitleExtraLock) {

            try {

                Title tmpTitle = loadTitleExtra(title, db);

                for (Alert al : tmpTitle.getAlerts()) {
                    for (Alert al2 : title.getAlerts()) {
                        if (al2.getUid() == al.getUid()) {
                            al.setCurrentItemUid(al2.getCurrentItemUid());
                            al.setCurrentExecutionTime(al2.getCurrentExecutionTime());
                            break;

                        }
                    }
                }

                ContentValues cv = new ContentValues();
                cv.put("_id", title.getId());
                cv.put("extra", tmpTitle.getExtra());
                String[] vals = new String[1];
                vals[0] = "" + title.getId();

                db.update("title", cv, "_id =  ? ", vals);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the cached child of the title's topic that has the title's id. If there is none, it
     * fills the given title from the cursor's name, file_name, additional_info, uid and extra
     * columns, adds a copy to the cache through setTitle(Title), and returns the given title
     * rather than that cached copy. Returns null if the title's parent or topic cannot be read.
     */
    public static Title setTitle(Title title, Cursor cursor) {
        try {

            String aid = "" + title.getParent().getId();

            Title tt;
            tt = new Title(MainActivity.getTopics().get(aid));

            try {

                boolean isFound = false;
                for (InfoBase ttt : MainActivity.getTopics().get(aid).getChildren()) {
                    if (ttt.getId() == title.getId()) {
                        isFound = true;
                        tt = (Title) ttt;
                        break;

                    }
                }
                if (!isFound) {

                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                    String additionalInfo = cursor.getString(cursor.getColumnIndexOrThrow("additional_info"));
                    long uid = cursor.getLong(cursor.getColumnIndexOrThrow("uid"));
                    String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));

                    title.setName(name);
                    title.setFilePath(fileName);
                    title.setAdditionalInfo(additionalInfo);
                    title.setUid(uid);
                    // A null or blank extra is skipped, and a bad JSON string is printed and
                    // skipped, so the row still loads with its other fields.
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            title.setJson(extra);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    setTitle(title);
                    return title;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (tt);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies id, file path, name, uid and extra from title into tt; the extra goes in through
     * setJson, so tt's alerts and other parsed state are rebuilt from that JSON.
     */
    public static void updateTitle(Title title, Title tt) {
        try {


            tt.setId(title.getId());
            tt.setFilePath(title.getFilePath());
            tt.setName(title.getName());
            tt.setUid(title.getUid());
            tt.setAdditionalInfo(title.getAdditionalInfo());
            tt.setJson(title.getExtra());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the title's values into the topic cache: it updates the cached child with the same id,
     * or creates a new Title under the topic and adds it. The returned object is always the one
     * held in the cache, never the argument.
     */
    public static Title setTitle(Title title) {

        String aid = "" + title.getParent().getId();

        Title t = new Title(MainActivity.getTopics().get(aid));
        try {

            for (InfoBase tt : MainActivity.getTopics().get(aid).getChildren()) {
                if (tt.getId() == title.getId()) {
                    t = (Title) tt;
                    break;
                }
            }

            updateTitle( title, t);

            // The contains check stops a second add when the child with this id was already in the
            // cache.
            if (!MainActivity.getTopics().get(aid).getChildren().contains(t)) {
                MainActivity.getTopics().get(aid).getChildren().add(t);
            }
            return t;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return t;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press darkens the button's drawable with a colour filter, and release or cancel clears
        // it; invalidate redraws the button so the change shows at once.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ImageView view = (ImageView) v;
                view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ImageView view = (ImageView) v;
                view.getDrawable().clearColorFilter();
                view.invalidate();
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the button still gets its click.
        return false;

    }
}
