/*
 * Renames one card of the subtopic held by CardMainActivity.getTitleLocal(). onCreate reads
 * CARD_ID, casts that child to Card and shows its name in the subtitle, and initLocal fills the
 * name field from it. OK sets the name on the shared Card object itself, with no database write
 * here, and returns the launching Intent with RESULT_OK.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Card;

public class EditCardActivity extends SubScreenActivity{

	AppCompatActivity currentActivity = null;
	int cardId;
	Card card=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_card);
		// CARD_ID is an index into the title's children; the cast below throws ClassCastException
		// if that child is not a Card.
		cardId= getIntent().getExtras().getInt("CARD_ID");
		card= (Card) CardMainActivity.getTitleLocal().getChildren().get(cardId);
		Toolbar toolbar = findViewById(R.id.toolbaraddtitle);
		setSupportActionBar(toolbar);
		invalidateOptionsMenu();
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.app_name );
		ab.setSubtitle("Edit Card(" + card.getName() + ")");
		initLocal();
	}

	public void initLocal()
	{
		EditText textName = findViewById(R.id.card_name);
		textName.setText(card.getName());
		Button add_ok=findViewById(R.id.edit_card_ok);
		add_ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					String name=((EditText) findViewById(R.id.card_name)).getText().toString();
					// A blank or whitespace-only name shows an error on the field and keeps the
					// screen open.
					if(name!=null&&name.trim().equals(""))
					{
						((EditText) findViewById(R.id.card_name)).setError("Enter Card Name");
						return;
					}
					card.setName(name);
					// TYPE_CARD carries the index back and card_name the saved name.
					Intent intent=getIntent().putExtra("TYPE_CARD", cardId).putExtra("card_name",card.getName());
					setResult(RESULT_OK, intent);
					finish();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Button add_cancel=findViewById(R.id.edit_card_cancel);
		add_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// No result is set on cancel, so the caller receives RESULT_CANCELED.
					EditCardActivity.super.onBackPressed();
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
