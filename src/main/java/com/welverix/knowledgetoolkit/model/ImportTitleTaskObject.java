/*
 * Carries the inputs of a title import task: a content Uri, a directory, the id of the topic the
 * import goes under and the TitleMainActivity that launched it. getUri and setUri override
 * TaskObject, so code that works with a plain TaskObject reaches this class's own uri field.
 */
package com.welverix.knowledgetoolkit.model;

import android.net.Uri;

import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;

import java.io.File;

public class ImportTitleTaskObject extends TaskObject {
	private Uri uri;
	private File fileDir;
	private TitleMainActivity titleMainActivity;
	private String topicId;

	public TitleMainActivity getTitleMainActivity() {
		return titleMainActivity;
	}

	public void setTitleMainActivity(TitleMainActivity titleMainActivity) {
		this.titleMainActivity = titleMainActivity;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public File getFileDir() {
		return fileDir;
	}

	public void setFileDir(File fileDir) {
		this.fileDir = fileDir;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

}
