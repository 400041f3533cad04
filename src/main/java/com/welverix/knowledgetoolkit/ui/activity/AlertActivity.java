package com.welverix.knowledgetoolkit.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.RecentAlert;
import com.welverix.knowledgetoolkit.model.Text;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.receiver.AlertReceiver;

import java.util.Date;

/**
 * Shows the content of one recent alert, with its header and footer. A question is answered and
 * scored as a one-question test. The card content setup of the parent is skipped (see its
 * onCreate), and this screen never has a card.
 */
public class AlertActivity extends CardContentMainActivity {

	private static RecentAlert ra;

	public static RecentAlert getRa() {
		return ra;
	}

	public int getCardContentId() {
		return ra.getCardContentIndex();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setCurrentActivity(this);
			setContentView(R.layout.card_content_activity_main);
			Toolbar toolbar = findViewById(R.id.cardcontenttoolbar);
			setSupportActionBar(toolbar);
			invalidateOptionsMenu();
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.app_name);
			ab.setSubtitle(R.string.action_alert);

			// The extras are the recent_alert row RecentAlertActivity was showing.
			Bundle extras = getIntent().getExtras();
			ra = new RecentAlert();
			ra.setTuid(extras.getLong("TITLE"));
			ra.setAuid(extras.getLong("TYPE_ALERT"));
			ra.setName(extras.getString("name"));
			ra.setUid(extras.getLong("uid"));
			ra.setCcuid(extras.getLong("ccuid"));
			ra.setIsNew(extras.getInt("isNew"));
			ra.setHeader(extras.getString("header"));
			ra.setFooter(extras.getString("footer"));
			// Fills the list, header and footer, sets the title and the indexes in ra, and marks
			// the row read.
			AlertReceiver.initLocal(ra, MainActivity.getDb(this), false, this);
			setCardId(ra.getCardIndex());

			LinearLayout controlParent = findViewById(R.id.control_parent);
			// initLocal sets test mode for a question, whose question and answer sheet sit at
			// index 0 of the result lists.
			if(isTest()) {
				setqId(0);
				getResult().setTotalQuestions(1);
				getResult().setStartTime(new Date());
				controlParent.setVisibility(View.VISIBLE);
				findViewById(R.id.next).setVisibility(View.GONE);
				findViewById(R.id.result).setOnClickListener(this);
			} else {
				controlParent.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void share(String text, Activity activity) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			activity.startActivity(Intent.createChooser(sendIntent, "Share"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the child at index is a Text; a container child is judged by its own last child.
	 */
	public static boolean isLastElementTextFrom(InfoBase ib, int index) {
		if(index < 0) {
			return false;
		}
		InfoBase child = ib.getChildren().get(index);
		if(child instanceof Text) {
			return true;
		}
		return isLastElementTextFrom(child, child.getChildren().size() - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu: the inherited one acts on a card this screen does not have.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only the data content editor (600) returns here; it edits the title initLocal loaded.
			if(requestCode == 600 && data != null && data.getExtras() != null && data.getExtras().getString("card_content_name") != null) {
				Title title = CardMainActivity.getTitleLocal();
				CardMainActivity.storeTitle(title.getFilePath(), title, this);
				getAdapter().notifyDataSetChanged();
				Toast.makeText(getApplicationContext(),
						"Updated Card content " + data.getExtras().getString("card_content_name"),
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
