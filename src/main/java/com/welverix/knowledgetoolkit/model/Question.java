/*
 * Models a quiz question whose second child holds its answer options, and checks those options'
 * correct-answer flags. It also converts the question to and from the same marker-delimited text
 * format used by the other content classes, with separators built from the class name when the
 * class loads. setCommonJson checks the type entry, passes the "this" entry to setJson, and
 * rebuilds the children list. Each rebuilt child then parses its own text through setCommonJson.
 * getJson writes the fields that setJson reads.
 */
package com.welverix.knowledgetoolkit.model;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class Question extends CardContent {
	static String tagName, jsonSplit, qspSplit, propSplit, valSplit, cspSplit,
			singlePropSplit;

	static {
		setTags();
	}

	/**
	 * Always returns true; no child state is checked.
	 */
	public boolean isComplete() {
		return true;
	}

	// compares the correct-answer flags of the options (second child) with those of the given question
	public boolean isCorrect(Question q) {
		InfoBase bi;
		try {
			int i = 0;
			// Pairs this question's options with q's options by position i; the casts assume every
			// child of each second child is an Option.
			for (Iterator<InfoBase> iterator = getChildren().get(1).getChildren().iterator(); iterator.hasNext();) {
				bi = iterator.next();

				if ((!(((Option) bi)).isCorrectAnswer() == (((Option) q.getChildren().get(1).getChildren().get(i)).isCorrectAnswer()))) {
					return false;
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	// true if at least one option (second child) is marked as correct
	public boolean hasAnswer() {
		InfoBase bi;
		try {
			for (Iterator<InfoBase> iterator = getChildren().get(1).getChildren().iterator(); iterator.hasNext();) {
				bi = iterator.next();

				// Returns on the first option that is marked correct.
				if ((((Option) bi)).isCorrectAnswer()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Question(InfoBase parent) {
		// The id is the parent's child count plus one. For example, a parent with 3 children gives
		// id 4 and name "4 - Question". parent must not be null.
		int i = parent.getChildren().size() + 1;
		setId(i);
		setParent(parent);
		setName(i + " - Question");
	}

	/**
	 * For example, qspSplit becomes "<Question_qsp>", which separates the fields that getJson
	 * writes.
	 */
	public static void setTags() {
		tagName = Question.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp>";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		qspSplit = "<" + tagName + "qsp>";
		cspSplit = "<" + tagName + "csp>";

		singlePropSplit = "<:" + tagName + ":>";
	}

	@Override
	public void setCommonJson(String contentInfo)
			throws InterruptedException, Exception {
		// Strips the surrounding braces, so the input needs at least two characters.
		String[] split = StringUtils.splitByWholeSeparator(
				contentInfo.substring(1, contentInfo.length() - 1), jsonSplit);
		boolean foundType = false;

		for (String string : split) {
			String[] pro = string.split(propSplit);
			pro[0] = pro[0].replace("\"", "");
			String value = InfoBase.validateValue(pro);

			if (pro[0].equals("type")) {
				if (value.equals(this.getClass().getSimpleName())) {
					foundType = true;
				} else {
					throw new Exception("Not a valid wxported content");
				}

			} else if (pro[0].equals("this")) {
				this.setJson(value);
			} else if (pro[0].equals("children")) {

				// The children value carries one wrapping character on each side, and a list that
				// is empty after removing them is skipped.
				String str = value.substring(1, value.length() - 1);
				if (str.length() == 0) {
				   continue;
				}
				String[] childrens = str.split(cspSplit);
				// Existing children are cleared only when the list is non-empty, so an empty list
				// keeps the current children.
				this.getChildren().clear();
				
				for (String string2 : childrens) {
					// A null result skips that entry. Each child is added to this question before
					// its own setCommonJson runs.
					CardContent info = getCardContentQuestionChildren(string2,
							this);
					if (info != null) {
						this.getChildren().add(info);
						info.setCommonJson(string2);
					}
				}
			}

			// the type entry has to come before any other entry
			if (!foundType) {
				throw new Exception("Not a valid wxported content");
			}
		}
	}

	@Override
	public void setJson(String contentInfo) throws InterruptedException {
		String[] props = StringUtils.splitByWholeSeparator(
				contentInfo.substring(1, contentInfo.length() - 1), qspSplit);
		for (String string : props) {
			String[] p = StringUtils.splitByWholeSeparator(string, singlePropSplit);
			p[0] = p[0].replace("\"", "");
			String value = InfoBase.validateValue(p);

			// Keys with no branch, including the tempid that getJson writes, are ignored.
			if (p[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (p[0].equals("uid")) {
				setUid(Long.parseLong(value));
			} else if (p[0].equals("name")) {
				setName(value);
			} else if (p[0].equals("mute")) {
				setMute(Boolean.parseBoolean(value));
			}
		}

	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer str = new StringBuffer();
		str.append("{\"id\"<:" + tagName + ":>" + getId() + qspSplit);
		str.append("\"uid\"<:" + tagName + ":>" + getUid() + qspSplit);
		str.append("\"name\"<:" + tagName + ":>\"" + getName() + "\"" + qspSplit);
		str.append("\"mute\"<:" + tagName + ":>" + isMute() + qspSplit);
		// tempid repeats id. For example, id 4 ends the text with "tempid"<:Question_:>4}.
		str.append("\"tempid\"<:" + tagName + ":>" + getId() + "");
		str.append("}");
		return str.toString();
	}
}
