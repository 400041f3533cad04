/*
 * Empties a title's card list once no storage thread is still writing it. doInBackground polls the
 * storage threads known to CardMainActivity and waits while one holds an equal title, but only as
 * long as the title's id stays in clearMarks. It then clears the children and drops the mark.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;

import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;

import java.util.HashMap;

public class ClearThreadTask extends AsyncTask<Title, Integer, Boolean> {

	/**
	 * Ids of titles marked for clearing. Reads and removals, all through removeClearMarks, lock on
	 * this map.
	 */
	static HashMap<Integer, Integer> clearMarks = new HashMap<>();

	Title title;

	public static void removeClearMarks(Title title) {
		try {
			synchronized (clearMarks) {
				clearMarks.remove(title.getId());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public ClearThreadTask(Title title) {
		this.title = title;
	}

	/**
	 * The title is compared by equals against each thread's title. Any exception while scanning
	 * counts as not writing.
	 */
	public boolean stillWriting() {
		try {
			for (StorageThread thread : CardMainActivity.getThreads().values()) {
				Title writingTitle = thread.getTitle();
				if (writingTitle.equals(title)) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(Title[] objects) {
		try {
			// Wait while the title is still being written and remains marked for clearing
			while (stillWriting()) {
				boolean mark = false;
				synchronized (clearMarks) {
					mark = clearMarks.get(title.getId()) != null;
				}

				if (!mark) {
					break;
				} else {
					// The loop polls every 50 ms. A write that ends 120 ms in is seen on the
					// fourth check, at about 150 ms.
					Thread.sleep(50);
				}
			}
			ClearThreadTask.clearCards(title);

			ClearThreadTask.removeClearMarks(title);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

	}

	public static void clearCards(Title title) {

		try {
			title.getChildren().clear();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}




}
