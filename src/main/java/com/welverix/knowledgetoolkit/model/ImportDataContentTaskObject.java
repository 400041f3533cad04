/*
 * Carries the inputs of a data-content import task: the directory, the file name and the
 * DataContentMainActivity that receives the outcome. Because getFileName and setFileName override
 * TaskObject, code that handles tasks in general reads and writes this object's own file name
 * field.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;

import java.io.File;

public class ImportDataContentTaskObject extends TaskObject {
	private DataContentMainActivity dataContentMainActivity;
	private File fileDir;
	private String fileName;

	public DataContentMainActivity getDataContentMainActivity() {
		return dataContentMainActivity;
	}

	public void setDataContentMainActivity(
			DataContentMainActivity dataContentMainActivity) {
		this.dataContentMainActivity = dataContentMainActivity;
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
