/*
 * Holds a URL-backed item with a MIME type and a rotation, and converts it to and from a text
 * format that looks like JSON but joins keys, values and fields with class-specific markers. The
 * static block builds those markers from the class's simple name when the class loads.
 * setCommonJson reads the outer envelope, requires the type entry to name this class, and passes
 * the "this" entry to setJson. getJson writes the same fields that setJson reads back.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class Others extends UrlContent {

	private String mimeType="*/*";
	static String tagName, jsonSplit, propSplit, valSplit, ospSplit, cspSplit,
			singlePropSplit;
	/**
	 * No range is enforced, so setJson stores whatever integer the text holds.
	 */
	private int rotate=0;
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	
	static {
		setTags();
	}
	
	public Others(InfoBase parent) {
		setParent(parent);
	}

	/**
	 * Every marker embeds tagName; for example jsonSplit becomes "<Others_jsp>" and
	 * singlePropSplit becomes "<:Others_:>", which differ from the markers Question builds the
	 * same way.
	 */
	public static void setTags() {
		tagName = Others.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp>";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		ospSplit = "<" + tagName + "osp>";
		cspSplit = "<" + tagName + "csp>";
		singlePropSplit = "<:" + tagName + ":>";
	}
	
	@Override
	public void setCommonJson(String contentInfo) throws InterruptedException, Exception {
		// Drops the first and last characters, which are the braces, so the input needs at least
		// two characters or substring throws.
		String[] split = StringUtils.splitByWholeSeparator(
				contentInfo.substring(1, contentInfo.length() - 1), jsonSplit);
		boolean foundType = false;

		for (String string : split) {
			// String.split takes a regex, but every character in propSplit is literal in a regex.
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
				String str = value.substring(1, value
						.length() - 1);
				// An empty children value moves straight to the next entry, before the type check
				// below runs.
				if (str.length() == 0) {
					continue;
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
		// Fields are separated by ospSplit, and each field's key and value are joined by
		// singlePropSplit.
		String[] props = StringUtils.splitByWholeSeparator(
				contentInfo.substring(1, contentInfo.length() - 1), ospSplit);
		for (String string : props) {
			String[] p = StringUtils.splitByWholeSeparator(string, singlePropSplit);
			p[0] = p[0].replace("\"", "");
			String value = InfoBase.validateValue(p);

			// Unknown keys are ignored. id, size and rotate throw NumberFormatException on
			// non-numeric text; for example "5" sets id 5.
			if (p[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (p[0].equals("name")) {
				setName(value);
			} else if (p[0].equals("caption")) {
				setCaption(value);
			} else if (p[0].equals("url")) {
				setUrl(value);
			} else if (p[0].equals("size")) {
				setSize(Long.parseLong(value));
			}else if (p[0].equals("mimeType")) {
				setMimeType(value);
			}else if (p[0].equals("rotate")) {
				setRotate(Integer.parseInt(value));
			}
		}

	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer str = new StringBuffer();
		// Each key is joined to its value by text equal to singlePropSplit, which is what setJson
		// splits on. name, caption and url are written quoted and mimeType is not.
		str.append("{\"id\"<:" + tagName + ":>" + getId() + ospSplit);
		str.append("\"name\"<:" + tagName + ":>\"" + getName() + "\"" + ospSplit);
		str.append("\"caption\"<:" + tagName + ":>\"" + getCaption() + "\"" + ospSplit);
		str.append("\"size\"<:" + tagName + ":>" + getSize() + ospSplit);
		str.append("\"rotate\"<:" + tagName + ":>" + getRotate() + ospSplit);
		str.append("\"mimeType\"<:" + tagName + ":>" + getMimeType() + ospSplit);
		str.append("\"url\"<:" + tagName + ":>\"" + getUrl() + "\"}");
		return str.toString();
	}

}
