/*
 * Imports a zipped topic with all its subtopics, either as an AsyncTask started from the UI or
 * synchronously through doInForground or the static addTopic. The isFromUi flag decides whether
 * the wait screen, reconnect, list refresh and toast happen. addTopic does the work: it loads the
 * topic, renumbers ids through updateTopicUniqueIds (which reuses ImportTitleThreadTask's
 * helpers), writes a topic row, and inserts each title under the new row id.
 */
package com.welverix.knowledgetoolkit.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.ImportTopicTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.AddTitleActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.adapter.TopicCursorAdapter;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.Date;

public class ImportTopicThreadTask extends
		AsyncTask<ImportTopicTaskObject, Integer, Boolean>{

	/**
	 * Receives the success or error message; the import itself reads params[0].
	 */
	ImportTopicTaskObject taskObject;
	
	public ImportTopicThreadTask(ImportTopicTaskObject taskObject) {
		this.taskObject = taskObject;
	}
	
	@Override
	protected void onPreExecute() {
		// The same isFromUi check guards hiding the wait screen in onPostExecute.
		if (taskObject.isFromUi())
			taskObject.getActivity().setWaitScreen(true);

	}

	@Override
	protected Boolean doInBackground(ImportTopicTaskObject... params) {


		// The body lives in doInForground so callers can also run the import without a background
		// thread.
		return doInForground(params);
	}

	public Boolean doInForground(ImportTopicTaskObject... params) {
		try {
            // Uses the main activity as context when present, otherwise the supplied context, and
            // always asks for error reporting.
            Topic topic = addTopic(params[0], params[0].getFileName(), params[0].getMainActivity() != null ? params[0].getMainActivity() : params[0].getContext(), true, params[0].getFileDir());
            if (taskObject.isFromUi())
                taskObject.getMainActivity().reconnect();
            // Alarms are started before the null check, so this also happens when the import
            // failed.
            OnDemandAlarmService.startAlarms(params[0].getActivity());
            if (topic == null) {
                taskObject.setErrorMessage("Importing Topic failed, check the input file");
                return false;
            }
            String name = params[0].getFileName();
            if (params[0].getUri() != null)
                name = FileUtil.getFilename(params[0].getUri(), params[0].getActivity());
            taskObject.setSuccessMessage("Imported Topic : " + topic.getName() + " from " + name);
		} catch (Exception e) {
			e.printStackTrace();
            taskObject.setErrorMessage(taskObject.getErrorMessage() + e.getMessage());
            return false;
		}

		return true;
	}

	/**
	 * Per title: alerts first, then the title uid from the current millis, a 1 ms sleep so the
	 * next title's uid differs, then card contents. An exception, including a null topic, ends the
	 * loop and later titles keep their imported ids.
	 */
	public static void updateTopicUniqueIds(Topic topic) {
		try {
			Title title = null;
			for (InfoBase infoBase : topic.getChildren()) {
				title = (Title) infoBase;
                ImportTitleThreadTask.updateAlertUniqueIds(title);
				title.setUid(new Date().getTime());
				// keeps the time based ids unique
				Thread.sleep(1);
                ImportTitleThreadTask.updateCardContentUniqueIds(title);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		try {

			// Without a UI origin nothing is refreshed or toasted; the message only stays in the
			// task object.
			if (taskObject.isFromUi()){
	            taskObject.getMainActivity().getLoaderManager().restartLoader(0, null, taskObject.getMainActivity());
	            taskObject.getMainActivity().getTopicAdapter().notifyDataSetChanged();
	            taskObject.getMainActivity().getTopicAdapter().notifyDataSetInvalidated();
	            taskObject.getMainActivity().getLvItems().invalidate();
	            taskObject.getMainActivity().getLvItems().scrollBy(0, 0);
                if (result == true)
                    Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}  finally {
			if (taskObject.isFromUi())
				taskObject.getActivity().setWaitScreen(false);
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

	/**
	 * Unzips and loads the topic, renumbers its ids, and inserts a topic row. It then moves each
	 * title's media and inserts the title under the new row id. It returns null when unzip or
	 * parsing fails. Only reportError decides whether an error message is written.
	 */
	public static Topic addTopic(ImportTopicTaskObject taskObject, String fileName, Context context, boolean reportError, File fileDir) {
		Topic topic = null;
		try {
			String tempDir = FileUtil.createImportTempFileDir(taskObject.getActivity());
            try {
                String tempName = FileUtil.unZipAndFileName(taskObject, tempDir);

                // Parses with the task's input stream and the unzipped path, with no parent, as
                // TOPIC_TYPE.
                topic = (Topic) CardMainActivity.loadInfoBase(taskObject.getInStream(), tempDir + File.separator + tempName, null, CardMainActivity.TOPIC_TYPE);

                updateTopicUniqueIds(topic);
            } catch (Exception e){
                e.printStackTrace();
                if (reportError)
                    taskObject.setErrorMessage("Error while importing topic from " + fileName + "; error: " + e.getMessage());
                return null;
            }
			try {

				ContentValues cv = new ContentValues();

				cv.put("name", topic.getName());
				cv.put("additional_info", topic.getAdditionalInfo());
				cv.put("extra", topic.getExtra());

				// Returns the new row id, which becomes the in-memory topic's id and the parent id
				// of every title inserted below.
				long topicId = MainActivity.getDb().insert("topic",
						null, cv);

				Topic newTopic = new Topic();
				newTopic.setId((int) topicId);
				newTopic.setName(topic.getName());
				newTopic.setAdditionalInfo(topic.getAdditionalInfo());
                // JSON is set only for a non-blank extra value.
                String extra = topic.getExtra();
                if (extra != null
                        && !extra.trim().equals("")) {
                    newTopic.setJson(extra);
                }

				// The new topic is registered under its id as a string in the shared map and in
				// the adapter's cache.
				MainActivity.getTopics().put("" + newTopic.getId(),
						newTopic);

                TopicCursorAdapter.replaceOrAdd(newTopic);

				Title title = null;
				for (InfoBase infoBase : topic.getChildren()) {
					// Each title is reparented to the new topic and given a fresh path under
					// fileDir, e.g. .../DATA/SUBTOPIC/<uid>/<abs random>_<millis>, before its
					// media is moved.
					infoBase.setParent(newTopic);
					title = (Title) infoBase;

					title.setFilePath(fileDir + File.separator
							+ "DATA" + File.separator + "SUBTOPIC" + File.separator + title.getUid()
							+ File.separator + Math.abs(AddTitleActivity.random.nextInt())
							+ "_"
							+ new Date().getTime());
					FileUtil.moveMediaFiles(title, taskObject.getActivity(),
                            title, tempDir);

					TitleMainActivity.insertTitle(
							"" + topicId, title);

				}		

                // The temp directory is deleted only after every title is inserted.
                FileUtil.deleteRecursive(new File(tempDir));
			} catch (Exception e) {
				e.printStackTrace();
				// A failed insert or move, or a null topic from loading (at topic.getName()),
				// fails the import.
				return null;
			}
		} catch (Exception e) {
			// Reached when the temp directory cannot be made; topic is still null then.
			e.printStackTrace();
		}
		// Returns the parsed topic, not newTopic.
		return topic;
	}
}
