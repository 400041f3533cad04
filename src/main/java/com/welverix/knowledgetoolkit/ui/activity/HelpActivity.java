/*
 * Shows the app's help text. onCreate sets up the toolbar with a Help subtitle, and init renders
 * the help_html string resource as HTML into one TextView, with MyTagHandler receiving the tags
 * Html does not handle itself. Errors in either step are printed and leave the screen as far as it
 * got.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.ui.handler.MyTagHandler;

public class HelpActivity extends AppCompatActivity {
    public HelpActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.help);
            Toolbar toolbar = findViewById(R.id.toolbarselectfile);
            this.setSupportActionBar(toolbar);
            this.invalidateOptionsMenu();
            ActionBar ab = this.getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.app_name );
            ab.setSubtitle("Help" );
            this.init();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        try {
            TextView text = findViewById(R.id.help);
            // API 24 and later use the overload with a mode flag; older versions use the flagless
            // overload, which parses in legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                text.setText(Html.fromHtml(getString(R.string.help_html), Html.FROM_HTML_MODE_LEGACY, null, new MyTagHandler()));
            else
                text.setText(Html.fromHtml(getString(R.string.help_html), null, new MyTagHandler()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
