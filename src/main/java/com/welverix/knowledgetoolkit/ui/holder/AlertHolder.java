/*
 * Binds one alert to a list row and turns the row's buttons into actions on that alert: toggling
 * mute, opening the editor, exporting to a file, deleting after confirmation and showing or hiding
 * the control row. The constructor finds the views and sends every button to onClick, which
 * dispatches by view id. The alert comes in through the constructor or setAlert, and the adapter
 * through setParent. The adapter's activity, from parent.getParent(), is the context for dialogs,
 * toasts, colors and new screens. Mute and delete change the alert's owning title in memory and
 * then call reschedule, so the saved title and its alarms follow.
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
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.ImportTopicTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.task.AlertReschedulerThreadTask;
import com.welverix.knowledgetoolkit.ui.activity.EditAlertActivity;
import com.welverix.knowledgetoolkit.ui.adapter.AlertRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Row holder for one alert of the current subtopic. setParent must be called before any click.
 */
public class AlertHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * DATE_AND_TIME_FORMAT is the date pattern, a space and the time pattern, so that
     * EditAlertActivity can parse the two button texts joined by a space.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    /**
     * HH gives 24-hour time, matching the 24-hour picker in TimePickerFragment; 7:05 PM shows as
     * 19:05.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DATE_AND_TIME_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm");

    /**
     * Container that the setting button shows and hides; it is collapsed again every time the row
     * is rebound.
     */
    private LinearLayout controlButton;
    private AlertRecyclerViewAdapter parent;
    private ImageButton edit, export, delete, mute, settingButton;
    private TextView name, start, repeat, type;
    /**
     * Kept only through its setter; the click handlers read getAdapterPosition instead.
     */
    private int viewPosition;
    private Alert alert;

    public AlertRecyclerViewAdapter getParent() {
        return parent;
    }

    public void setParent(AlertRecyclerViewAdapter parent) {
        this.parent = parent;
    }

    public Alert getAlert() {
        return alert;
    }

    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public void setViewPosition(int viewPosition) {
        this.viewPosition = viewPosition;
    }

    public AlertHolder(View itemView, Alert alert) {
        super(itemView);
        // Any failure while finding views or attaching listeners is printed and swallowed, so a
        // failed constructor leaves some fields null.
        try {
            this.alert = alert;
            name = itemView.findViewById(R.id.alert_name);
            start = itemView.findViewById(R.id.alert_start);
            repeat = itemView.findViewById(R.id.alert_repeat);
            type = itemView.findViewById(R.id.alert_type);

            mute = itemView.findViewById(R.id.mute_item);
            edit = itemView.findViewById(R.id.edit_item);
            export = itemView.findViewById(R.id.export_item);
            delete = itemView.findViewById(R.id.delete_item);
            settingButton = itemView.findViewById(R.id.setting_item);
            controlButton = itemView.findViewById(R.id.control_item);

            mute.setOnClickListener(this);
            edit.setOnClickListener(this);
            export.setOnClickListener(this);
            delete.setOnClickListener(this);
            settingButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Ids outside this list do nothing; the name, start, repeat and type views get no
            // listener.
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from updateAlertView, so a reused holder starts collapsed with a white setting button
     * instead of keeping the open state of the alert it showed before.
     */
    public void hideSettings() {
        try {
            settingButton.setBackgroundColor(ContextCompat.getColor(parent.getParent(), R.color.colorWhite));
            controlButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSettings() {
        try {
            // Gray means the control row is open, white that it is closed.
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
        // The flag flips in memory first. The icon is then redrawn from the new value, and only
        // then is the owning title saved and its alarms set again.
        try {
            alert.setMute(!alert.isMute());
            updateMute();
            reschedule();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleEditButtonClick() {
        try {
            // alert_id is the index in the title's alerts, which the adapter list follows.
            Intent intent = new Intent(parent.getParent(), EditAlertActivity.class);
            intent.putExtra("alert_id", getAdapterPosition());
            // The editor's result comes back to the activity under request code 600.
            parent.getParent().startActivityForResult(intent, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleExportButtonClick() {
        try {
            // Each non-word character in the name becomes an underscore, and the current epoch
            // milliseconds keep repeated exports apart. For example, "Daily quiz!" exported at
            // 1000 ms gives Alert_Daily_quiz__1000.altlac.
            String dFileName = "Alert_" + alert.getName().replaceAll("\\W", "_") + "_" + new Date().getTime() + ".altlac";
            // The alert is stored on the activity before the permission check, whatever the
            // outcome of that check.
            parent.getParent().setAlertToExport(alert);

            // The export runs here only when requestWritePermissionNew returns false; a true
            // result ends this method without writing anything.
            if (!FileUtil.requestWritePermissionNew(parent.getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE, dFileName)) {
                File exportStorageDir = DeviceUtil.getExportStorageDir();
                // A null directory means there is no usable export location; the user gets a short
                // toast and nothing is written.
                if (exportStorageDir != null) {
                    File dFile = new File(exportStorageDir + File.separator + dFileName);
                    // The target file is stored on the activity next to the alert before
                    // exportObject writes it under the "alert" label.
                    parent.getParent().setdFile(dFile);
                    FileUtil.exportObject(parent.getParent(), alert, dFile, "alert");
                } else {
                    Toast.makeText(parent.getParent(), "External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleDeleteButtonClick() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getParent());
            builder.setTitle("Do you really want to delete this alert: " + alert.getName() + " ? ");
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Title) alert.getParent()).getAlerts().remove(alert);
                    // The alert is removed from both the title's list and the adapter's list. The
                    // adapter list changes before notifyItemRemoved so the count it reports
                    // already matches.
                    parent.getmData().remove(alert);
                    // The adapter has not been told of the removal yet, so getAdapterPosition
                    // still returns the index this row had.
                    parent.notifyItemRemoved(getAdapterPosition());
                    // Saves the title without this alert so the alarms set from it no longer
                    // include the deleted one.
                    reschedule();
                    // The alert object is only unlinked from the lists, so its name can still be
                    // read for the toast.
                    Toast.makeText(parent.getParent(), "Deleted alert: " + alert.getName(), Toast.LENGTH_SHORT).show();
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

    /**
     * Saves the title and sets its alarms again in the background.
     */
    public void reschedule() {
        // Used by both mute and delete; the task gets the activity as context and the whole owning
        // title, not just this alert.
        ImportTopicTaskObject taskObject = new ImportTopicTaskObject();
        taskObject.setActivity(parent.getParent());
        taskObject.setObject(alert.getParent());
        new AlertReschedulerThreadTask(taskObject).execute(taskObject);
    }

    public void updateMute() {
        try {
            // Returns early when the mute view was not found, for instance when the constructor
            // stopped on an exception.
            if (mute == null) {
                return;
            }

            Uri uri;
            // The icon is loaded through an android.resource URI built from the package name and
            // the drawable id.
            if (alert.isMute()) {
                uri = Uri.parse("android.resource://" + parent.getParent().getPackageName() + "/" + R.drawable.ic_action_mute_on);
            } else {
                uri = Uri.parse("android.resource://" + parent.getParent().getPackageName() + "/" + R.drawable.ic_action_mute_off);
            }
            // Clearing first makes the view reload even when the URI is unchanged.
            mute.setImageURI(null);
            mute.setImageURI(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAlertView() {
        try {
            name.setText(alert.getName());
            // startTime is epoch milliseconds, shown in the device's time zone with the shared
            // date-and-time pattern.
            start.setText(DATE_AND_TIME_FORMAT.format(new Date(alert.getStartTime())));
            // getAlertRepeat and getAlertType are indexes into Alert.REPEATS and Alert.TYPES. An
            // index outside those arrays throws, and the catch then skips the remaining fields and
            // the hideSettings call.
            repeat.setText(Alert.REPEATS[alert.getAlertRepeat()]);
            type.setText(Alert.TYPES[alert.getAlertType()]);

            hideSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
