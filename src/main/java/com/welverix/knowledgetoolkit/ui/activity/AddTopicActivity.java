package com.welverix.knowledgetoolkit.ui.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;

/**
 * Inserts a new row into the "topic" table; MainActivity reloads its list on return (request 400).
 */
public class AddTopicActivity extends SubScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_add_topic);
			Toolbar toolbar = findViewById(R.id.toolbaraddtopic);
			setSupportActionBar(toolbar);
			invalidateOptionsMenu();
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.app_name);
			ab.setSubtitle(R.string.action_add_topic);
			initLocal();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initLocal() {
		Button add_ok = findViewById(R.id.add_topic_ok);
		add_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					String name = ((EditText) findViewById(R.id.topic_name)).getText().toString();
					String additional_information = ((EditText) findViewById(R.id.topic_additional_info)).getText().toString();
					if (name != null && name.trim().equals("")) {
						((EditText) findViewById(R.id.topic_name)).setError("Enter Topic Name");
						return;
					}
					// "extra" stays null; the topic queries accept a null extra as unmuted.
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("additional_info", additional_information);
					MainActivity.getDb(AddTopicActivity.this).insert("topic", null, values);
					Toast.makeText(getApplicationContext(), "Added topic : " + name, Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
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
					AddTopicActivity.super.onBackPressed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_topic, menu);
		return true;
	}

}
