/*
 * Carries the inputs of an alert import task through plain accessors: the directory and the file
 * name to read, and the AlertMainActivity that started the task. The file name accessors override
 * TaskObject, so code that holds a plain TaskObject reads this class's own field.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.AlertMainActivity;

import java.io.File;

public class ImportAlertTaskObject extends TaskObject {
	private File fileDir;
	private String fileName;
	private AlertMainActivity alertMainActivity;

	public AlertMainActivity getAlertMainActivity() {
		return alertMainActivity;
	}

	public void setAlertMainActivity(AlertMainActivity alertMainActivity) {
		this.alertMainActivity = alertMainActivity;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public File getFileDir() {
		return fileDir;
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

}
