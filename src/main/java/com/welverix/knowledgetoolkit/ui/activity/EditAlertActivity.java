/*
 * Edits one alarm of the subtopic held by CardMainActivity.getTitleLocal(), in place. onCreate
 * reads the alert_id extra, sets up the toolbar and calls initLocal. initLocal fills the name,
 * header and footer fields, the date and time buttons and two spinners from the stored alert. The
 * date and time buttons open picker fragments that share one Calendar seeded from the alert's
 * start time. On OK the alert object is rewritten from the views and the launching Intent comes
 * back with RESULT_OK; Cancel leaves the alert untouched.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.fragment.DatePickerFragment;
import com.welverix.knowledgetoolkit.ui.fragment.TimePickerFragment;
import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class EditAlertActivity extends SubScreenActivity{
	public static Random random=new Random();
	int alertId;
	AppCompatActivity currentActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_alert);
		// getInt yields 0 when the alert_id extra is absent, so in that case the alert fetched
		// with get(0) is edited.
		alertId= getIntent().getExtras().getInt("alert_id");
        Toolbar toolbar = findViewById(R.id.toolbareditalert);
        setSupportActionBar(toolbar);
        invalidateOptionsMenu();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.app_name );
        ab.setSubtitle(R.string.action_edit_alert);
		initLocal();
	}
	/**
	 * Wires every view to the alert fetched with get(alertId); the listeners capture these final
	 * locals, so they keep acting on this title and these views.
	 */
	public void initLocal()
	{
		final Title title= CardMainActivity.getTitleLocal();
		final Alert alert=title.getAlerts().get(alertId);
		final EditText textAlertName = findViewById(R.id.alert_name);
		final EditText textAlertHeader = findViewById(R.id.alert_template_header);
		final EditText textAlertFooter = findViewById(R.id.alert_template_footer);
		final Button alertDate = findViewById(R.id.alert_date);
		final Button alertTime = findViewById(R.id.alert_time);
		final Spinner alertRepeat = findViewById(R.id.alert_repeat);
		final Spinner alertType = findViewById(R.id.alert_type);
		textAlertName.setText(alert.getName());
		textAlertHeader.setText(alert.getHeader());
		textAlertFooter.setText(alert.getFooter());

		final Calendar calendar = Calendar.getInstance();
		// getStartTime is treated as epoch milliseconds, the same unit the OK handler writes back
		// through Date.getTime().
		calendar.setTime(new Date(alert.getStartTime()));
		alertDate.setText(AlertHolder.DATE_FORMAT.format(calendar.getTime()));
		alertTime.setText(AlertHolder.TIME_FORMAT.format(calendar.getTime()));

		ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,Alert.REPEATS);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertRepeat.setAdapter(repeatAdapter);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,Alert.TYPES);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertType.setAdapter(typeAdapter);
		// The stored repeat and type values are positions in Alert.REPEATS and Alert.TYPES, and OK
		// saves getSelectedItemPosition back, so reordering either array changes what saved alerts
		// mean.
		alertRepeat.setSelection(alert.getAlertRepeat());
		alertType.setSelection(alert.getAlertType());

		alertDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DatePickerFragment datePickerFragment=new DatePickerFragment();
				// The fragment gets the button to relabel and the shared calendar; the OK handler
				// later reads the button text, not the calendar.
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
					// Whitespace-only input such as "   " trims to empty and is rejected before
					// any field of the alert changes.
					if(name!=null&&name.trim().equals(""))
					{
						textAlertName.setError("Enter Alert Name");
						return;

					}
					RelativeLayout wait=findViewById(R.id.screen_wait);
					RelativeLayout mainLayout=findViewById(R.id.screen_main);
					wait.setVisibility(View.VISIBLE);
					mainLayout.setVisibility(View.GONE);

					Alert editedAlert=title.getAlerts().get(alertId);
					
					editedAlert.setName(name);
					// The date and time texts are joined with one space and parsed with the
					// combined format, which must accept DATE_FORMAT text, a space and TIME_FORMAT
					// text; a mismatch throws into the catch below after the name has already been
					// set.
					editedAlert.setStartTime(AlertHolder.DATE_AND_TIME_FORMAT.parse(alertDate.getText()+" "+alertTime.getText()).getTime());
					editedAlert.setAlertRepeat(alertRepeat.getSelectedItemPosition());
					editedAlert.setAlertType(alertType.getSelectedItemPosition());
					editedAlert.setHeader(textAlertHeader.getText().toString());
					editedAlert.setFooter(textAlertFooter.getText().toString());
					// The launching Intent is reused as the result, carrying the edited index
					// under TYPE_ALERT and the new name under alert_name.
					Intent intent=getIntent().putExtra("TYPE_ALERT", alertId).putExtra("alert_name",editedAlert.getName());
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
					// No result is set on cancel, so the caller receives RESULT_CANCELED.
					EditAlertActivity.super.onBackPressed();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		
		// Cleared first: this runs again on each invalidation, into the same menu.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_add_alert, menu);
		return true;
	}
	/**
	 * Inflates the same menu that onPrepareOptionsMenu clears and inflates again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_alert, menu);
		return true;
	}


}
