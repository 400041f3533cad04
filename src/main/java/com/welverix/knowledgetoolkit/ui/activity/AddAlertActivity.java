package com.welverix.knowledgetoolkit.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.fragment.DatePickerFragment;
import com.welverix.knowledgetoolkit.ui.fragment.TimePickerFragment;
import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import java.util.Calendar;
import java.util.Date;

/**
 * Adds an alert to the title held by CardMainActivity and returns its index and name as the
 * activity result; AlertMainActivity stores the title and schedules the alarms.
 */
public class AddAlertActivity extends SubScreenActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The edit layout has every field this screen needs.
		setContentView(R.layout.activity_edit_alert);
        Toolbar toolbar = findViewById(R.id.toolbareditalert);
        setSupportActionBar(toolbar);
        invalidateOptionsMenu();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.app_name );
        ab.setSubtitle(R.string.action_add_alert);
		initLocal();
	}
	public void initLocal()
	{
		final Title title= CardMainActivity.getTitleLocal();
		final EditText textAlertName = findViewById(R.id.alert_name);
		final EditText textAlertHeader = findViewById(R.id.alert_template_header);
		final EditText textAlertFooter = findViewById(R.id.alert_template_footer);
		final Button alertDate = findViewById(R.id.alert_date);
		final Button alertTime = findViewById(R.id.alert_time);
		final Spinner alertRepeat = findViewById(R.id.alert_repeat);
		final Spinner alertType = findViewById(R.id.alert_type);

		// One Calendar, starting now, is shared by the date and the time picker.
		final Calendar calendar = Calendar.getInstance();
		alertDate.setText(AlertHolder.DATE_FORMAT.format(calendar.getTime()));
		alertTime.setText(AlertHolder.TIME_FORMAT.format(calendar.getTime()));

		ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,Alert.REPEATS);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertRepeat.setAdapter(repeatAdapter);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,Alert.TYPES);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertType.setAdapter(typeAdapter);
		alertType.setSelection(Alert.STUDY_CONTENTS);

		alertDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DatePickerFragment datePickerFragment=new DatePickerFragment();
				datePickerFragment.setDateButton(alertDate);
				datePickerFragment.setmDate(calendar);
				datePickerFragment.show(getFragmentManager(), "datePicker");
			}
		});
		alertTime.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				TimePickerFragment timePickerFragment=new TimePickerFragment();
				timePickerFragment.setTimeButton(alertTime);
				timePickerFragment.setmDate(calendar);
				timePickerFragment.show(getFragmentManager(), "timePicker");
			}
		});
		Button add_ok=findViewById(R.id.add_alert_ok);
		add_ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					String name=textAlertName.getText().toString();
					if(name!=null&&name.trim().equals(""))
					{
						textAlertName.setError("Enter Alert Name");
						return;
					}
					Alert newAlert=new Alert(title);
					newAlert.setUid(new Date().getTime());
					newAlert.setName(name);
					newAlert.setStartTime(AlertHolder.DATE_AND_TIME_FORMAT.parse(alertDate.getText()+" "+alertTime.getText()).getTime());
					newAlert.setAlertRepeat(alertRepeat.getSelectedItemPosition());
					newAlert.setAlertType(alertType.getSelectedItemPosition());
					newAlert.setHeader(textAlertHeader.getText().toString());
					newAlert.setFooter(textAlertFooter.getText().toString());
					title.getAlerts().add(newAlert);
					// "TYPE_ALERT" is the new alert's index in the title's alert list.
					Intent intent=getIntent().putExtra("TYPE_ALERT", title.getAlerts().size()-1).putExtra("alert_name",newAlert.getName());
					setResult(RESULT_OK, intent);
					finish();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Button add_cancel=findViewById(R.id.add_alert_cancel);
		add_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					AddAlertActivity.super.onBackPressed();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_alert, menu);
		return true;
	}

}
