/*
 * Container for the Option children of a Question, converted to and from the export text.
 * setCommonJson reads the "this" part through setJson and re-creates every entry in the "children"
 * part as an Option, with no type check. getJson writes id, name and tempid separated by
 * osspSplit. hasMoreThanOneAnswer counts the options flagged as correct.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Options extends CardContent {
	public Options(Question question) {
		this.setParent(question);
	}

	/**
	 * Stops at the second correct option. A child that is not an Option throws ClassCastException,
	 * which is printed, and the method then returns false.
	 */
	public boolean hasMoreThanOneAnswer() {
		try {
			int count = 0;
			for (InfoBase option : this.getChildren()) {
				if (((Option) option).isCorrectAnswer()) {
					count++;
					if (count > 1)
						return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	static String jsonSplit;
	static String propSplit;
	static String valSplit;
	static String osspSplit;
	static String cspSplit;
	static String singlePropSplit;

	static String tagName;

	/**
	 * The markers contain "Options_", so they differ from those of each Option child and the
	 * children split below cuts only between options.
	 */
	public static void setTags() {
		tagName = Options.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp" + ">";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		osspSplit = "<" + tagName + "ossp>";
		cspSplit = "<" + tagName + "csp" + ">";
		singlePropSplit = "<:" + tagName + ":>";
	}

	static {
		setTags();
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {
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
				String[] csplit = value.split(cspSplit);
				// Clearing first means the Option constructor counts from zero again, so the
				// options get ids 1, 2, 3 and names A., B., C. before their own text can overwrite
				// them.
				this.getChildren().clear();
				for (String split1 : csplit) {
					// The option is added before it parses, so the next option's constructor sees
					// one more child.
					CardContent cn = new Option(this);
					this.getChildren().add(cn);
					cn.setCommonJson(split1);
				}
			}
		}
	}

	@Override
	public void setJson(String json) throws InterruptedException {
		// tempid has no branch here and is dropped on reading; a non-numeric id makes parseInt
		// throw.
		for (String split : StringUtils.splitByWholeSeparator(
				json.substring(1, json.length() - 1), osspSplit)) {
			String[] propertyval = StringUtils.splitByWholeSeparator(split,
					singlePropSplit);
			propertyval[0] = propertyval[0].replace("\"", "");
			String value = InfoBase.validateValue(propertyval);
			if (propertyval[0].equals("id")) {
				this.setId(Integer.parseInt(value));
			} else if (propertyval[0].equals("name")) {
				setName(value);
			}
		}
	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer json = new StringBuffer();
		json.append(
				"{" + "\"id\"" + singlePropSplit + this.getId() + osspSplit)
				.append("\"name\"" + singlePropSplit + "\"" + this.getName()
						+ "\"" + osspSplit)
				.append("\"tempid\"" + singlePropSplit + this.getId())
				.append("}");
		return json.toString();
	}
}
