/*
 * Imports one alert into a title and reschedules alarms behind the wait screen. doInBackground
 * reads the alert through a content URI or from a file name, stamps it, adds it to the title's
 * alert list, saves the title and restarts alarms, filling in the task object's success or error
 * message. onPostExecute then appends the alert to the adapter list and shows whichever message
 * applies as a toast. Its finally block lowers the wait screen in every case.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.ImportAlertTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.InputStream;
import java.util.Date;

public class ImportAlertThreadTask extends AsyncTask<ImportAlertTaskObject, Integer, Boolean> {


	ImportAlertTaskObject taskObject;
	// The imported alert, which onPostExecute hands to the list on the UI thread.
	Alert alert;

	public ImportAlertThreadTask(ImportAlertTaskObject
                                       taskObject) {
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);


	}

	@Override
	protected Boolean doInBackground(ImportAlertTaskObject[] objects) {
		try {
            // The field is cleared first, so it is null whenever loading does not produce an
            // alert.
            alert = null;

            try {
                // A URI is opened through the content resolver as a stream. Without a URI, the
                // file name is handed to the path-based loader.
                if (taskObject.getUri() != null) {
                    InputStream inputStream = taskObject.getActivity().getContentResolver().openInputStream(taskObject.getUri());
                    alert = (Alert) CardMainActivity.loadInfoBase(inputStream, taskObject.getFileName(), taskObject.getObject(), CardMainActivity.ALERT_TYPE);
                } else {
                    alert = (Alert) CardMainActivity.loadInfoBase(taskObject.getFileName(),
                            taskObject.getObject(), CardMainActivity.ALERT_TYPE);
                }




                // A null alert means the loader could not read the input. This path sets its own
                // message and returns before the outer catch.
                if (alert == null) {
                    taskObject.setErrorMessage("Import failed, check the input file");
                    return false;
                }


                // The uid is set from the current time in milliseconds, and the execution time of
                // the imported alert is set to 0.
                alert.setUid(new Date().getTime());
                alert.setCurrentExecutionTime(0L);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure in this inner step replaces the message with one naming the file.
                // Failures in the later save or scheduling steps reach the outer catch, which
                // appends to the existing message instead.
                taskObject.setErrorMessage("Error while importing alert from " + taskObject.getFileName() + "; error: " +
                        ex.getMessage());
                return false;
            }

            // The alert goes into the title's list here and the adapter's list in onPostExecute,
            // so the saved data and the screen stay in step.
            ((Title) taskObject.getObject()).getAlerts().add(alert);

            // The title is saved before alarms restart, so a failing save skips the restart.
            CardMainActivity.storeTitle(((Title) taskObject.getObject()).getFilePath(), (Title) taskObject.getObject(), true);

            OnDemandAlarmService.startAlarms(taskObject.getAlertMainActivity());



            String fileName = taskObject.getFileName();
            // With a URI, the success message uses the name FileUtil resolves from it, not the
            // task's file name.
            if (taskObject.getUri() != null) {
                fileName = FileUtil.getFilename(taskObject.getUri(), taskObject.getActivity());
            }

            taskObject.setSuccessMessage("Imported alert : " + alert.getName() + " from " +
                    fileName);


        } catch (Exception ex) {
            ex.printStackTrace();
            taskObject.setErrorMessage(taskObject.getErrorMessage() + ex.getMessage());
            return false;
        }

		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(Boolean result) {
        try {




            if (result) {
                // Only the new last row is signalled, so the rows above stay as they are.
                taskObject.getAlertMainActivity().getAdapter().getmData().add(alert);
                taskObject.getAlertMainActivity().getAdapter().notifyItemInserted(taskObject.getAlertMainActivity().getAdapter().getmData().size() - 1);
                taskObject.getAlertMainActivity().getRecyclerView().scrollToPosition(taskObject.getAlertMainActivity().getAdapter().getmData().size() - 1);
                Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
            }


            taskObject.getAlertMainActivity().getRecyclerView().scrollToPosition(taskObject.getAlertMainActivity().getAdapter().getmData().size() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // This runs even if updating the list throws, so the wait screen raised in
            // onPreExecute comes down.
            taskObject.getActivity().setWaitScreen(false);
        }

	}

}
