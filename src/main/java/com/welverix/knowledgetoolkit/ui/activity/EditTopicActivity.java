/*
 * Edits the name and additional info of one topic row. onCreate sets up the toolbar and calls
 * initLocal inside one try block, so a failure there is printed and leaves the screen partly set
 * up. initLocal fills both fields from the name and additional_info extras. OK updates the topic
 * table row whose _id matches the _id extra and finishes, while Cancel returns without writing.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;

public class EditTopicActivity extends SubScreenActivity {
	AutoCompleteTextView lvItems;
	AppCompatActivity currentActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			currentActivity = this;
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_add_topic);
			Toolbar toolbar = findViewById(R.id.toolbaraddtopic);
			setSupportActionBar(toolbar);
			invalidateOptionsMenu();
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.app_name);
			ab.setSubtitle(R.string.action_edit_topic);
			initLocal();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes lvItems' autocomplete dropdown; it does nothing while lvItems is null.
	 */
	private void dismissDropDown()
	{
		if(lvItems!=null&&lvItems.isPopupShowing())
			lvItems.dismissDropDown();
	}
	@Override
	protected void onDestroy() 
	{
		// The dropdown is closed before the parent teardown so its popup window does not outlive
		// the activity.
		dismissDropDown();
		super.onDestroy();
	}
	public void initLocal() {
		EditText textName = findViewById(R.id.topic_name);
		textName.setText(getIntent().getExtras().getString("name"));
		textName = findViewById(R.id.topic_additional_info);
		textName.setText(getIntent().getExtras().getString("additional_info"));
		// The row id stays a String; it serves both as the selection argument and as the value
		// written to _id.
		final String id=getIntent().getExtras().getString("_id");
		Button add_ok = findViewById(R.id.add_topic_ok);
		add_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					String name = ((EditText) findViewById(R.id.topic_name)).getText().toString();
					String additional_information = ((EditText) findViewById(R.id.topic_additional_info)).getText().toString();
					// Blank or whitespace-only names are rejected before the update.
					if (name != null && name.trim().equals("")) {
						((EditText) findViewById(R.id.topic_name)).setError("Enter Topic Name");
						return;
					}
					ContentValues values = new ContentValues();
					// _id is set to the same id it is matched on, so the key itself does not
					// change.
					values.put("_id", id);
					values.put("name", name);
					values.put("additional_info", additional_information);
					String val[] = {id};
					MainActivity.getDb().update("topic", values, "_id =  ? ", val);
					// The caller gets no result; only the toast reports the change.
					Toast.makeText(getApplicationContext(), "Updated topic : " + name, Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Button add_cancel = findViewById(R.id.add_topic_cancel);
		add_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Calls the parent class's back handling directly, leaving the row untouched.
					EditTopicActivity.super.onBackPressed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first: this runs again on each invalidation, into the same menu.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_add_topic, menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_topic, menu);
		return true;
	}


}
