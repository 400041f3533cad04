/*
 * Persists a Title on a background thread. run refreshes the title's extra data, copies it onto
 * the matching child of its parent topic held by MainActivity, and then writes it to the title's
 * file path. The path writer puts the common JSON and the EOLACFILE marker into a temp file named
 * with threadKey. Only then, under the shared static lock, does it shift the numbered backups up
 * to MAX_BACKUP and copy the temp file over the target. threadKey must be set before run or any
 * store call, because it names the temp files and is the key removed from CardMainActivity's
 * thread map.
 */
package com.welverix.knowledgetoolkit.task;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;

import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.TitleCursorAdapter;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StorageThread extends Thread {
	/**
	 * Both storeLacFile methods append this after the JSON as an end marker.
	 */
	public static final String EOLACFILE = "EOLacF";
	/**
	 * The backup suffix is followed by a number from 1 to MAX_BACKUP, so for /d/a.lac the newest
	 * backup is /d/a.lac_LscF_BACKUP_1.
	 */
	public static final String LACBACKUPFILE = "_LscF_BACKUP_";
	public static final int MAX_BACKUP =10;
	/**
	 * Every instance shares this static monitor, so backup rotation and final copies from
	 * concurrent threads do not interleave. A synchronized block locks the object referenced on
	 * entry, so setLock affects only later entries.
	 */
	private static String lock ="lock";

	public static String getLock() {
		return lock;
	}

	public static void setLock(String lock) {
		StorageThread.lock = lock;
	}

	private Title title;
	/**
	 * This may be null, and then run calls the updateTitleExtra overload that takes no database.
	 */
	public SQLiteDatabase db;

	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	private BaseActivity baseActivity;

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	/**
	 * ThreadTask sets this to the current time in ms. It is appended to paths to make per-thread
	 * temp names and is the key in CardMainActivity's thread registry.
	 */
	private Long threadKey;

	public Long getThreadKey() {
		return threadKey;
	}

	public void setThreadKey(Long threadKey) {
		this.threadKey = threadKey;
	}

	public void run() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			if (db == null) {
				TitleCursorAdapter.updateTitleExtra(title);
			} else
			{
				TitleCursorAdapter.updateTitleExtra(title,db);
			}
			
			// Topics are keyed by the parent id as a string, and the in-memory child with the same
			// id as this title is updated from it.
			if (title.getParent() != null && MainActivity.getTopics().get(""+title.getParent().getId()) != null) {
				for (InfoBase child : MainActivity.getTopics().get(""+title.getParent().getId()).getChildren()) {
					if (child.getId() == title.getId()) {
						TitleCursorAdapter.updateTitle(title, (Title) child);
						break;
					}
				}
			}
			
			
			storeLacFile(title, title.getFilePath());
			System.out.println("after store ");
			
			
	
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// This runs on success and on failure, so a finished thread is always removed. The
			// Throwable catch above means run never propagates an error.
			CardMainActivity.getThreads().remove(getThreadKey());
		}
	}

	/**
	 * Writes straight to a content Uri from the activity's ContentResolver, with no temp file and
	 * no backups. Errors are printed and then rethrown to the caller.
	 */
	public void storeLacFile(InfoBase infoBase, Uri uri, Activity activity) throws InterruptedException, Exception {
		OutputStream os = null;
		OutputStreamWriter osw = null;
		Writer w = null;
		try {
			os = activity.getContentResolver().openOutputStream(uri);
			osw = new OutputStreamWriter(os, "UTF-8");
			w = new BufferedWriter(osw);
			infoBase.getCommonJson(w);
			w.append(StorageThread.EOLACFILE);
			w.flush();
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes from the outermost wrapper inward, and closing a stream its wrapper already
			// closed has no effect.
			try {
				if (w != null)
					w.close();
				if (osw != null)
					osw.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			
		}

		
	}

	/**
	 * Example with pathName /d/a.lac and threadKey 42: the JSON goes to /d/a.lac42, then _BACKUP_9
	 * is copied to _BACKUP_10 and so on down to _BACKUP_1 into _BACKUP_2, /d/a.lac goes to
	 * _BACKUP_1, and /d/a.lac42 goes to /d/a.lac.
	 */
	public void storeLacFile(InfoBase infoBase, String pathName) throws InterruptedException, Exception {
		File file = null;
		BufferedWriter w = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// write to a temporary file first, then rotate backups and copy it over the target
			String tempPathName = pathName + threadKey;
			file = new File(tempPathName);
			// Creates any missing directories so FileOutputStream can open the temp file.
			if (!file.getParentFile().isDirectory()) {
				file.getParentFile().mkdirs();
			}

			// A temp file left over from an earlier write with the same key is removed first.
			if (file.isFile()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos, "UTF-8");
			w = new BufferedWriter(osw);
			infoBase.getCommonJson(w);
			w.append(StorageThread.EOLACFILE);
			w.flush();
			synchronized (lock) {
				// Walks from oldest to newest, so each backup moves up one slot before its own
				// slot is overwritten. The previous _BACKUP_10 is overwritten.
				for (int i = MAX_BACKUP - 1; i > 0; i--) {
					// If interrupted, rotation stops and the target stays unchanged, though some
					// backups may already have shifted.
					if (Thread.currentThread().isInterrupted()) {
						throw (new InterruptedException());
					}
					File fileTo = new File(pathName + LACBACKUPFILE + i);
					if (fileTo.isFile()) {
						FileUtil.copy(fileTo, new File(pathName + LACBACKUPFILE + (i + 1)));
					}
				}
				File fileTo = new File(pathName);
				if (fileTo.isFile()) {
					FileUtil.copy(fileTo, new File(pathName + LACBACKUPFILE + 1));
				}
				if (file.isFile()) {
					FileUtil.copy(file, new File(pathName));
					file.delete();
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (w != null)
					w.close();
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				// Removes the temp file if a failure came before it was copied and deleted.
				if (file != null && file.isFile()) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Serializes the title's common JSON with Java serialization into <filePath><threadKey>.OBJ,
	 * then copies it under the lock to <filePath>.OBJ. Failures are printed and swallowed, and
	 * only a failing cleanup is rethrown.
	 */
	public void storeTitleObject() throws InterruptedException, IOException {
		File file = null;

		try {
			String pathName = title.getFilePath() + threadKey + ".OBJ";
			file = new File(pathName);
			if (file.isFile()) {
				// Interrupts are polled around each step, so a cancelled thread leaves before
				// touching the final .OBJ file.
				if (Thread.currentThread().isInterrupted()) {
					throw (new InterruptedException());
				}
				file.delete();
				if (Thread.currentThread().isInterrupted()) {
					throw (new InterruptedException());
				}
			}
			if (Thread.currentThread().isInterrupted()) {
				throw (new InterruptedException());
			}
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(file);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(title.getCommonJson());
				oos.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Thrown on, so a partial temp file never replaces the .OBJ file.
				throw e;
			} finally {
				if (oos != null)
					oos.close();

				if (fos != null)
					fos.close();
			}
			synchronized (lock) {
				if (file.isFile()) {
					FileUtil.copy(file, new File(title.getFilePath() + ".OBJ"));
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (file != null && file.isFile()) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

}
