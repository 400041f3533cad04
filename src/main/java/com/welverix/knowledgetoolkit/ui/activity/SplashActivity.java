/*
 * Entry screen with no layout: each launch re-creates a home-screen shortcut that points back to
 * this activity, then starts MainActivity and finishes, so the splash never stays on the back
 * stack.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welverix.knowledgetoolkit.R;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shortcutIcon();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Removes any existing shortcut with the same name and target before adding one, so repeated
	 * launches don't stack duplicate icons; all failures are only logged.
	 */
	private void shortcutIcon() {
		try {
			Intent shIntent = new Intent(this, SplashActivity.class);
			// NEW_TASK lets the launcher start the shortcut target, and CLEAR_TOP drops activities
			// above SplashActivity if it is already in the task.
			shIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				Intent removeIntent = new Intent();
				removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shIntent);
				removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getString(R.string.app_name));
				removeIntent
						.putExtra(
								Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(this,
										R.mipmap.ic_launcher_2));
				removeIntent
						.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
				sendBroadcast(removeIntent);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			Intent addIntent = new Intent();
			// Asks the launcher not to add a second shortcut with the same name.
			addIntent.putExtra("duplicate", false);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
					.fromContext(this, R.mipmap.ic_launcher_2));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(addIntent);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
