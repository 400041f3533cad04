/*
 * Lists the names of the files in a folder that match an extension, both taken from the launching
 * intent's "file_name" and "file_extension" extras, so the user can pick one. A tap returns the
 * chosen name under "file_name" with RESULT_OK by reusing the launching intent; the toolbar's up
 * button returns an empty name, which MainActivity's import branch treats as no choice.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectFileActivity extends AppCompatActivity  {


    ListView lvItems;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup failure, including missing extras or a null result from finder, is printed and
        // leaves the screen without a list.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_select_file);
            Toolbar toolbar = findViewById(R.id.toolbarselectfile);
            setSupportActionBar(toolbar);
            this.invalidateOptionsMenu();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.action_select_file);
            initLocal();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    String folder;
    String extension;
    public void initLocal() {

        folder=getIntent().getExtras().getString("file_name");
        extension=getIntent().getExtras().getString("file_extension");
        lvItems = findViewById(R.id.file_list);
        // Kept final so the click listener returns the very name shown at the tapped position;
        // MainActivity prepends the folder itself.
        final String [] data=FileUtil.finder(folder, extension);
        // A null array from finder makes Arrays.asList throw, and the catch in onCreate absorbs
        // it.
        List<String> stringList = new ArrayList<String>(Arrays.asList(data));
        ArrayAdapter adapter =
                new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, stringList);
        lvItems.setAdapter(adapter);
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {
                // putExtra on the launching intent replaces the folder stored under "file_name"
                // with the chosen name.
                setResult(Activity.RESULT_OK, getIntent().putExtra("file_name", data[position]));
                finish();
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // The empty name still comes with RESULT_OK; the caller must reject it, as
            // MainActivity's IMPORT branch does.
            setResult(Activity.RESULT_OK, getIntent().putExtra("file_name", ""));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
