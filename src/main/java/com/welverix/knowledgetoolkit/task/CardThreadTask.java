/*
 * Loads a title's cards in the background and shows them in the card list. doInBackground loads
 * the cards, saves the title and hands it to the card activity. onPostExecute appends the children
 * to the adapter's list and refreshes every row. Its finally block lowers the wait screen that
 * onPreExecute raised, and on failure it shows the error collected in the task object as a toast.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.CardTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;

public class CardThreadTask extends AsyncTask<CardTaskObject, Integer, Boolean> {


	CardTaskObject taskObject;
	// The loaded title, whose cards onPostExecute hands to the list on the UI thread.
	Title title;

	public CardThreadTask(CardTaskObject
								  taskObject) {
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);


	}

	@Override
	protected Boolean doInBackground(CardTaskObject[] objects) {
		try {
			title = CardMainActivity.loadCards((Title) taskObject.getObject());
			// The title is saved under the file path carried by the loaded title, not the one
			// passed in the task object.
			CardMainActivity.storeTitle(title.getFilePath(), title, taskObject.getCardMainActivity());
			taskObject.getCardMainActivity().setTitle(title);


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
				// The children are added to the list the adapter already holds, without clearing
				// it first, so rows already present stay.
				taskObject.getCardMainActivity().getAdapter().getmData().addAll(title.getChildren());
			} else {
				Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
			}
			for (int i = 0; i < taskObject.getCardMainActivity().getAdapter().getmData().size(); i++) {
				// Each row gets a change with a non-null payload, which RecyclerView passes to the
				// payload form of onBindViewHolder for a partial rebind. This loop runs on failure
				// too.
				taskObject.getCardMainActivity().getAdapter().notifyItemChanged(i, new Integer(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
            taskObject.getActivity().setWaitScreen(false);
        }
	}

}
