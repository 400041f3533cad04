/*
 * Imports one card from an archive into a title and shows it in the card list. doInBackground
 * unpacks the input into a fresh temp directory, loads the card through the card activity and
 * moves its media under the title. It removes the temp directory on each exit from that step. It
 * then adds the card to the title's children, stores the title and reconnects the activity.
 * onPostExecute appends the card to the adapter list, shows the success or error message from the
 * task object as a toast, and lowers the wait screen in a finally block.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.ImportCardTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;

public class ImportCardThreadTask extends AsyncTask<ImportCardTaskObject, Integer, Boolean> {


	ImportCardTaskObject taskObject;
	// The imported card, which onPostExecute hands to the list on the UI thread.
	Card card;

	public ImportCardThreadTask(ImportCardTaskObject
								taskObject) {
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);

	}

	@Override
	protected Boolean doInBackground(ImportCardTaskObject[] objects) {
		try {

            // The directory is created before the inner try, so if this call throws there is
            // nothing to remove, and the outer catch handles it.
            String newDirLocation = FileUtil.createImportTempFileDir(taskObject.getActivity());

            card = null;
            try {

                // This returns the name of the unpacked file to load, relative to the temp
                // directory.
                String fileName = FileUtil.unZipAndFileName(taskObject, newDirLocation);

                String filePath = newDirLocation + File.separator + fileName;


                card = (Card) taskObject.getCardMainActivity().loadInfoBase(filePath, taskObject.getObject(),
                        CardMainActivity.CARD_TYPE);

                // A null result means the file did not load as a card. This case removes the temp
                // directory and reports its own message.
                if (card == null) {
                    taskObject.setErrorMessage("Importing Card failed, check the input file");
                    FileUtil.deleteRecursive(new File(newDirLocation));
                    return false;
                }
                // Media must move before the temp directory is deleted. Unlike the content
                // imports, the target title here is the task object itself, not its parent.
                FileUtil.moveMediaFiles((Title) taskObject.getObject(), taskObject.getActivity(), card,
                        newDirLocation);


                FileUtil.deleteRecursive(new File(newDirLocation));

            } catch (Exception ex) {
                ex.printStackTrace();
                // This message replaces any earlier one. Failures after this block, in saving or
                // reconnecting, append to the current message instead.
                taskObject.setErrorMessage("Error while importing card from " + taskObject.getFileName() + "; error: " +
                        ex.getMessage());
                FileUtil.deleteRecursive(new File(newDirLocation));
                return false;
            }



            // The card is added to the title here and to the adapter list in onPostExecute, so the
            // saved data and the screen match.
            taskObject.getObject().getChildren().add(card);

            // The title is saved only after the card is among its children, so the stored title
            // includes the new card.
            taskObject.getCardMainActivity().storeTitle(((Title) taskObject.getObject()).getFilePath(), (Title) taskObject.getObject(), true);

            taskObject.getCardMainActivity().reconnect();

            String fileName = taskObject.getFileName();
            // With a URI, the message uses the name FileUtil resolves from it.
            if (taskObject.getUri() != null) {
                fileName = FileUtil.getFilename(taskObject.getUri(), taskObject.getActivity());
            }

            taskObject.setSuccessMessage("Imported card : " + card.getName() + " from " +
                    fileName);


        } catch (Exception ex) {
            ex.printStackTrace();
            taskObject.setErrorMessage(taskObject.getErrorMessage() + ex.getMessage());
            return false;
        }

		return true;
	}


    public static void updateCardContentUniqueIds(Card card) {
	    try {
	        for (InfoBase ib : card.getChildren()) {
	            CardContent cc = (CardContent) ib;
            }
        } catch (Exception ex) {
	        ex.printStackTrace();
        }
    }

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(Boolean result) {

        try {




            if (result) {
                // Only the new last row is signalled, so the rows above stay as they are.
                taskObject.getCardMainActivity().getAdapter().getmData().add(card);
                taskObject.getCardMainActivity().getAdapter().notifyItemInserted(taskObject.getCardMainActivity().getAdapter().getmData().size() - 1);
                taskObject.getCardMainActivity().getRecyclerView().scrollToPosition(taskObject.getCardMainActivity().getAdapter().getmData().size() - 1);
                Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

            taskObject.getCardMainActivity().getRecyclerView().scrollToPosition(taskObject.getCardMainActivity().getAdapter().getmData().size() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // This always runs, so the wait screen set in onPreExecute is cleared even if the list
            // update throws.
            taskObject.getActivity().setWaitScreen(false);
        }

	}

}
