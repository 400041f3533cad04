package com.welverix.knowledgetoolkit.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welverix.knowledgetoolkit.model.DataContent;
import com.welverix.knowledgetoolkit.model.ImportDataContentTaskObject;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.DataContentViewHolder;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;

/**
 * Imports one data content from an archive. It unpacks into a temp directory, loads the content,
 * moves its media under the owning title, then adds it to the parent and the adapter.
 */
public class ImportDataContentThreadTask extends AsyncTask<ImportDataContentTaskObject, Integer, Boolean> {


    ImportDataContentTaskObject taskObject;
    // The imported content, which onPostExecute hands to the list on the UI thread.
    DataContent dataContent;

    public ImportDataContentThreadTask(ImportDataContentTaskObject
                                       taskObject) {
        this.taskObject = taskObject;
    }

    @Override
    protected void onPreExecute() {
        System.out.println("before onPreExecute");
        taskObject.getActivity().setWaitScreen(true);

    }

    @Override
    protected Boolean doInBackground(ImportDataContentTaskObject[] objects) {
        try {
            System.out.println("before createImportTempFileDir");
            // Each import gets its own unpack directory. It is removed after media has been moved
            // out.
            String newDirLocation = FileUtil.createImportTempFileDir(taskObject.getActivity());

            dataContent = null;
            try {
                String fileName = FileUtil.unZipAndFileName(taskObject, newDirLocation);

                // The loader reads the entry named by the unzip step from inside the temp
                // directory.
                String filePath = newDirLocation + File.separator + fileName;

                System.out.println("after load");
                dataContent = (DataContent) CardMainActivity.loadInfoBase(filePath, taskObject.getObject(),
                        CardMainActivity.DATA_CONTENT_TYPE);

                // A null result means the archive held no readable content. The task stops with
                // its own message.
                if (dataContent == null) {
                    taskObject.setErrorMessage("Import failed, check the input file");
                    FileUtil.deleteRecursive(new File(newDirLocation));
                    return false;
                }

                System.out.println("after load");
                // The nearest Title above the task object owns the media folder and the saved
                // file.
                FileUtil.moveMediaFiles(DataContentViewHolder.getTitle(taskObject.getObject()),
                        taskObject.getActivity(), dataContent, newDirLocation);
                System.out.println("after move");


                // Deleted only after the move, because the media files are taken from this
                // directory.
                FileUtil.deleteRecursive(new File(newDirLocation));
            } catch (Exception ex) {
                ex.printStackTrace();
                taskObject.setErrorMessage("Error while importing Data content from " + taskObject.getFileName() + "; error: " +
                        ex.getMessage());
                FileUtil.deleteRecursive(new File(newDirLocation));
                return false;
            }

            // The content is added to the model here and to the adapter list in onPostExecute, so
            // both show the new entry.
            taskObject.getObject().getChildren().add(dataContent);

            // The whole owning title is stored, since the new content is saved inside that
            // title's file.
            CardMainActivity.storeTitle(DataContentViewHolder.getTitle(taskObject.getObject()).getFilePath(), DataContentViewHolder.getTitle(taskObject.getObject()), true);

            taskObject.getDataContentMainActivity().reconnect();

            String fileName = taskObject.getFileName();
            if (taskObject.getUri() != null) {
                fileName = FileUtil.getFilename(taskObject.getUri(), taskObject.getActivity());
            }

            taskObject.setSuccessMessage("Imported Data content : " + dataContent.getName() + " from " +
                    fileName);


        } catch (Exception ex) {
            ex.printStackTrace();
            // Appends the exception message to any earlier error text.
            taskObject.setErrorMessage(taskObject.getErrorMessage() + ex.getMessage());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
            if (result) {
                // Only the new last row is signalled, so the rows above stay as they are.
                taskObject.getDataContentMainActivity().getAdapter().getmData().add(dataContent);
                int count = taskObject.getDataContentMainActivity().getAdapter().getmData().size();
                taskObject.getDataContentMainActivity().getAdapter().notifyItemInserted(count - 1);
                // The new content was appended last, so count - 1 is its row.
                taskObject.getDataContentMainActivity().getRecyclerView().scrollToPosition(count - 1);
                Toast.makeText(taskObject.getActivity(), taskObject.getSuccessMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(taskObject.getActivity(), taskObject.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // In finally so the wait screen always closes.
            taskObject.getActivity().setWaitScreen(false);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }
}
