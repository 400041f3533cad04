/*
 * Attaches a picked media file to the card content open in the activity. doInBackground copies the
 * picked Uri into the target directory under a millisecond name and builds an Image, Video, Audio
 * or Others item by pick type. It fills in url, name, caption and size, puts the item into the
 * model's children by appending or replacing, and saves the owning title. onPostExecute applies
 * the same change to the adapter list, notifies rows, scrolls to the end and hides the wait
 * screen.
 */
package com.welverix.knowledgetoolkit.task;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.Audio;
import com.welverix.knowledgetoolkit.model.Image;
import com.welverix.knowledgetoolkit.model.MediaTaskObject;
import com.welverix.knowledgetoolkit.model.Others;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.UrlContent;
import com.welverix.knowledgetoolkit.model.Video;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.DataContentViewHolder;
import com.welverix.knowledgetoolkit.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class MediaThreadTask extends AsyncTask<MediaTaskObject, Integer, Boolean>{

	MediaTaskObject taskObject;
	// The attached item, which onPostExecute hands to the list on the UI thread.
	UrlContent mediaContent;

	public MediaThreadTask(MediaTaskObject taskObject) {
		this.taskObject = taskObject;
	}

	@Override
	protected void onPreExecute() {
		taskObject.getActivity().setWaitScreen(true);

	}

	@Override
	protected Boolean doInBackground(MediaTaskObject... params) {
		try {
			InputStream inputStream = taskObject.getActivity().getContentResolver()
					.openInputStream(taskObject.getData().getData());

			// getFileName holds the target directory here, created when it is not already a
			// directory.
			File file = new File(taskObject.getFileName());
			if (!file.isDirectory())
				file.mkdirs();
			String extension = FileUtil.getFileExtension(taskObject.getActivity(), taskObject.getData().getData())    ;
			// The name starts with a separator, e.g. "/1234.jpg", so appending it to the directory
			// gives the full path.
			String fileName = File.separator + (new Date().getTime()) + "." + extension;
			String path = taskObject.getFileName() + fileName;
			FileUtil.copy(inputStream, new File(path));

			Cursor returnCursor = taskObject.getActivity().getContentResolver()
					.query(taskObject.getData().getData(), null, null, null, null);

			int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			
			String prefix = "";
			mediaContent = null;
			// Images record rotation, video and audio record the metadata duration in
			// milliseconds, and others resolve a MIME type from a FileProvider Uri for the copied
			// file.
			switch (taskObject.getType()) {
				case DBHelper.PICK_IMAGE:
					int rotate = FileUtil.getRotate(taskObject.getData().getData(), taskObject.getActivity());
					mediaContent = new Image(taskObject.getObject());
					((Image)mediaContent).setRotate(rotate);
					prefix = "image_";
					break;
				case DBHelper.PICK_VIDEO:
					mediaContent = new Video(taskObject.getObject());
		            retriever.setDataSource(taskObject.getActivity(), taskObject.getData().getData());
		            mediaContent.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
		            retriever.release();
					prefix = "video_";
					break;
				case DBHelper.PICK_AUDIO:
					mediaContent = new Audio(taskObject.getObject());
		            retriever.setDataSource(taskObject.getActivity(), taskObject.getData().getData());
		            mediaContent.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
					prefix = "audio_";
					break;
				case DBHelper.PICK_OTHERS:
					mediaContent = new Others(taskObject.getObject());
					Uri uri = FileProvider.getUriForFile(taskObject.getActivity(), "com.welverix.knowledgetoolkit.provider", new File(path));
					String mime = taskObject.getActivity().getContentResolver().getType(uri);
					((Others)mediaContent).setMimeType(mime);
					prefix = "others_";
					break;
			}
			retriever.release();
			// The url keeps the relative name, while the name gets the prefix, e.g.
			// "image_/1234.jpg".
			mediaContent.setUrl(fileName);
			mediaContent.setName(prefix + fileName);
			mediaContent.setCaption(taskObject.getCaption());
			returnCursor.moveToFirst();
			// The size comes from the first row's OpenableColumns.SIZE, not from the copied file.
			mediaContent.setSize(returnCursor.getLong(sizeIndex));
			returnCursor.close();

			// -1 appends. Otherwise the item at that index is replaced in the model children here
			// and in the adapter data in onPostExecute, which stay index-aligned.
			if (taskObject.getAttachPosition() == -1){
				taskObject.getObject().getChildren().add(mediaContent);
			} else {
				taskObject.getObject().getChildren().remove(taskObject.getAttachPosition());
				taskObject.getObject().getChildren().add(taskObject.getAttachPosition(), mediaContent);
			}

			// The title is the nearest one above the card content, at any depth under a Question.
			Title title = DataContentViewHolder.getTitle(taskObject.getActivity().getCardContent());
			// The whole title is written back to its file so the new attachment persists.
			CardMainActivity.storeTitle(title.getFilePath(), title, taskObject.getActivity());
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			// With false, onPostExecute skips the list update but still notifies rows and clears
			// the wait screen.
			return false;
		}


		return true;
	}

	/**
	 * Runs even on failure. On success the item first goes into the adapter list. The replaced row
	 * is notified as removed and inserted, and every other row as changed with payload 1.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			
			try {
			if (result) {
				if (taskObject.getAttachPosition() == -1) {
					taskObject.getActivity().getAdapter().getmData().add(mediaContent);
				} else {
					taskObject.getActivity().getAdapter().getmData().set(taskObject.getAttachPosition(), mediaContent);
				}
			}
			for(int i = 0; i < taskObject.getActivity().getAdapter().getmData().size(); i++){
				if(taskObject.getAttachPosition() == i){
					taskObject.getActivity().getAdapter().notifyItemRemoved(i);
					taskObject.getActivity().getAdapter().notifyItemInserted(i);
				}else {
					taskObject.getActivity().getAdapter().notifyItemChanged(i, new Integer(1));
				}
			}
			// Scrolls to the last row, e.g. position 4 for five items, even when an inner row was
			// replaced.
			taskObject.getActivity().getRecyclerView().scrollToPosition(
					taskObject.getActivity().getAdapter().getmData().size() -1);
			} catch (Exception e){
				e.printStackTrace();
			}
		} finally {
			
			taskObject.getActivity().setWaitScreen(false);
		}
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

}
