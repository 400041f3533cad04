/*
 * Imports one card content from an archive into the task's object and saves the Title that is that
 * object's parent. doInBackground unpacks the input into a fresh temp directory, loads the content
 * from the unpacked file, gives it a uid and moves its media under that title. It deletes the temp
 * directory on each exit from that step. It then adds the content to the object's children, stores
 * the title and reconnects the activity. onPostExecute appends the content to the adapter list,
 * shows the outcome as a toast and always lowers the wait screen.
 */
package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.ImportCardContentTaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.util.Date;

public class ImportCardContentThreadTask extends AsyncTask<ImportCardContentTaskObject, Integer, Boolean> {


    ImportCardContentTaskObject taskObject;
    // The imported content, which onPostExecute hands to the list on the UI thread.
    CardContent cardContent;

    public ImportCardContentThreadTask(ImportCardContentTaskObject
                                       taskObject) {
        this.taskObject = taskObject;
    }

    @Override
    protected void onPreExecute() {
        taskObject.getActivity().setWaitScreen(true);


    }

    @Override
    protected Boolean doInBackground(ImportCardContentTaskObject[] objects) {
        try {
            // The temp directory is made outside the inner try, so a failure here goes to the
            // outer catch and leaves no directory to delete.
            String newDirLocation = FileUtil.createImportTempFileDir(taskObject.getActivity());

            cardContent = null;


            try {
                // This extracts the archive into the temp directory and returns the name of the
                // file to load, which is then joined to the directory path.
                String fileName = FileUtil.unZipAndFileName(this.taskObject, newDirLocation);

                String filePath = newDirLocation + File.separator + fileName;

                cardContent = (CardContent) CardMainActivity.loadInfoBase(filePath, this.taskObject.getObject(),
                        CardMainActivity.CARD_CONTENT_TYPE);

                if (cardContent == null) {
                    taskObject.setErrorMessage("Import failed, check the input file");
                    FileUtil.deleteRecursive(new File(newDirLocation));
                    return false;
                }
                cardContent.setUid(new Date().getTime());

                // Media must move before the temp directory is deleted, since they are read from
                // it. The target is the object's parent cast to Title, so a parent of another type
                // throws and is caught below.
                FileUtil.moveMediaFiles((Title) this.taskObject.getObject().getParent(), this.taskObject.getActivity(), cardContent,
                        newDirLocation);

                FileUtil.deleteRecursive(new File(newDirLocation));
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure in this inner step replaces the message with one naming the file.
                // Later failures, in saving or reconnecting, append to the current message
                // instead.
                taskObject.setErrorMessage("Error while importing Card content from " + taskObject.getFileName() + "; error: " +
                        ex.getMessage());
                FileUtil.deleteRecursive(new File(newDirLocation));
                return false;
            }



            // The content is added to the model here and to the adapter list in onPostExecute, so
            // both show the new entry.
            taskObject.getObject().getChildren().add(cardContent);


            // The whole parent title is stored under its own file path, since the new content sits
            // inside it.
            CardMainActivity.storeTitle(((Title) taskObject.getObject().getParent()).getFilePath(), (Title) taskObject.getObject().getParent(), true);

            taskObject.getCardContentMainActivity().reconnect();

            String fileName = taskObject.getFileName();
            // With a URI, the message uses the name FileUtil resolves from it instead of the
            // task's file name.
            if (taskObject.getUri() != null) {
                fileName = FileUtil.getFilename(taskObject.getUri(), taskObject.getActivity());
            }

            taskObject.setSuccessMessage("Imported Card content : " + cardContent.getName() + " from " +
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
                taskObject.getCardContentMainActivity().getAdapter().getmData().add(cardContent);
                taskObject.getCardContentMainActivity().getAdapter().notifyItemInserted(taskObject.getCardContentMainActivity().getAdapter().getmData().size() - 1);
                taskObject.getCardContentMainActivity().getRecyclerView().scrollToPosition(taskObject.getCardContentMainActivity().getAdapter().getmData().size() - 1);
                Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            taskObject.getCardContentMainActivity().getRecyclerView().scrollToPosition(taskObject.getCardContentMainActivity().getAdapter().getmData().size() - 1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // This runs even when the list update throws, so the wait screen raised in
            // onPreExecute always comes down.
            taskObject.getActivity().setWaitScreen(false);
        }

    }

}
