/*
 * Shows a 24-hour time dialog that starts from the Calendar passed to setmDate. On confirmation it
 * writes hour and minute back into that Calendar and relabels the button passed to setTimeButton.
 * Both setters must be called before the dialog is created.
 */
package com.welverix.knowledgetoolkit.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TimePicker;

import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import java.util.Calendar;

/**
 * Picks the time part (24 h) of a Calendar shared with DatePickerFragment and shows it on a
 * button in AlertHolder.TIME_FORMAT.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private Button timeButton;
    private Calendar mDate;

    public void setTimeButton(Button timeButton) {
        this.timeButton = timeButton;
    }

    public void setmDate(Calendar mDate) {
        this.mDate = mDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The final true selects 24-hour mode, which matches the HH:mm label written in onTimeSet.
        return new TimePickerDialog(getActivity(), this, mDate.get(Calendar.HOUR_OF_DAY),
                mDate.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are set; seconds, milliseconds and the date already on the Calendar
        // stay as they were.
        mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mDate.set(Calendar.MINUTE, minute);
        timeButton.setText(AlertHolder.TIME_FORMAT.format(mDate.getTime()));
    }
}
