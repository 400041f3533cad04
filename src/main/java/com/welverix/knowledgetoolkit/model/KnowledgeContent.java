/*
 * A card content node that groups DataContent children and keeps an id, uid, name and mute flag,
 * converted to and from the export text. The constructor numbers the node after its parent's
 * current children. setCommonJson checks the type entry, reads the "this" part through setJson and
 * rebuilds the children from the "children" part through DataContent.getContentObject. getJson
 * writes the node's own properties separated by lspSplit.
 */
package com.welverix.knowledgetoolkit.model;

import org.apache.commons.lang3.StringUtils;

public class KnowledgeContent extends CardContent {

	public KnowledgeContent(InfoBase parent) {
		// The count is taken before the node is added anywhere: with two existing children the id
		// is 3 and the name is "3 - Knowledge Content". The constructor itself does not add the
		// node to the parent.
		int count = parent.getChildren().size() + 1;
		this.setId(count);
		this.setParent(parent);
		this.setName(count + " - " + "Knowledge Content");
	}

	static String jsonSplit;
	static String propSplit;
	static String valSplit;
	static String lspSplit;
	static String cspSplit;
	static String singlePropSplit;

	static String tagName;

	public static void setTags() {
		// The markers contain "KnowledgeContent_", so they match the ones InfoBase.getCommonJson
		// writes for this class.
		tagName = KnowledgeContent.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp" + ">";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		lspSplit = "<" + tagName + "lsp>";
		cspSplit = "<" + tagName + "csp" + ">";
		singlePropSplit = "<:" + tagName + ":>";
	}

	static {
		setTags();
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {
		boolean isValidContent = false;
		String contentJson = commonJson.substring(1, commonJson.length() - 1);
		for (String split : StringUtils.splitByWholeSeparator(contentJson,
				jsonSplit)) {
			// split treats its argument as a regex, but this marker has no regex metacharacters,
			// so it matches literally.
			String[] propertyval = split.split(propSplit);
			propertyval[0] = propertyval[0].replace("\"", "");
			String value = InfoBase.validateValue(propertyval);
			if (propertyval[0].equals("type")) {
				if (!value.equals(this.getClass().getSimpleName())) {
					throw new Exception("Not a valid wxported content");
				}
				isValidContent = true;
			} else if (propertyval[0].equals("this")) {
				setJson(value);
			} else if (propertyval[0].equals("children")) {
				value = value.substring(1, value.length() - 1);
				if (value.length() == 0)
					continue;
				// Each child's own text uses markers named after the child's class, so this marker
				// cuts only between direct children, as long as no descendant is also a
				// KnowledgeContent.
				String[] csplit = value.split(cspSplit);
				// Clearing first makes a second read replace the children instead of appending to
				// them.
				this.getChildren().clear();
				for (String split1 : csplit) {
					// The factory chooses the child type from the child's text; null results are
					// skipped, and each child is added before it parses its own text.
					DataContent cn = DataContent.getContentObject(split1, this);
					if (cn != null) {
						this.getChildren().add(cn);
						cn.setCommonJson(split1);
					}
				}
			}
			// As in the other readers, the "type" entry must come first or the text is rejected.
			if (!isValidContent) {
				throw new Exception("Not a valid wxported content");
			}
		}
	}

	@Override
	public void setJson(String json) throws InterruptedException {
		for (String split : StringUtils.splitByWholeSeparator(
				json.substring(1, json.length() - 1), lspSplit)) {
			String[] propertyval = StringUtils.splitByWholeSeparator(split,
					singlePropSplit);
			propertyval[0] = propertyval[0].replace("\"", "");
			String value = InfoBase.validateValue(propertyval);
			if (propertyval[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (propertyval[0].equals("uid")) {
				setUid(Long.parseLong(value));
			} else if (propertyval[0].equals("name")) {
				setName(value);
			} else if (propertyval[0].equals("mute")) {
				setMute(Boolean.parseBoolean(value));
			}
		}
	}

	@Override
	public String getJson() throws InterruptedException {
		StringBuffer json = new StringBuffer();
		// tempid repeats the id and is ignored by setJson. mute is written bare, and parseBoolean
		// reads anything other than true, in any letter case, as false.
		json.append("{" + "\"id\"" + singlePropSplit + this.getId() + lspSplit)
				.append("\"uid\"" + singlePropSplit + this.getUid() + lspSplit)
				.append("\"name\"" + singlePropSplit + "\"" + this.getName()
						+ "\"" + lspSplit)
				.append("\"mute\"" + singlePropSplit + this.isMute() + lspSplit)
				.append("\"tempid\"" + singlePropSplit + this.getId()).append(
						"}");
		return json.toString();
	}
}
