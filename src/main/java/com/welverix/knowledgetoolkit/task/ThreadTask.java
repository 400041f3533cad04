/*
 * Exports a TaskObject's InfoBase in the background while the activity shows a wait screen, then
 * toasts the success or error message and hides the screen. Cards are loaded before saving and
 * cleared afterwards for a Title and for each Title child of a Topic. Anything other than an Alert
 * is written as a .raw file under the app's files directory in DATA/TEMP, zipped with its media
 * files to the task's Uri or File, and the .raw file is then deleted. An Alert is written directly
 * to the target. Here StorageThread serves only as a writer and is never started.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.TaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ThreadTask extends AsyncTask<TaskObject, Integer, Boolean> {

	public static final String objectFileSuffix = ".raw";
	/**
	 * The UI callbacks and the error text use this object, while doInBackground reads its input
	 * from params[0]. If the two differ, errors land on this one.
	 */
	TaskObject taskObject;

	public ThreadTask(TaskObject taskObject) {
		this.taskObject = taskObject;

	}

	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);
	}

	@Override
	protected Boolean doInBackground(TaskObject... params) {
		StorageThread storageThread = new StorageThread();
		// This millisecond timestamp names the writer's temp files.
		storageThread.setThreadKey(new Date().getTime());
		try {
			if (params[0].getObject() instanceof Title) {
				params[0].setObject(CardMainActivity.loadCards((Title) params[0].getObject()));
			}
			if (params[0].getObject() instanceof Topic) {
				ArrayList<InfoBase> list = new ArrayList<InfoBase>();
				// Each child must be a Title. Any other type throws ClassCastException, which the
				// catch below turns into a false result.
				for (InfoBase title : params[0].getObject().getChildren()) {
					list.add(CardMainActivity.loadCards((Title) title));
				}
				params[0].getObject().setChildren(list);
			}
			// With a time of 1000, this gives <filesDir>/DATA/TEMP/1000 and, after the suffix,
			// 1000.raw.
			String fileName = params[0].getActivity().getFilesDir() + File.separator + "DATA" + File.separator + "TEMP"
					+ File.separator + new Date().getTime();
			String rawFileName = fileName + objectFileSuffix;
			if (!(params[0].getObject() instanceof Alert)) {
				ArrayList<String> files = new ArrayList<String>();
				// Uses the path overload, so the .raw file also goes through the temp copy and
				// backup rotation.
				storageThread.storeLacFile(params[0].getObject(), rawFileName);
				// Collects the object's media files into files, and they are zipped together with
				// the .raw file.
				FileUtil.getMediaFiles(params[0].getObject(), params[0].getActivity(), files);
				files.add(rawFileName);
				if (params[0].getUri() != null) {
					FileUtil.zip(files, params[0].getUri(), params[0].getActivity());
				} else {
					FileUtil.zip(files, params[0].getFile().getAbsolutePath());
				}
				FileUtil.deleteRecursive(new File(rawFileName));
			} else {

				if (params[0].getUri() != null) {
					// A Uri target skips backups, while a File target goes through the path
					// overload with backup rotation.
					storageThread.storeLacFile(params[0].getObject(), params[0].getUri(), params[0].getActivity());
				} else {
					String path = params[0].getFile().getAbsolutePath();
					storageThread.storeLacFile(params[0].getObject(), path);
				}
			}

			// Loaded cards are released only after the write succeeds. If any earlier step throws,
			// this is skipped.
			if (params[0].getObject() instanceof Title) {
				ClearThreadTask.clearCards((Title) params[0].getObject());
			}
			if (params[0].getObject() instanceof Topic) {
				for (InfoBase title : params[0].getObject().getChildren()) {
					ClearThreadTask.clearCards((Title) title);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Appends rather than replaces, so any text already set comes before the exception
			// message.
			this.taskObject.setErrorMessage(this.taskObject.getErrorMessage() + e.getMessage());
			return false;
		}
		return true;

	}

	protected void onProgressUpdate(Integer... progress) {

	}

	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground returns, and the wait screen is cleared in
		// both outcomes.
		if (result) {
			Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
		}
		taskObject.getActivity().setWaitScreen(false);
	}
}
