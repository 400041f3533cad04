/*
 * Holds an id, name, caption, URL, size and duration, and converts them to and from delimited text
 * whose markers are built from "Video_" in the static initializer. setCommonJson checks the
 * wrapper's "type" entry and passes "this" to setJson. getJson writes the six properties that
 * setJson reads, separated by "<Video_vsp>".
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Video extends UrlContent {
	/**
	 * Markers are package-visible statics shared by all Video instances and rebuilt by setTags.
	 */
	static String singlePropSplit;
	static String propSplit;
	static String valSplit;
	static String vspSplit;
	static String cspSplit;
	static String tagName;
	static String jsonSplit;

	static {
		Video.setTags();
	}

	public Video(InfoBase parent) {
		setParent(parent);
	}

	public static void setTags() {
		Video.tagName = Video.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp>";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		vspSplit = "<" + tagName + "vsp>";
		cspSplit = "<" + tagName + "csp>";
		singlePropSplit = "<:" + tagName + ":>";
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {
		String[] propertiesArray = StringUtils.splitByWholeSeparator(
				commonJson.substring(1, commonJson.length() - 1), jsonSplit);
		boolean isValid = false;
		for (String s : propertiesArray) {
			// The key/value split uses String.split, which reads the marker as a regular
			// expression; none of its characters is special, so it behaves like the literal
			// splits. As in Title, "type" must be read before other entries or the check below
			// throws.
			String[] ssSplit = s.split(propSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			if (ssSplit[0].equals("type")) {
				if (value.equals(this.getClass().getSimpleName())) {
					isValid = true;
				} else {
					isValid = false;
					throw new Exception("Not a valid wxported content");
				}
			} else if (ssSplit[0].equals("this")) {
				setJson(value);
			} else if (ssSplit[0].equals("children")) {
				String childStr = value.substring(1, value.length() - 1);
				if (childStr.length() == 0) {
					continue;
				}
			}
			if (!isValid) {
				throw new Exception("Not a valid wxported content");
			}
		}

	}

	@Override
	public void setJson(String json) throws InterruptedException {
		// Drops the outer braces and splits properties on "<Video_vsp>" and each one on
		// "<:Video_:>". Size and duration go through Long.parseLong, so a non-numeric value throws
		// NumberFormatException.
		json = json.substring(1, json.length() - 1);
		String[] propertiesArray = StringUtils.splitByWholeSeparator(json,
				vspSplit);
		for (String s : propertiesArray) {
			String[] ssSplit = StringUtils.splitByWholeSeparator(s,
					singlePropSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			if (ssSplit[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (ssSplit[0].equals("name")) {
				setName(value);
			} else if (ssSplit[0].equals("caption")) {
				setCaption(value);
			} else if (ssSplit[0].equals("url")) {
				setUrl(value);
			} else if (ssSplit[0].equals("size")) {
				setSize(Long.parseLong(value));
			} else if (ssSplit[0].equals("duration")) {
				setDuration(Long.parseLong(value));
			}
		}
	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer data = new StringBuffer();
		// Unlike Title, the markers here come from the fields. The id, size and duration are
		// unquoted, and url comes last with no trailing separator. Example: id 3 starts the text
		// as {"id"<:Video_:>3<Video_vsp>.
		data.append("{\"id\"<:" + tagName + ":>" + getId() + vspSplit);
		data.append("\"name\"<:" + tagName + ":>\"" + getName() + "\""
				+ vspSplit);
		data.append("\"caption\"<:" + tagName + ":>\"" + getCaption()
				+ "\"" + vspSplit);
		data.append("\"size\"<:" + tagName + ":>" + getSize() + vspSplit);
		data.append("\"duration\"<:" + tagName + ":>" + getDuration() + vspSplit);
		data.append("\"url\"<:" + tagName + ":>\"" + getUrl() + "\"");
		data.append("}");
		return data.toString();
	}

}
