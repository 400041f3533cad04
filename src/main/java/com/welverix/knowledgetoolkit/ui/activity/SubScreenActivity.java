/*
 * Base class for secondary screens: the action bar's up button first stops CardMainActivity's
 * worker threads and then behaves like back.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class SubScreenActivity extends AppCompatActivity {

	public boolean onOptionsItemSelected(MenuItem mi) {
		try {
			switch (mi.getItemId()) {
			case android.R.id.home:
				CardMainActivity.cancelAllThreads();
				super.onBackPressed();
				return true;
			}
			return super.onOptionsItemSelected(mi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; the event is reported as handled.
		return true;

	}
}
