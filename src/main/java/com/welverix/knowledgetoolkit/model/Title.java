/*
 * Holds a list of Card children and a list of Alert records under a Topic parent, and converts
 * itself to and from a delimited text format. The markers for that format are built once in the
 * static initializer from the class's simple name. setCommonJson reads an export wrapper: it
 * checks the "type" entry, hands the "this" entry to setJson and rebuilds the cards from the
 * "children" entry. getJson and getExtra write the property text that setJson reads back, with
 * each alert flattened into ten fields. getQuestionCount walks the cards to find the answered
 * question at a given position among unmuted content.
 */
package com.welverix.knowledgetoolkit.model;

import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Title extends AdditionalInfo {

	/**
	 * Not null after construction; getJson and getExtra call size() on it, so passing null to
	 * setAlerts makes both of them throw.
	 */
	private ArrayList<Alert> alerts;
	private long uid;
	public String filePath;

	/**
	 * Prefix placed inside every marker below; setTags sets it to "Title_", so for example
	 * sspSplit becomes "<Title_ssp>".
	 */
	private static String tagName;
	private static String jsonSplit;
	/**
	 * Divides an entry's key from its value in the export wrapper read by setCommonJson.
	 */
	private static String propSplit;
	/**
	 * Separates one serialized alert from the next inside the "alerts" value.
	 */
	private static String valSplit;
	/**
	 * Divides key from value inside the property text of getJson, getExtra and setJson.
	 */
	private static String singlePropSplit;
	private static String slurSplit;
	/**
	 * Separates properties in the text of getJson, getExtra and setJson.
	 */
	private static String sspSplit;
	/**
	 * Separates serialized cards inside the "children" value of the export wrapper.
	 */
	private static String cspSplit;
	/**
	 * Follows each of the ten fields of a serialized alert, including the last one.
	 */
	private static String alertSplit;

	@Override
	public String toString() {
		return "name : " + getName() + "file : " + getFilePath();
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public ArrayList<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(ArrayList<Alert> alerts) {
		this.alerts = alerts;
	}

	static {
		// Runs setTags when the class is initialized, so every marker is set before any parsing or
		// writing.
		Title.setTags();
	}

	public Title(Topic parent) {
		// The alerts list is created here so that serialization works on a freshly built Title.
		alerts = new ArrayList<Alert>();
		setParent(parent);
	}

	/**
	 * Appends a new Card whose parent is this Title at the end of the children.
	 */
	public void addCard() {
		Card card = new Card(this);
		getChildren().add(card);
	}

	public static String getTagName() {
		return tagName;
	}

	/**
	 * Changes only the prefix. The split markers keep their old values until setTags runs again,
	 * and setTags resets the prefix to "Title_". Meanwhile getJson and getExtra build their
	 * markers from the new prefix directly.
	 */
	public static void setTagName(String tagName) {
		Title.tagName = tagName;
	}

	/**
	 * Walks the unmuted answered questions; when the one at questionNumber is
	 * reached it is added to parentList and its index returned, otherwise the
	 * total count is returned.
	 */
	public int getQuestionCount(ArrayList<InfoBase> parentList,
			int questionNumber) {
		int count = 0;
		try {
			// Children are cast to Card and card content to CardContent. A child of another type
			// throws ClassCastException, which is caught below, so the count reached so far is
			// returned.
			for (InfoBase childBase : getChildren()) {
				Card card = (Card) childBase;
				if (card.isMute())
					continue;
				for (InfoBase cardBase : card.getChildren()) {
					CardContent cardContent = (CardContent) cardBase;
					if (cardContent.isMute())
						continue;
					// Only questions with an answer advance count, so questionNumber indexes
					// answered questions. Example: with answered questions A, B, C and
					// questionNumber 1, A makes count 1, then B matches, is added to parentList,
					// and 1 is returned.
					if (cardContent instanceof Question
							&& ((Question) cardContent).hasAnswer()) {
						if (questionNumber == count) {
							parentList.add(cardContent);
							return count;
						}
						count++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when questionNumber is negative or not less than the number of answered
		// questions, so nothing is added and the total is returned; e.g. three answered questions
		// and questionNumber 5 give 3.
		return count;
	}

	/**
	 * The match is passed back only through parentList, which getQuestionCount appends to when
	 * questionNumber is in range; the return value is null on every path.
	 */
	public Question getQuestion(ArrayList<InfoBase> parentList,
			int questionNumber) {
		try {
			getQuestionCount(parentList, questionNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getAlertSplit() {
		return alertSplit;
	}

	public static void setAlertSplit(String alertSplit) {
		Title.alertSplit = alertSplit;
	}

	/**
	 * Rebuilds every marker from the class's simple name, overwriting any prefix given to
	 * setTagName. Keeping "Title_" in each marker keeps them apart from the markers Topic builds
	 * the same way with "Topic_".
	 */
	public static void setTags() {
		Title.tagName = Title.class.getSimpleName() + "_";
		jsonSplit = "<" + tagName + "jsp>";
		propSplit = "<::" + tagName + "::>";
		valSplit = "<" + tagName + "vssp>";
		slurSplit = "<" + tagName + "fsp>";
		sspSplit = "<" + tagName + "ssp>";
		cspSplit = "<" + tagName + "csp>";
		singlePropSplit = "<:" + tagName + ":>";
		alertSplit = "<" + tagName + "alertsp>";
	}

	@Override
	public void setCommonJson(String commonJson) throws InterruptedException,
			Exception {

		// The first and last characters are dropped as the wrapper's braces, so input shorter than
		// two characters makes substring throw. The rest is split on "<Title_jsp>", and each entry
		// on "<::Title_::>" into key and value.
		String[] propertiesArray = StringUtils.splitByWholeSeparator(
				commonJson.substring(1, commonJson.length() - 1), jsonSplit);
		boolean isValid = false;
		for (String s : propertiesArray) {
			String[] ssSplit = StringUtils.splitByWholeSeparator(s, propSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			// Any entry read before isValid turns true makes the check at the bottom of the loop
			// throw, except an empty "children" entry, which skips it; so "type" is expected
			// first. A type other than "Title" throws with a hint when it ends in "Topic" or
			// "Card".
			if (ssSplit[0].equals("type")) {
				if (value.equals(this.getClass().getSimpleName())) {
					isValid = true;
				} else {
					isValid = false;
					throw new Exception("Not a valid exported Subtopic"
							+ (value.endsWith("Topic") ? "; looks like an exported Topic"
									: (value.endsWith("Card") ? "; looks like an exported Card"
											: "")));
				}
			} else if (ssSplit[0].equals("this")) {
				// Hands the entry to setJson, which reads the property text in the format getJson
				// writes.
				setJson(value);
			} else if (ssSplit[0].equals("children")) {
				String childStr = value.substring(1, value.length() - 1);
				// An empty list such as "{}" leaves the current cards in place; otherwise they are
				// cleared before the new ones are parsed.
				if (childStr.length() == 0) {
					continue;
				}
				String[] childArray = StringUtils.splitByWholeSeparator(
						childStr, cspSplit);
				getChildren().clear();
				for (String childData : childArray) {
					// Each card is parsed before it is added, so a card whose parse throws is
					// skipped after its stack trace is printed, and the remaining cards still
					// load.
					try {
						Card card = new Card(this);
						card.setCommonJson(childData);
						getChildren().add(card);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (!isValid) {
				throw new Exception("Not a valid exported Sub Topic");
			}
		}

	}

	@Override
	public void setJson(String json) throws InterruptedException {
		// Drops the outer braces, then splits on "<Title_ssp>" and each property on "<:Title_:>".
		// Keys lose their quotes, and keys not listed below are ignored. Number parsing errors are
		// not caught and leave the properties set so far in place.
		json = json.substring(1, json.length() - 1);
		String[] propertiesArray = StringUtils.splitByWholeSeparator(json,
				sspSplit);
		for (String s : propertiesArray) {
			String[] ssSplit = StringUtils.splitByWholeSeparator(s,
					singlePropSplit);
			ssSplit[0] = ssSplit[0].replace("\"", "");
			String value = InfoBase.validateValue(ssSplit);
			if (ssSplit[0].equals("id")) {
				setId(Integer.parseInt(value));
			} else if (ssSplit[0].equals("uid")) {
				setUid(Long.parseLong(value));
			} else if (ssSplit[0].equals("name")) {
				setName(value);
			} else if (ssSplit[0].equals("mute")) {
				setMute(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("order")) {
				setOrder(Integer.parseInt(value));
			} else if (ssSplit[0].equals("deletable")) {
				// The SkuItem is created on the first sku-related key, so input without any of
				// them leaves getSkuItem() null, and getJson then omits those keys.
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setDeletable(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("editable")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setEditable(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("exportable")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setExportable(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("purchasable")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setPurchasable(Boolean.parseBoolean(value));
			} else if (ssSplit[0].equals("sku")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setSku(value);
			} else if (ssSplit[0].equals("presku")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				// The precondition is looked up by its sku string in BaseActivity.skuItems, and
				// only when none is set yet, so the first "presku" read into this item is kept.
				if (getSkuItem().getPreCondition() == null) {
					getSkuItem().setPreCondition(BaseActivity.skuItems.get(value));
				}
			}else if (ssSplit[0].equals("freeCardCount")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setFreeCardCount(Integer.parseInt(value));
			}else if (ssSplit[0].equals("number")) {
				if (getSkuItem() == null) {
					setSkuItem(new SkuItem());
				}
				getSkuItem().setNumber(Integer.parseInt(value));

			} else if (ssSplit[0].equals("filePath")) {
				setFilePath(value);
			} else if (ssSplit[0].equals("additionalInfo")) {
				setAdditionalInfo(value);
			} else if (ssSplit[0].equals("alerts")) {
				// The list is emptied whenever the key is present; a value of two characters or
				// fewer, such as "{}", leaves it empty.
				alerts.clear();
				if (value.length() > 2) {
					String alertStr = value.substring(1, value.length() - 1);
					String[] alertArray = StringUtils
							.splitByWholeSeparator(alertStr, valSplit);

					for (String alertData : alertArray) {
						// The preserving split keeps empty fields, so an empty header or footer
						// still holds its position. getJson ends each alert with a trailing
						// "<Title_alertsp>", giving eleven tokens with an empty last one; an alert
						// with fewer than ten tokens is dropped without error.
						String[] detailArray = StringUtils
								.splitByWholeSeparatorPreserveAllTokens(
										alertData, alertSplit);
						if (detailArray.length > 9) {
							Alert alert = new Alert(this);
							// Field order matches what getJson writes: name, start time, repeat,
							// type, mute, uid, current item uid, execution time, header, footer.
							alert.setName(detailArray[0]);
							alert.setStartTime(Long.parseLong(detailArray[1]));
							alert.setAlertRepeat(Integer
									.parseInt(detailArray[2]));
							alert.setAlertType(Integer.parseInt(detailArray[3]));
							alert.setMute(Boolean.parseBoolean(detailArray[4]));
							alert.setUid(Long.parseLong(detailArray[5]));
							alert.setCurrentItemUid(detailArray[6]);
							alert.setCurrentExecutionTime(Long
									.parseLong(detailArray[7]));
							alert.setHeader(detailArray[8]);
							alert.setFooter(detailArray[9]);
							alerts.add(alert);
						}
					}
				}
			}
		}

	}

	@Override
	public String getJson() throws InterruptedException {
		// Builds markers from tagName directly rather than from the marker fields, so the output
		// matches setJson only while tagName is the prefix the fields were built from. Numeric id,
		// uid, freeCardCount and number are unquoted; the other values are wrapped in quotes.
		StringBuffer data = new StringBuffer();
		data.append("{\"id\"<:" + tagName + ":>" + getId() + "<" + tagName + "ssp>");
		data.append("\"uid\"<:" + tagName + ":>" + getUid() + "<" + tagName + "ssp>");
		data.append("\"name\"<:" + tagName + ":>\"" + getName() + "\"<"
				+ tagName + "ssp>");
		data.append("\"mute\"<:" + tagName + ":>\"" + isMute() + "\"<"
				+ tagName + "ssp>");
		data.append("\"order\"<:" + tagName + ":>\"" + getOrder() + "\"<"
				+ tagName + "ssp>");
		// Sku keys are written only when a SkuItem exists, and "presku" only when it has a
		// precondition, storing that precondition's sku for the lookup in setJson.
		if(getSkuItem()!=null){
			data.append("\"deletable\"<:" + tagName + ":>\"" + getSkuItem().isDeletable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"editable\"<:" + tagName + ":>\"" + getSkuItem().isEditable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"exportable\"<:" + tagName + ":>\"" + getSkuItem().isExportable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"purchasable\"<:" + tagName + ":>\"" + getSkuItem().isPurchasable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"sku\"<:" + tagName + ":>\"" + getSkuItem().getSku() + "\"<"
					+ tagName + "ssp>");
			data.append("\"freeCardCount\"<:" + tagName + ":>" + getSkuItem().getFreeCardCount()
					+ "<" + tagName + "ssp>");
			data.append("\"number\"<:" + tagName + ":>" + getSkuItem().getNumber()
					+ "<" + tagName + "ssp>");
			if(getSkuItem().getPreCondition()!=null){
				data.append("\"presku\"<:" + tagName + ":>\"" + getSkuItem().getPreCondition().getSku() + "\"<"
						+ tagName + "ssp>");
			}
		}
		data.append("\"filePath\"<:" + tagName + ":>\"" + getFilePath() + "\"<"
				+ tagName + "ssp>");
		// Alerts go between braces, each as ten fields each followed by alertSplit, with valSplit
		// only between alerts. For example, two alerts give the fields of the first, then
		// valSplit, then the fields of the second.
		data.append("\"alerts\"<:" + tagName + ":>{");
		int length = getAlerts().size();
		for (int i = 0; i < length; i++) {
			Alert alert = getAlerts().get(i);
			data.append(alert.getName() + alertSplit);
			data.append(alert.getStartTime() + alertSplit);
			data.append(alert.getAlertRepeat() + alertSplit);
			data.append(alert.getAlertType() + alertSplit);
			data.append(alert.isMute() + alertSplit);
			data.append(alert.getUid() + alertSplit);
			data.append(alert.getCurrentItemUid() + alertSplit);
			data.append(alert.getCurrentExecutionTime() + alertSplit);
			// A null header or footer is written as an empty field, so it reads back as an empty
			// string.
			data.append((alert.getHeader() == null ? "" : alert.getHeader())
					+ alertSplit);
			data.append((alert.getFooter() == null ? "" : alert.getFooter())
					+ alertSplit);
			if (length != i + 1) {
				data.append(valSplit);
			}
		}
		data.append("}<" + tagName + "ssp>");

		// The last property has no trailing separator before the closing brace that setJson
		// strips.
		data.append("\"additionalInfo\"<:" + tagName + ":>\""
				+ getAdditionalInfo() + "\"");
		data.append("}");
		return data.toString();
	}

	/**
	 * Writes a subset of getJson's keys in the same format: the sku flags without "presku", the
	 * alerts, mute and order. setJson can apply this to a Title and leave id, name, uid and file
	 * path unchanged. Since "alerts" is always present, applying it replaces the alert list.
	 */
	public String getExtra() throws InterruptedException {
		StringBuffer data = new StringBuffer();
		data.append("{");
		if(getSkuItem()!=null){
			data.append("\"deletable\"<:" + tagName + ":>\"" + getSkuItem().isDeletable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"editable\"<:" + tagName + ":>\"" + getSkuItem().isEditable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"exportable\"<:" + tagName + ":>\"" + getSkuItem().isExportable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"purchasable\"<:" + tagName + ":>\"" + getSkuItem().isPurchasable() + "\"<"
					+ tagName + "ssp>");
			data.append("\"sku\"<:" + tagName + ":>\"" + getSkuItem().getSku() + "\"<"
					+ tagName + "ssp>");
			data.append("\"freeCardCount\"<:" + tagName + ":>" + getSkuItem().getFreeCardCount()
					+ "<" + tagName + "ssp>");
			data.append("\"number\"<:" + tagName + ":>" + getSkuItem().getNumber()
					+ "<" + tagName + "ssp>");
		}
		data.append("\"alerts\"<:" + tagName + ":>{");
		int length = getAlerts().size();
		for (int i = 0; i < length; i++) {
			Alert alert = getAlerts().get(i);
			data.append(alert.getName() + alertSplit);
			data.append(alert.getStartTime() + alertSplit);
			data.append(alert.getAlertRepeat() + alertSplit);
			data.append(alert.getAlertType() + alertSplit);
			data.append(alert.isMute() + alertSplit);
			data.append(alert.getUid() + alertSplit);
			data.append(alert.getCurrentItemUid() + alertSplit);
			data.append(alert.getCurrentExecutionTime() + alertSplit);
			data.append((alert.getHeader() == null ? "" : alert.getHeader())
					+ alertSplit);
			data.append((alert.getFooter() == null ? "" : alert.getFooter())
					+ alertSplit);
			if (length != i + 1) {
				data.append(valSplit);
			}
		}
		data.append("}<" + tagName + "ssp>");
		
		// Unlike getJson, mute and order come last here, with the separator written before "order"
		// instead of after it.
		data.append("\"mute\"<:" + tagName + ":>\"" + isMute() + "\"");
		data.append("<" + tagName + "ssp>" + "\"order\"<:" + tagName + ":>\""
				+ getOrder() + "\"");
		data.append("}");
		return data.toString();
	}

}
