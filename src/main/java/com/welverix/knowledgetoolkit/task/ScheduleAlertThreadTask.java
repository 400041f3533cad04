/*
 * Starts the alarm service's alarms on a background thread behind the wait screen, then toasts a
 * confirmation built from the task's prefix, type and name, or the error message if starting
 * failed.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.ScheduleAlertTaskObject;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;

public class ScheduleAlertThreadTask extends AsyncTask<ScheduleAlertTaskObject, Integer, Boolean>{
	
	ScheduleAlertTaskObject taskObject;
	
	public ScheduleAlertThreadTask(ScheduleAlertTaskObject taskObject){
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);
		
	}

	@Override
	protected Boolean doInBackground(ScheduleAlertTaskObject... params) {
		
		try{						
			
			// Starting the alarms is the only background work.
			OnDemandAlarmService.startAlarms(taskObject.getActivity());
						
		} catch (Exception e){
			e.printStackTrace();
			// Appends to the existing message, which onPostExecute shows.
			taskObject.setErrorMessage(taskObject.getErrorMessage() + e.getMessage());
			return false;
		}
		return true;

	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		try{
			// On success prefix and type are joined without a space, and the name follows after one.
			Toast.makeText(taskObject.getActivity(), result ? taskObject.getPrefix() + taskObject.getType() + " " + taskObject.getName() : taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// Runs even when the toast fails, so the wait screen is always cleared.
			taskObject.getActivity().setWaitScreen(false);	
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

}
