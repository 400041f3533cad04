/*
 * Holds Title children and converts itself to and from the same kind of delimited text as Title,
 * using markers built from "Topic_" in the static initializer. setCommonJson checks the wrapper's
 * "type", passes "this" to setJson, and appends a Title for each serialized child, which parses
 * its own wrapper. getJson writes only id, name, mute and additional info, which is all setJson
 * reads; getExtra writes only mute.
 */
package com.welverix.knowledgetoolkit.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class Topic extends AdditionalInfo implements Serializable {
	private static String tagName;

	private static String jsonSplit;
	private static String propSplit;
	private static String singlePropSplit;
	private static String valSplit;
	private static String slurSplit;
	private static String cspSplit;
	private static String aspSplit;

	public static String fileDir;

	@Override
	public String toString() {
		return "name : " + getName() + "subtopics : " + getChildren();
	}

	static {
		Topic.setTags();
	}

	public static String getTagName() {
		return tagName;
	}

	public static void setTagName(String tagName) {
		Topic.tagName = tagName;
	}

	/**
	 * Builds every marker from the class name, so properties are separated by "<Topic_asp>" and
	 * children by "<Topic_csp>"; the prefix set by setTagName is overwritten.
	 */
	public static void setTags() {
		Topic.tagName = Topic.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp>";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		slurSplit = "<" + tagName + "fsp>";
		aspSplit = "<" + tagName + "asp>";
		cspSplit = "<" + tagName + "csp>";
		singlePropSplit = "<:" + tagName + ":>";
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {
		// As in Title, the outer braces are dropped, and "type" must be read before other entries
		// (except an empty "children" entry), or the check at the loop's end throws. A Title type
		// gets a "Subtopic" hint.
		String[] propertiesArray = StringUtils.splitByWholeSeparator(
				commonJson.substring(1, commonJson.length() - 1), jsonSplit);
		boolean isValid = false;
		for (String s : propertiesArray) {
			String[] ssSplit = StringUtils.splitByWholeSeparator(s, propSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			if (ssSplit[0].equals("type")) {
				if (value.equals(this.getClass().getSimpleName())) {
					isValid = true;
				} else {
					isValid = false;
					throw new Exception(
							"Not a valid exported Topic"
									+ (value.endsWith("Card") ? "; looks like an exported Card"
											: (value.endsWith("Title") ? "; looks like an exported Subtopic"
													: "")));
				}
			} else if (ssSplit[0].equals("this")) {
				setJson(value);
			} else if (ssSplit[0].equals("children")) {
				String childStr = value.substring(1, value.length() - 1);
				if (childStr.length() == 0) {
					continue;
				}
				// String.split reads the marker as a regular expression; its characters "<", "_"
				// and ">" match themselves, so it splits like the literal splits used elsewhere.
				String[] childArray = childStr.split(cspSplit);
				for (String childData : childArray) {
					Title child = null;
					try {
						child = new Title(this);
						// The child is added before it is parsed, and a Title that fails partway
						// is taken out again. Existing children are not cleared, so a repeated
						// import appends.
						getChildren().add(child);
						child.setCommonJson(childData);
					} catch (Exception e) {
						e.printStackTrace();
						getChildren().remove(child);
					}
				}
			}
			if (!isValid) {
				throw new Exception("Not a valid exported Topic");
			}
		}

	}

	@Override
	public void setJson(String json) throws InterruptedException {
		// Properties are divided by "<Topic_asp>" here, not by an ssp marker as in Title; keys
		// other than the four below are ignored.
		json = json.substring(1, json.length() - 1);
		String[] propertiesArray = StringUtils.splitByWholeSeparator(json,
				aspSplit);
		for (String s : propertiesArray) {
			String[] ssSplit = StringUtils.splitByWholeSeparator(s,
					singlePropSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			if (ssSplit[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (ssSplit[0].equals("name")) {
				setName(value);
			} else if (ssSplit[0].equals("mute")) {
				setMute(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("additionalInfo")) {
				setAdditionalInfo(value);
			}
		}
	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer data = new StringBuffer();
		// The id is written unquoted and the other values in quotes; additionalInfo comes last
		// with no trailing separator.
		data.append("{\"id\"<:" + tagName + ":>" + getId() + "<" + tagName + "asp>");
		data.append("\"name\"<:" + tagName + ":>\"" + getName() + "\"<"
				+ tagName + "asp>");
		data.append("\"mute\"<:" + tagName + ":>\"" + isMute() + "\"<"
				+ tagName + "asp>");
		data.append("\"additionalInfo\"<:" + tagName + ":>\""
				+ getAdditionalInfo() + "\"");
		data.append("}");
		return data.toString();
	}

	/**
	 * Writes only the mute flag in the property format, so applying it through setJson changes
	 * nothing else.
	 */
	public String getExtra() throws InterruptedException {
		StringBuffer data = new StringBuffer();
		data.append("{\"mute\"<:" + tagName + ":>\"" + isMute() + "\"");
		data.append("}");
		return data.toString();
	}

}
