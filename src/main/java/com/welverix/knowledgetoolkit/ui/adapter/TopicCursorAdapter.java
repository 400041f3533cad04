/*
 * Binds rows of a topic cursor to list row views and keeps MainActivity's shared topic map and
 * topic list in step with the database. For each bound row, setTopic refreshes or creates the
 * Topic for that row's _id, loading its Title children from the title table only the first time
 * the id is seen. bindView then wires delete, export, settings, mute and edit buttons whose
 * handlers read that Topic back from the map by id. setTopicParent must be called before rows are
 * bound, because the mute icon and several handlers use topicParent directly.
 */
package com.welverix.knowledgetoolkit.ui.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.task.StorageThread;
import com.welverix.knowledgetoolkit.ui.activity.EditTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.util.DeviceUtil;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * Implements OnTouchListener so this one adapter instance gives press feedback for every button on
 * every row.
 */
public class TopicCursorAdapter extends SimpleCursorAdapter implements View.OnTouchListener{
	private MainActivity topicParent ;
	/**
	 * Starts as topic_list but is replaced by the constructor's layout argument, which newView
	 * then inflates.
	 */
	private int layoutLocal =R.layout.topic_list ;
	public TopicCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		layoutLocal =layout ;
	}

	public MainActivity getTopicParent() {
		return topicParent;
	}

	public void setTopicParent(MainActivity topicParent) {
		this.topicParent = topicParent;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the ListView attaches the row itself; parent only supplies
		// layout params.
		View retView = inflater.inflate(layoutLocal , parent, false);
		return retView;
	}

	@Override
	public void bindView(final View row, Context context, Cursor cursor) {
		// The superclass first fills the from/to mapped views. setTopic must run before the button
		// wiring, since the export check and mute icon look up the Topic by aid in the map it
		// fills.
		super.bindView(row, context, cursor);
		setTopic(cursor) ;
		// Kept as a String because the topic map is keyed by the string form of _id, matching the
		// ""+_id keys that setTopic writes.
		final  String aid = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		final  String aName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		final  String aAdditionalInfo = cursor.getString(cursor.getColumnIndexOrThrow("additional_info"));
		final String aExtra =cursor.getString(cursor.getColumnIndexOrThrow("extra"));
		ImageButton deleteButton =row.findViewById(R.id.delete_item) ;
		deleteButton.setOnTouchListener(this);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("Do you really want to delete this topic : "+ aName+" ? ");

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Cursor titles = null ;
						try {
							// Selects every title whose aid equals this topic's id, so their files
							// can be removed before the topic row is deleted.
							titles = MainActivity.getDb().rawQuery("SELECT  a._id," +
									"a.file_name," +
									"a.uid, a.name,additional_info,aid FROM title a   " +
									" where a.aid = " + aid, null);
							while (titles.getCount() > 0 && titles.moveToNext()) {

								String file_name = titles.getString(titles.getColumnIndexOrThrow("file_name"));
								File fdelete = new File(file_name);
								if (fdelete.isFile()) {
									fdelete.delete();
								}

								// delete all backup files as well
								for (int i = 1; i <= StorageThread.MAX_BACKUP; i++) {
									// Backups sit beside the main file as file_name +
									// "_LscF_BACKUP_" + i, for each i from 1 to MAX_BACKUP.
									fdelete = new File(file_name + "_LscF_BACKUP_" + i);
									if (fdelete.isFile()) {
										fdelete.delete();
									}
								}
								// delete the children
								String uid = titles.getString(titles.getColumnIndexOrThrow("uid"));
								// A title's sub-topic data lives under
								// filesDir/DATA/SUBTOPIC/<uid> and is removed as a whole directory
								// tree.
								String parentFolder = topicParent.getFilesDir() + File.separator + "DATA" + File.separator + "SUBTOPIC" + File.separator + uid ;
								File file = new File(parentFolder);
								if(file.isDirectory())FileUtil.deleteRecursive(file);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally {
							// If rawQuery threw, titles is still null and close throws, which this
							// inner catch absorbs.
							try {
								titles.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Runs outside the try, so the topic row is deleted even if file cleanup
						// failed part way.
						MainActivity.getDb().delete("topic",
								"_id = ?",
								new String[]{aid});
						// The Topic object is fetched from the map to remove it from the list, so
						// this must happen before the map entry is removed; reversed, get would
						// return null.
						MainActivity.getTopicList().remove(MainActivity.getTopics().get(aid));
						MainActivity.getTopics().remove(aid);
						// Restarting loader 0 with the activity as callbacks reloads the cursor so
						// the deleted row drops out of the list.
						topicParent.getLoaderManager().restartLoader(0, null, topicParent);
						Toast.makeText(view.getContext(), "Deleted topic : " + aName, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						// Collapses the control panel on this row view, which the list may reuse
						// for another topic after the reload.
						hideControl(row,topicParent);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						hideControl(row,topicParent);
					}
				});
				builder.show();
			}
		});

		ImageButton exportButton =row.findViewById(R.id.export_item) ;
		// The export button is hidden if any title's SKU item forbids export; titles without an
		// SKU item do not block it. A reused row shows it again for an exportable topic.
		boolean isExportable = true ;
		// The Topic is expected in the map because setTopic has just put it there; the first child
		// whose SKU item forbids export ends the scan.
		for (InfoBase group : MainActivity.getTopics().get(aid).getChildren()) {
			Title title = (Title) group;
			if(group.getSkuItem() != null ){
				if(!group.getSkuItem().isExportable()){
					isExportable = false ;
					break;
				}
			}
		}
		exportButton.setVisibility(isExportable ? View.VISIBLE : View.GONE);
		exportButton.setOnTouchListener(this);
		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// The same check repeats at click time against the topic's current children,
					// so a topic that is no longer exportable shows a toast instead of exporting.
					for (InfoBase group : MainActivity.getTopics().get(aid).getChildren()) {
						Title title = (Title) group;
						if(group.getSkuItem() != null ){
							if(!group.getSkuItem().isExportable()){
								Toast.makeText(view.getContext(), "Export of this Topic is not allowed", Toast.LENGTH_LONG).show();
								return;
							}
						}
					}
					Topic topic = MainActivity.getTopics().get(aid);
					// Each non-word character becomes an underscore: a name "My Topic!" gives
					// "Topic_My_Topic__" followed by the current epoch milliseconds and ".tlac".
					String filename = "Topic_"+ topic.getName().replaceAll("\\W", "_") +"_"+ new Date().getTime() + ".tlac";
					// Stored on the activity before the permission check, so the activity holds
					// the topic even when requestWritePermissionNew returns true and this handler
					// returns early.
					topicParent.setTopicToExport(topic);
					if(FileUtil.requestWritePermissionNew(topicParent, Manifest.permission.WRITE_EXTERNAL_STORAGE, filename)) return;
					File exportStorageDir = DeviceUtil.getExportStorageDir();
					File file = new File(exportStorageDir +File.separator +filename);
					topicParent.setdFile(file);
					// With no export directory the user gets a toast; otherwise exportObject
					// writes the topic to the file with the type tag "topic".
					if (exportStorageDir == null) {
						Toast.makeText(view.getContext(), "External storage is unavailable; " +
								"make sure the storage is not mounted to a PC or SD card is not removed", Toast.LENGTH_SHORT).show();
						return;
					} else {
						FileUtil.exportObject(topicParent, topic, file, "topic");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Captured as final so the settings listener toggles the control panel of this same row.
		final LinearLayout controlButton = row.findViewById(R.id.control_item);
		ImageButton settingButton = row.findViewById(R.id.setting_item);
		settingButton.setOnTouchListener(this);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					ImageButton settingButton = view.findViewById(R.id.setting_item);
					// Toggles the row's control panel: shown becomes hidden with a white button
					// background, hidden becomes shown with a gray one.
					if (controlButton.getVisibility() == View.VISIBLE){
						settingButton.setBackgroundColor(ContextCompat.getColor(getTopicParent(), R.color.colorWhite));
						controlButton.setVisibility(View.GONE);
					}else {
						settingButton.setBackgroundColor(ContextCompat.getColor(getTopicParent(), R.color.colorGray));
						controlButton.setVisibility(View.VISIBLE);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		ImageButton muteButton =row.findViewById(R.id.mute_item);
		muteButton.setOnTouchListener(this);
		// The icon is picked from the topic's mute flag as an android.resource URI; clearing to
		// null first makes ImageView reload even when the URI equals the one it already holds on a
		// reused row.
		Uri uri =  MainActivity.getTopics().get(aid).isMute()? Uri.parse("android.resource://" + topicParent.getPackageName() + "/" + R.drawable.ic_volume_off_2x):Uri.parse("android.resource://" + topicParent.getPackageName() + "/" + R.drawable.ic_volume_up_2x);
		muteButton.setImageURI(null);
		muteButton.setImageURI(uri);
		muteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					Topic topic = MainActivity.getTopics().get(aid);
					// Flips the mute flag, then writes the topic's extra value back to the extra
					// column of its row before reloading the list and calling reconnect.
					topic.setMute(!topic.isMute());
					ContentValues values = new ContentValues();
					values.put("_id", aid);
					values.put("extra", topic.getExtra());
					String selection =  "_id =  ? ";
					String[] selectionArgs = { aid+"" };
					MainActivity.getDb().update("topic", values, selection,  selectionArgs);
					topicParent.getLoaderManager().restartLoader(0, null, topicParent);
					topicParent.reconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ImageButton editButton =row.findViewById(R.id.edit_item) ;
		editButton.setOnTouchListener(this);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), EditTopicActivity.class);
				intent.putExtra("_id",aid);
				intent.putExtra("name",aName);
				intent.putExtra("additional_info",aAdditionalInfo);
				intent.putExtra("extra",aExtra);
				// Request code 400 marks this edit for the parent activity's onActivityResult.
				getTopicParent().startActivityForResult(intent,400);
			}
		});

	}
	/**
	 * Static, so any row and activity can be reset to the collapsed state that the settings
	 * toggle's hiding branch produces.
	 */
	public static void hideControl(View row ,Activity activity ){
		try {
			LinearLayout controlButton = row.findViewById(R.id.control_item);
			ImageButton settingButton = row.findViewById(R.id.setting_item);
			settingButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite));
			controlButton.setVisibility(View.GONE);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * An id already in the map reuses its Topic and keeps its children; only a new id triggers the
	 * title query. A null or blank extra leaves any existing JSON untouched.
	 */
	public  void setTopic(Cursor cursor) {
		try {
			int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			Topic topic = null ;
			boolean isNew = false ;
			if(MainActivity.getTopics().get(""+_id) ==null ){
				topic = new Topic();
				isNew=true;
			}else {
				topic = MainActivity.getTopics().get(""+_id);
			}
			topic.setId(_id);
			topic.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			topic.setAdditionalInfo(cursor.getString(cursor.getColumnIndexOrThrow("additional_info")));
			String json= cursor.getString(cursor.getColumnIndexOrThrow("extra"));
			if(json !=null && !json.trim().equals("")) topic.setJson(cursor.getString(cursor.getColumnIndexOrThrow("extra")));
			if(isNew) {
				// The new Topic goes into the map before its titles load, so the Title objects
				// built below refer to the same registered instance.
				MainActivity.getTopics().put(""+topic.getId(),topic );

				Cursor titles =null ;
				try {
					titles = MainActivity.getDb().rawQuery("SELECT  a._id," +
							"a.file_name," +
							" a.name,additional_info,extra,aid,uid FROM title a   " +
							" where a.aid = "+topic.getId(), null);
					while(titles.getCount() > 0 && titles.moveToNext()){
						// Each Title is built with the topic as its parent and then passed to
						// TitleCursorAdapter.setTitle.
						Title title = new Title(topic) ;
						title.setId(Integer.parseInt(titles.getString(titles.getColumnIndexOrThrow("_id"))));
						title.setName(titles.getString(titles.getColumnIndexOrThrow("name")));
						title.setFilePath(titles.getString(titles.getColumnIndexOrThrow("file_name")));
						title.setAdditionalInfo(titles.getString(titles.getColumnIndexOrThrow("additional_info")));
						title.setUid(titles.getLong(titles.getColumnIndexOrThrow("uid")));
						String titleJson = titles.getString(titles.getColumnIndexOrThrow("extra"));
						if(titleJson!=null && !titleJson.trim().equals("")){
							title.setJson(titles.getString(titles.getColumnIndexOrThrow("extra")));
						}
						TitleCursorAdapter.setTitle(title);
					}
				}catch (Exception e){
					e.printStackTrace();
				}finally {
					try {
						titles.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else {
				// Re-puts the same instance under its key, so the map entry is unchanged.
				MainActivity.getTopics().put(""+topic.getId(),topic );
			}
			// Keeps the ordered topic list matching the map, whether the topic is new or
			// refreshed.
			replaceOrAdd(topic);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Replaces the first list entry with the same id at its index, which keeps the order;
	 * otherwise appends. With ids [3, 7], topic 7 replaces index 1, while topic 9 gives [3, 7, 9].
	 */
	public static void replaceOrAdd(Topic topic) {
		try {
			boolean isTopicExist = false;
			for (int i = 0; i < MainActivity.getTopicList().size(); i++) {
				if (MainActivity.getTopicList().get(i).getId() == topic.getId()) {
					isTopicExist = true;
					MainActivity.getTopicList().remove(i);
					MainActivity.getTopicList().add(i, topic);
					break;
				}
			}
			if (!isTopicExist)MainActivity.getTopicList().add(topic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// On press the button's drawable gets a translucent black SRC_ATOP tint (alpha 0x77),
		// which is cleared on release or cancel.
		int index = motionEvent.getAction();
		switch (index) {
			case MotionEvent.ACTION_DOWN:
				ImageView view1 = (ImageView) view;
				view1.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
				view1.invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				ImageView view2 = (ImageView) view;
				view2.getDrawable().clearColorFilter();
				view2.invalidate();
				break;
		}

		// Returning false leaves the event unconsumed, so the buttons' click listeners still fire.
		return false;
	}
}
