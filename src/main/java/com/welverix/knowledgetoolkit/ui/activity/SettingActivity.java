/*
 * Hosts the settings screen: it installs its own toolbar as the action bar with up navigation, the
 * app name as title and the settings label as subtitle, then places a SettingFragment in the
 * content area.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;

/**
 * Extends SubScreenActivity, so the toolbar's up button stops card threads and acts as back.
 */
public class SettingActivity extends SubScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_topic);

		Toolbar toolbar = findViewById(R.id.toolbarsettingtopic);
		setSupportActionBar(toolbar);
		invalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.action_settings);

		// Uses the framework fragment manager, so SettingFragment must be a framework fragment;
		// replace swaps out any fragment already in content_setting.
		getFragmentManager().beginTransaction().replace(R.id.content_setting,
				new SettingFragment()).commit();
	}

}
