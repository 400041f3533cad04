/*
 * Lists recent alerts whose topic and title are not muted and opens AlertActivity for the row
 * tapped. Loader 0 queries the database through MainActivity.getDb, which also reopens it when
 * closed, and cancels the alert notification each time it loads; the cursor goes to a
 * RecentAlertCursorAdapter. onResume restarts the loader, so the list and the notification state
 * are refreshed whenever the screen comes back.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.RecentAlert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.receiver.AlertReceiver;
import com.welverix.knowledgetoolkit.ui.adapter.RecentAlertCursorAdapter;

public class RecentAlertActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_alerts_activity_main);
		Toolbar toolbar = findViewById(R.id.recentalertstoolbar);
		setSupportActionBar(toolbar);
		this.invalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_name);
		setWaitScreen(true);
		lvItems = findViewById(R.id.recent_alerts_list);
		// Must run after lvItems is found; the adapter gets empty from/to arrays, so no column is
		// bound through the base mapping.
		initItems();
		actionBar.setSubtitle("Recent Alerts");
		lvItems
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(RecentAlertActivity.this,
								AlertActivity.class);
						// The position is sent as a string.
						intent.putExtra("position", "" + position);
						// The cast relies on RecentAlertCursorAdapter.getItem returning a
						// RecentAlert rather than the raw cursor.
						RecentAlert recentAlert = (RecentAlert) lvItems.getAdapter()
								.getItem(position);

						intent.putExtra("TITLE", recentAlert.getTuid());
						intent.putExtra("TYPE_ALERT", recentAlert.getAuid());
						intent.putExtra("name", recentAlert.getName());
						intent.putExtra("uid", recentAlert.getUid());

						intent.putExtra("ccuid", recentAlert.getCcuid());
						intent.putExtra("isNew", recentAlert.getIsNew());
						intent.putExtra("header", recentAlert.getHeader());
						intent.putExtra("footer", recentAlert.getFooter());
						startActivity(intent);
					}
				});
		getLoaderManager().initLoader(0, null, this);

	}

	RecentAlertCursorAdapter recentAlertAdapter;

	ListView lvItems;
	public void initItems() {
		try {
			if (lvItems != null) {

				String[] from = new String[] {};
				int[] to = new int[] {};
				recentAlertAdapter = new RecentAlertCursorAdapter(this,
						R.layout.recent_alert_list, null, from, to, 0);
				lvItems.setAdapter(recentAlertAdapter);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Restarts loader 0 so the query runs again and the notification is cancelled again; an
	 * exception is printed and also skips super.updateUi.
	 */
	public void updateUi() {
		try {
			this.getLoaderManager().restartLoader(0, null, this);
			recentAlertAdapter.notifyDataSetChanged();
			recentAlertAdapter.notifyDataSetInvalidated();
			lvItems.invalidate();
			lvItems.scrollBy(0, 0);
			super.updateUi();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_recent_alerts, menu);
			super.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		setWaitScreen(true);
		// Joins recent_alert to title on tuid and title to topic on aid; a topic passes when its
		// extra is null or holds the mute-false tag, and rows come newest first by uid in
		// descending order.
		return new CursorLoader(this, null, null, null, null, null) {
			public Cursor loadInBackground() {
				// getDb reopens the shared database when it is null or closed.
				SQLiteDatabase db = MainActivity.getDb(RecentAlertActivity.this);
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Opening this list dismisses the alert notification.
				notificationManager.cancel(AlertReceiver.NOTIFICATION_ID);
				// extraMatch: the title's extra must mark this alert type as not muted
				return db
						.rawQuery("SELECT  a._id,a.name,a.uid, a.tuid,a.auid,a.isNew,a.header,a.footer, a.ccuid, ('%'   || '"
								+ Title.getAlertSplit() + "false" + Title.getAlertSplit()
								+ "' || a.auid || '%' || '\"mute\"<:" + Title.getTagName()
								+ ":>\"false\"' || '%' ) AS extraMatch   FROM recent_alert  a ,title t ,topic tp "
								+ " where a.tuid = t.uid and tp._id =  t.aid and (tp.extra is null or tp.extra like '%\"mute\"<:"
								+ Topic.getTagName() + ":>\"false\"%' ) and t.extra like extraMatch order by a.uid DESC"
								, null
						);
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		setWaitScreen(false);
		recentAlertAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setWaitScreen(true);
		recentAlertAdapter.swapCursor(null);

	}

	@Override
	public void onBackPressed() {

		// Back goes up to the parent screen instead of the previous one in the stack.
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public void onResume() {
		setWaitScreen(true);
		try {

			// Restarting here on every resume means a freshly created screen runs the query twice,
			// once from initLoader and once from this restart.
			this.getLoaderManager().restartLoader(0, null, this);

			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}


}
