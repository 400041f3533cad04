/*
 * Turns a scheduled alarm broadcast into a stored recent alert and a status bar notification, and
 * shows a stored alert's content inside AlertActivity. onReceive builds a RecentAlert from the
 * title and alert uids and lets initLocal pick the next content. It then inserts the row, trims
 * the table and refreshes the single notification. Later, initLocal with pickContent false renders
 * that content and marks the row read. The alert's comma-separated list of shown content uids,
 * kept in the title extra, is the state carried between picking runs.
 */
package com.welverix.knowledgetoolkit.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Option;
import com.welverix.knowledgetoolkit.model.Options;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.RecentAlert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.AlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.RecentAlertActivity;
import com.welverix.knowledgetoolkit.ui.adapter.CardContentRecyclerViewAdapter;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
		// getLong returns 0 for a missing key; a missing extras bundle throws and ends in the
		// catch below.
		long tuid = intent.getExtras().getLong("TITLE");
		long auid = intent.getExtras().getLong("TYPE_ALERT");
		// Both uids at -1 only start OnDemandAlarmService; nothing is stored or notified.
		if(tuid == -1L && auid == -1L) {
			Intent service = new Intent(context, OnDemandAlarmService.class);
			context.startService(service);
			return;
		}
		RecentAlert ra = new RecentAlert();
		// The current time in milliseconds is the row key, so the trimming below treats smaller
		// uids as older rows.
		ra.setUid(new Date().getTime());
		ra.setTuid(tuid);
		ra.setAuid(auid);
		ra.setIsNew(1);

		SQLiteDatabase db = MainActivity.getDb(context);
		// The insert runs only when ra's content uid is not -1 after this call; initLocal sets it
		// only for a picked content that checkAllowed accepts.
		initLocal(ra, db, true, null);
		if(ra.getCcuid() != -1L) {
			ContentValues values = new ContentValues();
			values.put("name", ra.getName());
			values.put("uid", ra.getUid());
		    values.put("auid", auid);
		    values.put("tuid", tuid);
			values.put("ccuid", ra.getCcuid());
			values.put("isNew", ra.getIsNew());
			values.put("header", ra.getHeader());
			values.put("footer", ra.getFooter());
			db.insert("recent_alert", null, values);

			long count = DatabaseUtils.queryNumEntries(db, "recent_alert");
			// Deletes the rows with the smallest uids so at most MAX_RECENT_ALERTS remain; with
			// 103 rows the subquery removes 3.
			if(count > MAX_RECENT_ALERTS) {
				db.execSQL("delete from recent_alert where uid in (select uid from recent_alert order by uid LIMIT " + (count - MAX_RECENT_ALERTS) + ")");
			}
			// Counts unread rows whose title extra still holds this alert flagged false between
			// split markers and a mute tag of false, and whose topic is not muted, so muted topics,
			// titles and alerts are left out as in the recent alerts list. The LIKE pattern is
			// built per row from a.auid.
			String query = "SELECT  "
					+ " a.uid"
					+ ", ('%' "
					+ "  || '"+Title.getAlertSplit()+"false" + Title.getAlertSplit() + "' "
					+ "  || a.auid"
					+ "  || '%' || '\"mute\"<:"+Title.getTagName()+":>\"false\"' "
					+ "  || '%') AS extraMatch "
				 + " FROM recent_alert a ,title t ,topic tp"
				 + " where a.isNew = 1 and a.tuid = t.uid"
				 + " and tp._id = t.aid and (tp.extra is null or tp.extra like '%\"mute\"<:" + Topic.getTagName() + ":>\"false\"%' )"
				 + " and t.extra like extraMatch"
				 ;
			Cursor cursor = db.rawQuery(query, null);
			long alertCount = cursor.getCount();
			cursor.close();

			Intent recentAlertsIntent = new Intent(context, RecentAlertActivity.class);

			// With no unread unmuted alerts, the current notification is left unchanged.
			if(alertCount != 0) {
				boolean mute = false;
				query = "SELECT   value FROM name_value"
						+ " where name  = 'pref_mute_alert'";
				cursor = db.rawQuery(query, null);
				// A missing pref_mute_alert row leaves mute false; Boolean.parseBoolean reads
				// anything but "true", in any case, as false.
				if(cursor.moveToNext()) {
					mute = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("value")));
				}
				cursor.close();

				updateNotification(context, recentAlertsIntent, alertCount, mute);
			}
		}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * With pickContent true, picks the next content the alert should show and stores it in
	 * ra and the title extra, and activity may be null. With false, shows the content already in
	 * ra.getCcuid on activity, which must then be an AlertActivity. At most one alert and one
	 * content are handled per call.
	 */
	public static void initLocal(RecentAlert ra, SQLiteDatabase db, boolean pickContent, Activity activity) {
		Cursor cursor = null;
		try {
		long auid = ra.getAuid();
		long tuid = ra.getTuid();
		System.out.println("auid : " + auid+" tuid:"+tuid);
		Calendar now = Calendar.getInstance();
		String query = "SELECT  _id,file_name, name,additional_info,extra,aid,uid FROM title where uid = " + tuid;
		cursor = db.rawQuery(query, null);
		// A muted title row is skipped, and ra is then left untouched when no other row matches.
		while(cursor.getCount()>0 && cursor.moveToNext()) {
			Title title = new Title(null);
			String json = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
			title.setJson(json);
			long uid = cursor.getLong(cursor.getColumnIndexOrThrow("uid"));
			title.setUid(uid);
			if(title.isMute()) {
				continue;
			}
			// Only the first stored alert matching ra's alert uid is handled, because every path
			// through its block returns.
			for(Alert storedAlert : title.getAlerts()) {
				if(storedAlert.getUid() == ra.getAuid() ) {

					// A muted alert ends the call before any content is chosen, so onReceive
					// stores nothing.
					if(storedAlert.isMute()) {
						return;
					}
					// The title gets its topic, whose name the test result shows and shares.
					Topic topic = new Topic();
					topic.setId(cursor.getInt(cursor.getColumnIndexOrThrow("aid")));
					Cursor topicCursor = db.rawQuery("SELECT name FROM topic WHERE _id = ?", new String[]{"" + topic.getId()});
					if(topicCursor.moveToFirst()) {
						topic.setName(topicCursor.getString(0));
					}
					topicCursor.close();
					Title t = new Title(topic);
					t.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

					String titlename = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String filepath = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
					String additionalinfo = cursor.getString(cursor.getColumnIndexOrThrow("additional_info"));
					uid = cursor.getLong(cursor.getColumnIndexOrThrow("uid"));
					json = cursor.getString(cursor.getColumnIndexOrThrow("extra"));

					t.setName(titlename);
					t.setFilePath(filepath);
					t.setAdditionalInfo(additionalinfo);
					t.setUid(uid);
					if(json != null && !json.trim().equals("")) {
						try {
							t.setJson(json);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The alert is looked up again among the loaded title's alerts and that object
					// is used when found, so the changes below are made on t's alert; the stored
					// alert is the fallback.
					t = CardMainActivity.loadCards(t);
					Alert a = storedAlert;
					for(Alert loadedAlert : t.getAlerts()) {
						if(loadedAlert.getUid() == ra.getAuid() ) {
							a = loadedAlert;
						}
					}

					// Indexes count every child, muted ones included, so they match positions in
					// t.getChildren and card.getChildren.
					int cardindex = -1;
					boolean alreadyDone = false;
					for(InfoBase child : t.getChildren()) {
						cardindex++;
						Card card = (Card) child;
						if(card.isMute()) {
							continue;
						}
						int ccindex = -1;
						boolean selected = false;
						for(InfoBase contentChild : card.getChildren()) {
							ccindex++;
							CardContent ccb = (CardContent) contentChild;

							// In display mode, only the content whose uid equals ra's stored
							// content uid is considered, and it is taken even if muted or already
							// shown.
							if(!pickContent && ccb.getUid() != ra.getCcuid()) {
								continue;
							}

							if(!pickContent && ccb.getUid() == ra.getCcuid()) {
								selected = true;
							}

							if(selected == false && ccb.isMute()) {
								continue;
							}

							// The list holds comma-prefixed uids, so a content counts as shown
							// when ",uid," occurs in it with a comma added at its end.
							if((selected == false) && (a.getCurrentItemUid() + ",").indexOf(","+ccb.getUid()+",") == StringUtils.INDEX_NOT_FOUND)
							{
								// Set when the content is not in the shown list: with ",5,7",
								// content 9 sets it and 7 does not. A null list becomes "null,"
								// here, so every content counts as unshown. Once set it stays true
								// for the rest of the scan, so the next content of a matching type
								// is taken.
								alreadyDone = true;
							}
							// Study contents match STUDY_CONTENTS or BOTH. Questions match
							// QUESTIONS or BOTH and must also be complete.
							if((ccb instanceof KnowledgeContent && (a.getAlertType() == Alert.STUDY_CONTENTS || a.getAlertType() == Alert.BOTH))
									|| (ccb instanceof Question && ((Question)ccb).isComplete() && (a.getAlertType() == Alert.QUESTIONS || a.getAlertType() == Alert.BOTH))) {

								if(selected || alreadyDone) {
									if(!pickContent) {
										ArrayList<InfoBase> content_list = new ArrayList<InfoBase>();
										boolean isTest = ccb instanceof Question;
										ScrollView sv = null;

										RecyclerView rv = null;
										content_list.add(ccb);

										// A question goes into the test list inside the scroll
										// view and the plain list is hidden; other content uses
										// the plain list.
										if(isTest) {
											sv = activity.findViewById(R.id.card_content_list_parent);
											sv.setVisibility(View.VISIBLE);
											rv = activity.findViewById(R.id.card_content_list_test);
											activity.findViewById(R.id.card_content_list).setVisibility(View.GONE);
										}
										else {
											rv = activity.findViewById(R.id.card_content_list);
										}
										rv.setLayoutManager(new LinearLayoutManager(activity));
										CardContentRecyclerViewAdapter adapter = new CardContentRecyclerViewAdapter(activity, content_list);

										rv.setAdapter(adapter);
										((AlertActivity)activity).setRecyclerView(rv);
										((AlertActivity)activity).setAdapter(adapter);

										if(isTest) {
											// The original question is recorded in the result's
											// questions. The user answers a copy built from its
											// common JSON, with every option's correct flag
											// cleared and child 2 removed. That copy is recorded
											// in the answers and replaces the original in the
											// displayed list.
											Question parentQ = (Question)content_list.get(0);
											((AlertActivity)activity).setHasMoreThanOneAnswer(((Options)parentQ.getChildren().get(1)).hasMoreThanOneAnswer());
											((AlertActivity)activity).getResult().getQuestions().add(parentQ);
											((AlertActivity)activity).setTest(true);
											Question q = new Question(parentQ.getParent());
											try {
												q.setCommonJson(parentQ.getCommonJson());
												InfoBase opts = q.getChildren().get(1);
												for(InfoBase option : opts.getChildren()) {
													Option o = (Option)option;
													o.setCorrectAnswer(false);
												}
												q.getChildren().remove(2);
											}
											catch(Exception e) {
												e.printStackTrace();
											}
											((AlertActivity)activity).getResult().getAnswers().add(q);
											content_list.clear();
											content_list.add(q);
										}

										adapter.getmData().addAll(content_list);

										TextView tv = activity.findViewById(R.id.alert_header);
										// An empty stored header falls back to the content name,
										// which is also written back to ra.
										if(ra.getHeader() == null || ra.getHeader().equals("")) {
											tv.setText(ccb.getName());
											tv.setVisibility(View.VISIBLE);
											ra.setHeader(ccb.getName());
										}
										else {
											tv.setText(ra.getHeader());
											tv.setVisibility(View.VISIBLE);
										}

										tv = activity.findViewById(R.id.alert_footer);
										if(ra.getFooter() == null || ra.getFooter().equals("")) {
											tv.setVisibility(View.GONE);
										}
										else {
											tv.setText(ra.getFooter());
											if(!isTest) {
												tv.setVisibility(View.VISIBLE);
											}
											else {
												tv.setVisibility(View.GONE);
											}
										}

										ra.setParent(t);
										CardMainActivity.setTitleLocal((Title)ra.getParent());
										ra.setCardIndex(cardindex);
										ra.setCardContentIndex(ccindex);
										// Opening an unread alert marks its row read and removes
										// the shared notification, even while other unread alerts
										// remain.
										if(ra.getIsNew() == 1) {
											ra.setIsNew(0);
											TitleCursorAdapter.updateRecentAlertStatus(ra, db);

											NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
											mNotificationManager.cancel(AlertReceiver.NOTIFICATION_ID);
										}

									}
									else {
										// From onReceive, activity is null here.
										if(a.checkAllowed(activity, db)) {

											// With header H, alert Daily, content Q1, card C and
											// title T the name reads "H - Daily - Q1 - C - T".
											ra.setName((a.getHeader()!=null?a.getHeader():"") + " - " + a.getName() + " - " + ccb.getName() + " - " + card.getName() + " - " + t.getName());
											ra.setCcuid(ccb.getUid());
											ra.setHeader(a.getHeader() != null ? a.getHeader() : "");
											ra.setFooter(a.getFooter() != null ? a.getFooter() : "");

											// The list is first pruned to uids still present in t
											// and then gets this uid appended, so ",5,7" with 7
											// gone and 9 picked becomes ",5,9".
											updateCcIds(a, t);
											a.setCurrentItemUid(a.getCurrentItemUid() + "," + ccb.getUid());
										}
										// The execution time is stored, truncated to the minute,
										// and the extra is saved even when checkAllowed refused.
										now = Calendar.getInstance();
										now.set(Calendar.SECOND, 0);
										now.set(Calendar.MILLISECOND, 0);
										a.setCurrentExecutionTime(now.getTime().getTime());
										TitleCursorAdapter.updateTitleExtra(t, db);
									}
									return;
								}

							}

						}
					}
					// Reached when no content qualified; the shown list and execution time stay
					// unchanged.
					return;
				}
			}
		}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Keeps only uids that still name a content in some card of t, muted ones included, in list
	 * order. The split keeps empty tokens, so ",5,7" gives "", "5", "7", and the empty token
	 * matches nothing. The result starts with a comma, for example ",5" when 7 is gone. A null
	 * list is left as is.
	 */
	public static void updateCcIds(Alert a, Title t) {
		try {
		String ccids = a.getCurrentItemUid();
		if(ccids == null) {
			return;
		}


		StringBuffer newuids = new StringBuffer();

		String[] uids = StringUtils.splitByWholeSeparatorPreserveAllTokens(ccids, ",");

		for(String uid : uids) {
			for(InfoBase child : t.getChildren()) {
				Card card = (Card) child;
				for(InfoBase contentChild : card.getChildren()) {
					if(uid.equals(""+((CardContent) contentChild).getUid())) {
						newuids.append("," + uid);
					}
				}
			}
		}

		a.setCurrentItemUid(newuids.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All alerts share this id, so each notify replaces the previous notification and one cancel
	 * removes it.
	 */
	public static final int NOTIFICATION_ID = 123456; // Arbitrary
								// notification ID to
								// allow overwriting/cancellation
	public static final int MAX_RECENT_ALERTS = 100;
	private static final String CHANNEL_ID = "media_playback_channel";

	/**
	 * Cancels the shared notification, then reissues it counting count alerts unless count is
	 * below 1.
	 */
	public static void updateNotification(Context context,
			Intent intent, long count, boolean mute) {
		try {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(NOTIFICATION_ID);

		if (count < 1) {
			return;
		}

		// From Android 8.0 a notification needs a channel; creating one again with the same id
		// adds no second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel mChannel =
					new NotificationChannel(CHANNEL_ID, "Knowledge Tool Kit", NotificationManager.IMPORTANCE_DEFAULT);

			mChannel.setDescription("Knowledge Tool Kit Alerts");
			mChannel.setShowBadge(false);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			mNotificationManager = context.getSystemService(NotificationManager.class);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		// Text reads "1 New alert" or, for 3, "3 New alerts"; with auto-cancel off, tapping does
		// not dismiss it.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, CHANNEL_ID)
						.setSmallIcon(R.drawable.ic_stat_ktk_2)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.mipmap.ic_launcher_2))
						.setContentTitle(context.getResources().getString(R.string.app_name))
						.setOngoing(false)
						.setCategory(NotificationCompat.CATEGORY_REMINDER)
						.setPriority(NotificationCompat.PRIORITY_DEFAULT)
						.setAutoCancel(false)
						.setContentText(
								count + " New alert"+(count>1?"s":""));

		if (!mute)
			mBuilder.setDefaults(Notification.DEFAULT_ALL);

		Intent resultIntent = intent;

		// The stack builder object will contain an artificial back stack for the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your app to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// The back stack comes from the activity's declared parent; request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
		stackBuilder.addNextIntentWithParentStack(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recounts unread alerts whose title and alert are unmuted, then cancels the notification for
	 * zero or reissues it with the new count. Mute comes from shared preferences and defaults to
	 * true when unset.
	 */
	public static void updateNotification(Activity activity, SQLiteDatabase db) {
		try {
		String query = "SELECT  "
				 + " a.tuid"
				 + ", a.auid"
				 + ", a.name"
				 + ", a.uid"
				 + ", a.ccuid"
				 + ", a.isNew"
				 + ", a.header, a.footer"
				 + ", ('%' "
				 + "  || '"+Title.getAlertSplit()+"false" + Title.getAlertSplit() + "' "
				 + "  || a.auid"
				 + "  || '%' || '\"mute\"<:"+Title.getTagName()+":>\"false\"' "
				 + "  || '%') AS extraMatch "
				 + " FROM recent_alert a ,title t"
				 + " where a.isNew = 1 and a.tuid = t.uid"
				 + " and t.extra like extraMatch"
				 ;
		Cursor rec_cursor = db.rawQuery(query, null);

		if(rec_cursor.getCount() == 0) {
			NotificationManager mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(AlertReceiver.NOTIFICATION_ID);
		}
		else if(rec_cursor.getCount() > 0) {

			Intent recentAlertsIntent = new Intent(activity, RecentAlertActivity.class);
			boolean mute = activity.getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE)
					.getBoolean(
							"pref_mute_alert", true);

			updateNotification(activity, recentAlertsIntent, rec_cursor.getCount(), mute);
		}
		rec_cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
