/*
 * Lists the subtopics ("title" rows) of one topic, whose id arrives as the "_id" extra. A loader
 * queries the title table by aid through MainActivity's database and swaps the cursor into a
 * TitleCursorAdapter. Menu actions open AddTitleActivity, start a .slac file import after a
 * storage-permission check, or start a premium purchase. onActivityResult and the permission
 * callbacks pick up where those actions left off: they reload the list, hand the chosen file to
 * FileUtil, or run ImportTitleThreadTask. The topic id kept in topicId ties the query, the
 * subtitle and every child screen together.
 */
package com.welverix.knowledgetoolkit.ui.activity;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.ImportTitleTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.task.ClearThreadTask;
import com.welverix.knowledgetoolkit.task.ImportTitleThreadTask;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;

public class TitleMainActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set to this in onCreate; the list click listener uses it as the Intent context.
	 */
	AppCompatActivity currentActivity = null;

	public AppCompatActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(AppCompatActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public Title getTitleToExport() {
		return titleToExport;
	}

	public void setTitleToExport(Title titleToExport) {

		this.titleToExport = titleToExport;
	}

	public File getdFile() {
		return dFile;
	}

	public void setdFile(File dFile) {
		this.dFile = dFile;
	}

	public boolean isWriteAccepted() {
		return writeAccepted;
	}

	public void setWriteAccepted(boolean writeAccepted) {
		this.writeAccepted = writeAccepted;
	}

	public ListView getLvItems() {
		return lvItems;
	}

	public void setLvItems(ListView lvItems) {
		this.lvItems = lvItems;
	}

	public CardMainActivity getCurrentMainActivity() {
		return currentMainActivity;
	}

	public void setCurrentMainActivity(CardMainActivity currentMainActivity) {
		this.currentMainActivity = currentMainActivity;
	}

	CardMainActivity currentMainActivity;

	// files
	private File dFile;

	/**
	 * Read by the export paths (request 1 and the write-permission grant), so it must be set
	 * before either callback arrives.
	 */
	private Title titleToExport;
	private boolean writeAccepted = false;

	ListView lvItems;
	TitleCursorAdapter titleAdapter;

	/**
	 * Stored by initItems; it is the aid filter of the query, the key into
	 * MainActivity.getTopics(), and the extra passed to child screens.
	 */
	String topicId = null;
	public static final String REFRESH = "REFRESH";
	public static final String PLAY = "PLAY";
	public static final int STOPPED = 0;
	public static final int RUNNING = 1;
	public static final int PAUSED = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;

		setContentView(R.layout.title_activity_main);

		Toolbar toolbar = findViewById(R.id.titletoolbar);
		setSupportActionBar(toolbar);
		invalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_name);

		// The wait screen stays up until onLoadFinished delivers the first cursor.
		setWaitScreen(true);
		lvItems = findViewById(R.id.title_list);
		// The launching intent must carry the topic id under "_id"; topicId has to be stored here
		// before the subtitle lookup below reads it.
		initItems(getIntent().getExtras().getString("_id"));

		// For example, a topic named Physics gives the subtitle "Subtopics(Physics)".
		actionBar.setSubtitle("Subtopics("
				+ MainActivity.getTopics().get(topicId).getName() + ")");

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stops any running card threads before another card screen opens.
				CardMainActivity.cancelAllThreads();

				Cursor selectedCursor = (Cursor) lvItems
						.getItemAtPosition(position);
				Intent intent = new Intent(currentActivity,
						CardMainActivity.class);
				intent.putExtra("aid", topicId);
				// The row index is sent as text, so the third row sends "2"; request 600 reloads
				// the list when the card screen returns.
				intent.putExtra("position", position + "");
				startActivityForResult(intent, 600);
			}
		});

		// Loader id 0 is the same id that updateUi and onActivityResult restart to re-run the
		// query.
		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Builds the adapter with no cursor, binding the "name" column to title_list_name; rows appear
	 * only after onLoadFinished swaps in data. If lvItems is null, only topicId is stored.
	 */
	public void initItems(String topicId) {
		try {
			this.topicId = topicId;
			if (lvItems != null) {
				String[] from = new String[] { "name" };
				int[] to = new int[] { R.id.title_list_name };

				titleAdapter = new TitleCursorAdapter(this,
						R.layout.title_list, null, from, to, 0);
				titleAdapter.setTitleParent(this);
				lvItems.setAdapter(titleAdapter);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarting the loader re-runs the query; the notify calls redraw the current rows until the
	 * new cursor arrives.
	 */
	public void updateUi() {
		try {
			getLoaderManager().restartLoader(0, null, this);
			titleAdapter.notifyDataSetChanged();
			titleAdapter.notifyDataSetInvalidated();
			this.getLvItems().invalidate();
			this.getLvItems().scrollBy(0, 0);
			super.updateUi();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			this.menu = menu;
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.title_menu_main, menu);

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

	/**
	 * Runs the whole handler while holding the lock on this topic's object, so it is serialized
	 * with other code that locks the same object. The finally block clears the wait screen on
	 * every return path.
	 */
	public boolean onOptionsItemSelected(MenuItem mi) {
		setWaitScreen(true);
		synchronized (MainActivity.getTopics().get(topicId)) {
			// get selected menu title
			try {
				switch (mi.getItemId()) {
				case R.id.action_add_title: {
					Intent i = new Intent(this, AddTitleActivity.class);
					i.putExtra("_id", topicId);
					startActivityForResult(i, 400);
					return true;
				}
				case R.id.action_import_title: {
					// Import starts at once only when requestWritePermissionNew returns false;
					// otherwise onRequestPermissionsResult calls startImport once
					// READ_PERMISSION_REQUEST_CODE is granted.
					if (!FileUtil
							.requestWritePermissionNew(this,
									android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
						startImport();
					}
					return true;
				}
				case R.id.action_upgrade_to_premium: {
					onBuyButtonClicked(getPremiumSku());
					return true;
				}
				case android.R.id.home: {
					NavUtils.navigateUpFromSameTask(this);
					return true;
				}
				}
				return super.onOptionsItemSelected(mi);
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} finally {
				setWaitScreen(false);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		setWaitScreen(true);
		// The CursorLoader has no URI; loadInBackground is overridden to query SQLite directly.
		// a._id supplies the _id column that a CursorAdapter needs. A null topicId turns into the
		// text "null" through String.valueOf.
		return new CursorLoader(this, null, null, null, null, null) {
			@Override
			public Cursor loadInBackground() {
				return MainActivity.getDb().rawQuery(
						"SELECT  a._id,uid,a.file_name, a.name,"
								+ "additional_info,extra,"
								+ "aid " + "FROM " + "title" + " a "
								+ "   where a." + "aid" + " = ?",
						new String[] { String.valueOf(topicId) });
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setWaitScreen(false);
		// Hands the fresh cursor to the adapter, which redraws the rows.
		titleAdapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setWaitScreen(true);
		// Drops the adapter's reference because the loader's cursor is being released.
		titleAdapter.swapCursor(null);
	}

	public TitleCursorAdapter getTitleAdapter() {
		return titleAdapter;
	}

	public void setTitleAdapter(TitleCursorAdapter titleAdapter) {
		this.titleAdapter = titleAdapter;
	}

	private Title firstTitle = null;

	public Title getFirstTitle() {
		return firstTitle;
	}

	public void setFirstTitle(Title firstTitle) {
		this.firstTitle = firstTitle;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request codes are: 1 for the export destination, 2 for the import source,
		// DBHelper.IMPORT for a file chosen in SelectFileActivity, and 600 or 400 when the card or
		// add screen returns.
		switch (requestCode) {
		// Storing result
		case 1: {
			FileUtil.writeData(FileUtil.onActivityResult(requestCode, resultCode, data,
					this), getTitleToExport(), this,
					"subtopic");
			break;
		}
		case 2: {
			Uri uri = FileUtil.onActivityResult(requestCode, resultCode, data, this);

			// readData runs only on API 19 (KitKat) and later; on older devices the selected Uri
			// is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				FileUtil.readData(uri, this,topicId);
			}

			break;
		}

		case DBHelper.IMPORT: {
			// Needs a non-empty file_name. The name is joined to the export directory, so
			// directory D and name x.slac give "D/x.slac", which ImportTitleThreadTask then
			// imports along with this activity, the topic id and the internal files directory.
			if (data != null && data.getExtras().getString("file_name") != null
					&& !data.getExtras().getString("file_name").equals("")) {

				String files_path = DeviceUtil.getExportStorageDir().getAbsoluteFile()
						+ File.separator
						+ data.getExtras().getString("file_name");

				ImportTitleTaskObject importTitleTaskObject = new ImportTitleTaskObject();
				importTitleTaskObject.setActivity(this);
				importTitleTaskObject.setFileName(files_path);
				importTitleTaskObject.setTitleMainActivity(this);
				importTitleTaskObject.setTopicId(topicId);
				importTitleTaskObject.setFileDir(this.getFilesDir());
				new ImportTitleThreadTask(importTitleTaskObject).execute(importTitleTaskObject);

			}
			break;
		}

		case 600:
		// Both return codes share the same refresh as updateUi, except for the super.updateUi
		// call.
		case 400: {
			getLoaderManager().restartLoader(0, null, this);
			titleAdapter.notifyDataSetChanged();
			titleAdapter.notifyDataSetInvalidated();
			this.getLvItems().invalidate();
			this.getLvItems().scrollBy(0, 0);
			break;
		}
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		}
	}

	/**
	 * Inserts one title row for the topic and stores the new row id on t, narrowed to int. It then
	 * passes t to CardMainActivity.storeTitle, ClearThreadTask.clearCards and
	 * TitleCursorAdapter.setTitle, in that order. Any exception is logged and skips the remaining
	 * steps.
	 */
	public static void insertTitle(String topicId, Title t) {
		try {

			ContentValues values = new ContentValues();
			values.put("name", t.getName());
			values.put("uid", t.getUid());
			values.put("aid", topicId);
			values.put("file_name", t.getFilePath());
			values.put("additional_info", t
					.getAdditionalInfo());
			values.put("extra", t.getExtra());
			t.setId((int) MainActivity.getDb().insert("title", null,
					values));
			CardMainActivity.storeTitle(t.getFilePath(), t, true);
			ClearThreadTask.clearCards(t);
			TitleCursorAdapter.setTitle(t);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case DBHelper.READ_PERMISSION_REQUEST_CODE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startImport();
			} else {
				Toast.makeText(
						this,
						"Import Subtopic from external storage is denied",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case DBHelper.WRITE_PERMISSION_REQUEST_CODE: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Export relies on titleToExport and dFile having been set before the permission
				// request.
				FileUtil.exportObject(this, getTitleToExport(), dFile,
						"Subtopic");
			} else {
				Toast.makeText(this,
						"Export Subtopic to external storage is denied",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		}
	}

	/**
	 * Opens the file picker only when the export directory exists and holds at least one .slac
	 * file; otherwise a toast explains why. The picker result returns under DBHelper.IMPORT, where
	 * the chosen name is joined to this same directory.
	 */
	public void startImport() {
		
		Intent intent = new Intent(this, SelectFileActivity.class);
		intent.putExtra("file_extension", "slac");
		File dir = DeviceUtil.getExportStorageDir();
		if(dir == null){
			Toast.makeText(this,
					"External storage is unavailable; make sure the storage is not mounted to a PC or SD card is not removed",
					Toast.LENGTH_LONG).show();
			return;
		}
		String[] files = FileUtil.finder(dir.getAbsolutePath(),
				"slac");
		
		// A null result from finder is treated the same as an empty one.
		if(files==null || files.length==0){
			Toast.makeText(this,
					"No subtopic files found in download folder " + dir.getAbsolutePath(),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		intent.putExtra("file_name", dir.getAbsolutePath());
		startActivityForResult(intent, DBHelper.IMPORT);
	}
	/**
	 * Back navigates to this activity's declared parent instead of simply popping the stack.
	 */
	@Override
	public void onBackPressed() {
		NavUtils.navigateUpFromSameTask(this);
	}
}
