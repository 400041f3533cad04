package com.welverix.knowledgetoolkit.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Title;

import java.io.File;
import java.util.Date;
import java.util.Random;

/**
 * Adds a subtopic to the topic whose id comes in the "_id" extra, through
 * TitleMainActivity.insertTitle.
 */
public class AddTitleActivity extends SubScreenActivity{
	/**
	 * Also used by the import tasks for data file names.
	 */
	public static Random random=new Random();
	String topicId=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_title);
		// Here "_id" is the topic id, the key of the owning topic in MainActivity.getTopics().
		topicId= getIntent().getExtras().getString("_id");
		Toolbar toolbar = findViewById(R.id.toolbaraddtitle);
		setSupportActionBar(toolbar);
		invalidateOptionsMenu();
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.app_name );
		ab.setSubtitle(R.string.action_add_title );
		initLocal();
	}

	public void initLocal()
	{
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
					if(name!=null&&name.trim().equals(""))
					{
						((EditText) findViewById(R.id.title_name)).setError("Enter Subtopic Name");
						return;
					}
					Title title=new Title(MainActivity.getTopics().get(topicId));
					title.setName(name);
					title.setAdditionalInfo(additional_information);
					title.setUid(new Date().getTime());
					// Same data file pattern as ImportTitleThreadTask.
					title.setFilePath(getFilesDir() + File.separator
							+ "DATA" + File.separator + "SUBTOPIC" + File.separator + title.getUid() + File.separator
							+ Math.abs(random.nextInt())
							+ "_"
							+ new Date().getTime());
					TitleMainActivity.insertTitle(topicId, title);
					Toast.makeText(getApplicationContext(),"Added Subtopic "+name,Toast.LENGTH_LONG).show();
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
					AddTitleActivity.super.onBackPressed();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_title, menu);
		return true;
	}

}
