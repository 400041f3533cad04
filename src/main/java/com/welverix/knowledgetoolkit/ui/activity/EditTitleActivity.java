/*
 * Edits the name and additional info of one subtopic. The row id, uid, file path and extra JSON
 * arrive as Intent extras together with the current texts. On OK the title table row is updated
 * through MainActivity.getDb(), then a Title holding the new values is built under the parent
 * topic found by the aid extra and passed to TitleCursorAdapter.setTitle before the screen
 * finishes.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;

public class EditTitleActivity extends SubScreenActivity{

	AppCompatActivity currentActivity = null;
	String topicId=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentActivity = this;
		super.onCreate(savedInstanceState);
		// The add-subtopic layout is reused, so the view ids here are the add_title ones.
		setContentView(R.layout.activity_add_title);
		// aid is the key of the parent topic in MainActivity.getTopics(), used only when building
		// the updated Title.
		topicId= getIntent().getExtras().getString("aid");
        Toolbar toolbar = findViewById(R.id.toolbaraddtitle);
        setSupportActionBar(toolbar);
        invalidateOptionsMenu();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.app_name );
        ab.setSubtitle(R.string.action_edit_title );
		initLocal();
	}

	public void initLocal()
	{

		EditText textName = findViewById(R.id.title_name);
		textName.setText(getIntent().getExtras().getString("name"));
		textName = findViewById(R.id.title_additional_info);
		textName.setText(getIntent().getExtras().getString("additional_info"));
		// These extras pass through unchanged; the file path, uid and "extra" cannot be edited on
		// this screen.
		final String id=getIntent().getExtras().getString("_id");
		final long uid=getIntent().getExtras().getLong("uid");
		final String filePath=getIntent().getExtras().getString("file_name");
		final String sExtra=getIntent().getExtras().getString("extra");
		Button add_ok=findViewById(R.id.add_title_ok);
		add_ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					String name=((EditText) findViewById(R.id.title_name)).getText().toString();
					String additional_information=((EditText) findViewById(R.id.title_additional_info)).getText().toString();
					// Blank or whitespace-only names are rejected before anything is written.
					if(name!=null&&name.trim().equals(""))
					{
						((EditText) findViewById(R.id.title_name)).setError("Enter Subtopic Name");
						return;

					}
					ContentValues values=new ContentValues();
					values.put("name", name);
					values.put("additional_info", additional_information);
					// Writing extra back keeps the stored value equal to the one passed in; a
					// missing extra makes this column NULL.
					values.put("extra", sExtra);
					String val[]={id};
					// The update matches on the _id column alone.
					MainActivity.getDb().update("title", values, "_id =  ? ",val);
					// A new Title is built rather than fetched, so any field not set here keeps
					// the value from its constructor; the uid names the subtopic's folder and alarms.
					Title title=new Title(MainActivity.getTopics().get(topicId));
					// _id is parsed only after the database update, so a non-numeric id throws
					// once the row has already been changed.
					title.setId(Integer.parseInt(id));
					title.setUid(uid);
					title.setName(name);
					title.setFilePath(filePath);
					title.setAdditionalInfo(additional_information);
					title.setJson(sExtra);
					TitleCursorAdapter.setTitle(title);
					// The caller gets no result; the new Title leaves this screen only through
					// TitleCursorAdapter.setTitle.
					Toast.makeText(getApplicationContext(),"Updated Subtopic "+name,Toast.LENGTH_LONG).show();
					finish();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Button add_cancel=findViewById(R.id.add_title_cancel);
		add_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Cancel skips both the database update and the adapter call.
					EditTitleActivity.super.onBackPressed();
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
		getMenuInflater().inflate(R.menu.menu_add_title, menu);
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_title, menu);
		return true;
	}


}
