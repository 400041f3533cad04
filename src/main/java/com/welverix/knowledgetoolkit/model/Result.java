package com.welverix.knowledgetoolkit.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Score of a test run. questions and answers are parallel lists: the answer at an index belongs to
 * the question at the same index.
 */
public class Result {
	private int totalQuestions;
	private int totalQuestionsAttended;
	private int totalCorrectAnswers;
	private Date startTime;
	private ArrayList<InfoBase> questions = new ArrayList<InfoBase>();
	private ArrayList<InfoBase> answers = new ArrayList<InfoBase>();

	public int getTotalQuestions() {
		return totalQuestions;
	}

	public void setTotalQuestions(int totalQuestions) {
		this.totalQuestions = totalQuestions;
	}

	public int getTotalQuestionsAttended() {
		return totalQuestionsAttended;
	}

	public void setTotalQuestionsAttended(int totalQuestionsAttended) {
		this.totalQuestionsAttended = totalQuestionsAttended;
	}

	public int getTotalCorrectAnswers() {
		return totalCorrectAnswers;
	}

	public void setTotalCorrectAnswers(int totalCorrectAnswers) {
		this.totalCorrectAnswers = totalCorrectAnswers;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public ArrayList<InfoBase> getQuestions() {
		return questions;
	}

	public ArrayList<InfoBase> getAnswers() {
		return answers;
	}
}
