package com.welverix.knowledgetoolkit.model;

import android.net.Uri;

import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;

import java.io.File;

/**
 * Base payload of the background tasks: the screen, the object exported or imported into, and the
 * target or source (a Uri wins over the file or file name). Messages start empty because callers
 * append to them.
 */
public class TaskObject {
	private BaseActivity activity;
	private InfoBase object;
	private Uri uri;
	private File file;
	private String fileName;
	private String errorMessage = "";
	private String successMessage = "";

	public BaseActivity getActivity() {
		return activity;
	}

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	public InfoBase getObject() {
		return object;
	}

	public void setObject(InfoBase object) {
		this.object = object;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}
}
