/*
 * One answer choice under an Options node, with a flag for whether it is correct, converted to and
 * from the export text. The constructor numbers the option by its parent's current child count and
 * names it with a capital letter. setCommonJson reads the "this" part through setJson and rebuilds
 * any children through DataContent.getContentObject. getJson writes id, name, correctAnswer and
 * tempid separated by ospSplit.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Option extends CardContent {
	private boolean correctAnswer = false;
	static String jsonSplit;
	static String propSplit;
	static String valSplit;
	static String ospSplit;
	static String cspSplit;
	static String singlePropSplit;

	static String tagName;

	public Option(Options options) {
		// The count is taken before the option is added, so it gives the option's 1-based place.
		int count = options.getChildren().size() + 1;
		this.setId(count);
		this.setParent(options);
		// Adding 64 turns the count into a capital letter: 1 gives "A." and 3 gives "C.". A count
		// of 27 gives the character '[' instead.
		this.setName((char) (count + 64) + ".");
	}

	public boolean isCorrectAnswer() {
		return correctAnswer;
	}

	public void setCorrectAnswer(boolean correctAnswer) {
		this.correctAnswer = correctAnswer;
	}

	public static void setTags() {
		tagName = Option.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp" + ">";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		ospSplit = "<" + tagName + "osp>";
		cspSplit = "<" + tagName + "csp" + ">";
		singlePropSplit = "<:" + tagName + ":>";
	}

	static {
		setTags();
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {
		// Unlike Image and KnowledgeContent, no type entry is required here, and entries other
		// than "this" and "children" are ignored.
		String contentJson = commonJson.substring(1, commonJson.length() - 1);
		for (String split : StringUtils.splitByWholeSeparator(contentJson,
				jsonSplit)) {
			String[] propertyval = split.split(propSplit);
			propertyval[0] = propertyval[0].replace("\"", "");
			String value = InfoBase.validateValue(propertyval);
			if (propertyval[0].equals("this")) {
				setJson(value);
			} else if (propertyval[0].equals("children")) {
				value = value.substring(1, value.length() - 1);
				if (value.length() == 0)
					continue;
				// The regex split matches the marker literally because it has no metacharacters;
				// clearing first makes a second read replace the children.
				String[] csplit = value.split(cspSplit);
				this.getChildren().clear();
				for (String split1 : csplit) {
					DataContent cn = DataContent.getContentObject(split1, this);
					if (cn != null) {
						this.getChildren().add(cn);
						cn.setCommonJson(split1);
					}
				}
			}
		}
	}

	@Override
	public void setJson(String json) throws InterruptedException {
		for (String split : StringUtils.splitByWholeSeparator(
				json.substring(1, json.length() - 1), ospSplit)) {
			String[] propertyval = StringUtils.splitByWholeSeparator(split,
					singlePropSplit);
			propertyval[0] = propertyval[0].replace("\"", "");
			String value = InfoBase.validateValue(propertyval);
			if (propertyval[0].equals("id")) {
				this.setId(Integer.parseInt(value));
			} else if (propertyval[0].equals("name")) {
				setName(value);
			} else if (propertyval[0].equals("correctAnswer")) {
				// correctAnswer is written in quotes; validateValue strips them, so "\"true\""
				// becomes true before parseBoolean reads it.
				setCorrectAnswer(Boolean.parseBoolean(value));
			}
		}
	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer json = new StringBuffer();
		json.append(
				"{" + "\"id\"" + singlePropSplit + this.getId() + ospSplit)
				.append("\"name\"" + singlePropSplit + "\"" + this.getName()
						+ "\"" + ospSplit)
				.append("\"correctAnswer\"" + singlePropSplit + "\""
						+ this.isCorrectAnswer() + "\"" + ospSplit)
				.append("\"tempid\"" + singlePropSplit + this.getId())
				.append("}");
		return json.toString();
	}
}
