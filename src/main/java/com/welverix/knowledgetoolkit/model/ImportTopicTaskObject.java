package com.welverix.knowledgetoolkit.model;

import android.content.Context;

import com.welverix.knowledgetoolkit.ui.activity.MainActivity;

import java.io.File;
import java.io.InputStream;

/**
 * Holds the MainActivity, context, directory and ui flag for a topic import task. The stream stays
 * null for zip imports, so the unzipped file is read.
 */
public class ImportTopicTaskObject extends TaskObject {
	private boolean fromUi;
	private MainActivity mainActivity;
	private Context context;
	private File fileDir;
	private InputStream inStream;

	public boolean isFromUi() {
		return fromUi;
	}

	public void setFromUi(boolean fromUi) {
		this.fromUi = fromUi;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public File getFileDir() {
		return fileDir;
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

	public InputStream getInStream() {
		return inStream;
	}

	public void setInStream(InputStream inStream) {
		this.inStream = inStream;
	}

}
