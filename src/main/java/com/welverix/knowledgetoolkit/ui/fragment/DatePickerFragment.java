/*
 * Shows a date dialog that starts from the Calendar passed to setmDate. When the user confirms, it
 * writes year, month and day back into that same Calendar object and relabels the button passed to
 * setDateButton. Both setters must run before the dialog is created, because onCreateDialog reads
 * mDate and onDateSet writes to dateButton.
 */
package com.welverix.knowledgetoolkit.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import java.util.Calendar;

/**
 * Picks the date part of a Calendar shared with TimePickerFragment and shows it on a button in
 * AlertHolder.DATE_FORMAT.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private Button dateButton;
    private Calendar mDate;

    public void setDateButton(Button dateButton) {
        this.dateButton = dateButton;
    }

    public void setmDate(Calendar mDate) {
        this.mDate = mDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is zero-based and the picker uses the same base, so the value passes
        // straight through; March is 2 on both sides.
        return new DatePickerDialog(getActivity(), this, mDate.get(Calendar.YEAR),
                mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date fields change, so an hour and minute already set on the shared Calendar by
        // TimePickerFragment are kept.
        mDate.set(Calendar.YEAR, year);
        mDate.set(Calendar.MONTH, month);
        mDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        dateButton.setText(AlertHolder.DATE_FORMAT.format(mDate.getTime()));
    }
}
