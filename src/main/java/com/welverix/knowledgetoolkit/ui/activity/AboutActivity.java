package com.welverix.knowledgetoolkit.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;

/**
 * Shows a short text about the app under a toolbar; Up goes to the parent declared in the
 * manifest.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are only logged, as in HelpActivity.
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_about);
            Toolbar toolbar = findViewById(R.id.toolbarabout);
            this.setSupportActionBar(toolbar);
            this.invalidateOptionsMenu();
            ActionBar ab = this.getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.app_name );
            ab.setSubtitle(R.string.action_about );
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
