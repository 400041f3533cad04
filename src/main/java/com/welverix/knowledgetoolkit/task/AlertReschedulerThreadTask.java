/*
 * Saves a title and then restarts alarms off the UI thread, behind the activity's wait screen.
 * onPreExecute raises the wait screen, doInBackground stores the Title held by the task object and
 * then calls the alarm service, and onPostExecute shows any collected error as a toast before
 * lowering the screen.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.ImportTopicTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;

public class AlertReschedulerThreadTask extends AsyncTask<ImportTopicTaskObject, Integer, Boolean> {


	ImportTopicTaskObject taskObject;

	public AlertReschedulerThreadTask(ImportTopicTaskObject
												  taskObject) {
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);


	}

	@Override
	protected Boolean doInBackground(ImportTopicTaskObject[] objects) {
		try {
			// The task object's payload must be a Title, or the cast throws and the catch below
			// handles it. The save comes before startAlarms, so a failed save skips the alarm
			// restart.
			CardMainActivity.storeTitle(((Title) taskObject.getObject()).getFilePath(), (Title) taskObject.getObject(), taskObject.getActivity(), true);
			OnDemandAlarmService.startAlarms(taskObject.getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception text is appended to whatever message the task object already holds,
			// and onPostExecute shows that combined text.
			taskObject.setErrorMessage(taskObject.getErrorMessage() + ex.getMessage());
			return false;
		}

		// A failure while saving or scheduling is shown by onPostExecute, and the wait screen
		// still closes afterwards.
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		taskObject.getActivity().setWaitScreen(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {

        System.out.println("before post");
         if (!result)
             Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
         taskObject.getActivity().setWaitScreen(false);
         System.out.println("after post");

	}

}
