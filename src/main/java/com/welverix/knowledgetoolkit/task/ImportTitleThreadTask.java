/*
 * Imports a zipped subtopic (a Title) into an existing topic on a background thread. onPreExecute
 * shows the wait screen. doInBackground unzips into a temp directory, loads the title, and gives
 * it and its alerts new time-based ids and a new storage path. It then moves the media, inserts
 * the title under the topic, and records a success or error message in the shared task object.
 * onPostExecute reloads the list, toasts that message and hides the wait screen. The static id
 * helpers are also used by ImportTopicThreadTask.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.ImportTitleTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.AddTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.Date;

public class ImportTitleThreadTask extends
		AsyncTask<ImportTitleTaskObject, Integer, Boolean>{
	
	
	
	/**
	 * Shared request object: it supplies the activity, topic id and file details, and receives the
	 * messages; doInBackground reads this field, not its params.
	 */
	ImportTitleTaskObject taskObject;
	
	public ImportTitleThreadTask(ImportTitleTaskObject taskObject) {
		this.taskObject = taskObject;
	}
	
	@Override
	protected void onPreExecute() {
		// Only onPostExecute's finally block turns the wait screen off again.
		taskObject.getActivity().setWaitScreen(true);

	}

	@Override
	protected Boolean doInBackground(ImportTitleTaskObject... params) {


		try {
            String tempDir = FileUtil.createImportTempFileDir(taskObject.getActivity());
            Title title = null;

            // Load failures get a message naming the source file and return false before anything
            // is stored.
            try {
                String fileName = FileUtil.unZipAndFileName(taskObject, tempDir);

                // The unzipped file is parsed as TITLE_TYPE with the topic looked up by id in
                // MainActivity's topic map, and the result is cast to Title.
                title = (Title) CardMainActivity.loadInfoBase(tempDir + File.separator + fileName, MainActivity.getTopics().get(taskObject.getTopicId()), CardMainActivity.TITLE_TYPE);
                if (title != null) {
                    // The current millisecond time replaces the imported uid, and the alerts are
                    // renumbered the same way.
                    title.setUid(new Date().getTime());
                    updateAlertUniqueIds(title);
                } else {
                    taskObject.setErrorMessage("Importing Sub Topic failed, check the input file");
                    return false;
                }
            } catch (Exception e){
                e.printStackTrace();
                taskObject.setErrorMessage("Error while importing subtopic from " + taskObject.getFileName() + "; error: " + e.getMessage());
                return false;
            }
            // Builds fileDir/DATA/SUBTOPIC/<uid>/<abs random>_<millis>, e.g. uid 1234, random 57
            // and time 1240 give .../DATA/SUBTOPIC/1234/57_1240; this must precede the media move.
            title.setFilePath(taskObject.getFileDir() + File.separator
                    + "DATA" + File.separator + "SUBTOPIC" + File.separator + title.getUid() + File.separator
                    + Math.abs(AddTitleActivity.random.nextInt())
                    + "_"
                    + new Date().getTime());

            // Copies media out of the temp directory into the new path before the title is
            // inserted.
            FileUtil.moveMediaFiles(title, taskObject.getActivity(), title,
                    tempDir);

            TitleMainActivity.insertTitle(taskObject.getTopicId(), title);


            FileUtil.deleteRecursive(new File(tempDir));
            taskObject.getTitleMainActivity().reconnect();
            OnDemandAlarmService.startAlarms(taskObject.getActivity());
            String name = taskObject.getFileName();
            // A Uri source is named by its display name; otherwise the stored file name is used.
            if (taskObject.getUri() != null)
                name = FileUtil.getFilename(taskObject.getUri(), taskObject.getActivity());
            taskObject.setSuccessMessage("Imported Subtopic : " + title.getName() + " from " + name);
		} catch (Exception e) {
			// Appends the exception text to whatever error message is already set.
			e.printStackTrace();
			taskObject.setErrorMessage(taskObject.getErrorMessage() + e.getMessage());
			return false;
		}

		return true;
	}

    /**
     * Casts every child to Card and delegates to ImportCardThreadTask; any exception, such as a
     * child that is not a Card, ends the loop and is only printed.
     */
    public static void updateCardContentUniqueIds(
            Title title) {
        try {

            for (InfoBase infoBase : title.getChildren()) {
                ImportCardThreadTask.updateCardContentUniqueIds((Card)infoBase);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each alert gets the current millisecond time as uid and an execution time of 0; the 1 ms
     * sleep keeps consecutive uids apart, and an exception leaves later alerts unchanged.
     */
    public static void updateAlertUniqueIds(Title title) {
        try {

            for (Alert alert : title.getAlerts()) {
                alert.setUid(new Date().getTime());
                alert.setCurrentExecutionTime(0L);
                // keeps the time based ids unique
                Thread.sleep(1);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			
			
			// Runs on success and failure alike: loader 0 is restarted with the activity as
			// callbacks, then the adapter and list are refreshed.
			taskObject.getTitleMainActivity().getLoaderManager().restartLoader(0, null, taskObject.getTitleMainActivity());
            taskObject.getTitleMainActivity().getTitleAdapter().notifyDataSetChanged();
            taskObject.getTitleMainActivity().getTitleAdapter().notifyDataSetInvalidated();
            taskObject.getTitleMainActivity().getLvItems().invalidate();
            taskObject.getTitleMainActivity().getLvItems().scrollBy(0, 0);
            if (result == true)
                Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {
			taskObject.getActivity().setWaitScreen(false);
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

}
