/*
 * Base node of the content tree: each node has an id, a name, a parent link, an ordered child
 * list, an optional SkuItem and a free-form data map. Export works in two layers. getJson gives a
 * node's own properties, and getCommonJson wraps that with a type entry and its children's common
 * text, recursing depth-first. Subclasses override getJson, setJson and setCommonJson to write and
 * read their own fields. The static validateValue helpers strip the quotes that the writers put
 * around string values.
 */
package com.welverix.knowledgetoolkit.model;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InfoBase implements Serializable, Cloneable {
	public static final long serialVersionUID = 1L;	
	public static final String TYPE_TOPIC = "TOPIC";
	public static final String TYPE_TITLE = "TITLE";
	public static final String TYPE_QUESTION = "QUESTION";
	public static final String TYPE_OPTION = "OPTION";
	public static final String TYPE_TEST = "TEST";
	public static final String TYPE_ALERT = "TYPE_ALERT";

	public static final String CARD_ID = "CARD_ID";
	public static final String TYPE_CARD = "TYPE_CARD";	
	public static final String TYPE_CARD_CONTENT = "TYPE_CARD_CONTENT";
	public static final String CURRENT_TOPIC_ID = "CURRENT_TOPIC_ID";
	public static final String QUESTION_COUNT = "QUESTION_COUNT";
	public static final String TITLE_POSITION = "TITLE_POSITION";
	public static final String QUESTION_INDEX = "QUESTION_INDEX";
	public static final String CURRENT_TITLE_ID = "CURRENT_TITLE_ID";
	public static final String QUESTION_INDEX_ID = "QUESTION_INDEX_ID";

	/**
	 * The id stays -1 until it is set; the KnowledgeContent and Option constructors replace it
	 * with a 1-based position.
	 */
	private int id = -1;
	protected Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * getChildren returns this list itself, so subclasses clear and refill it in place when they
	 * read export text.
	 */
	private ArrayList<InfoBase> children = new ArrayList<InfoBase>();
	private InfoBase parent;
	private SkuItem skuItem;
	private String name = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InfoBase getParent() {
		return parent;
	}

	public void setParent(InfoBase parent) {
		this.parent = parent;
	}

	public ArrayList<InfoBase> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<InfoBase> children) {
		this.children = children;
	}

	public SkuItem getSkuItem() {
		return skuItem;
	}

	public void setSkuItem(SkuItem skuItem) {
		this.skuItem = skuItem;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * On the base class both readers do nothing, so a plain InfoBase takes no fields from the
	 * text.
	 */
	public void setCommonJson(String commonjson) throws InterruptedException, Exception {
	}

	public void setJson(String json) throws InterruptedException {
	}

	public String getJson() throws InterruptedException {
		StringBuffer jsonb = new StringBuffer();
		// Unlike the subclasses, the base writer uses a plain colon rather than a tag marker.
		jsonb.append("{\"id\"" + ":" + id + "}");
		return jsonb.toString();
	}

	public String getCommonJson() throws InterruptedException {
		// The markers are rebuilt from the runtime class name on every call, so for an Image they
		// equal that class's static jsonSplit, propSplit and cspSplit, and the class's own
		// setCommonJson can split them again.
		String JSON_SPLIT = "<" + this.getClass().getSimpleName() + "_"
				+ "jsp>";
		String PROP_SPLIT = "<::" + this.getClass().getSimpleName() + "_"
				+ "::>";
		String CSP_SPLIT = "<" + this.getClass().getSimpleName() + "_" + "csp>";
		StringBuffer json = new StringBuffer();
		// For an Image with no children the result is
		// {"type"<::Image_::>"Image"<Image_jsp>"this"<::Image_::>{…}<Image_jsp>"children"<::Image_::>{}}.
		json.append("{" + "\"type\"" + PROP_SPLIT + "\""
				+ this.getClass().getSimpleName() + "\"" + JSON_SPLIT)
				.append("\"this\"" + PROP_SPLIT + this.getJson() + JSON_SPLIT)
				.append("\"children\"" + PROP_SPLIT + "{");
		// pos counts the children written so far, so the separator goes only between children:
		// three children get two separators and none comes after the last.
		int pos = 0;
		for (InfoBase child : this.getChildren()) {
			// The interrupt is checked before each child at every level of the recursion, so a
			// long export can be cancelled between subtrees.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			json.append(child.getCommonJson());
			if (this.getChildren().size() != ++pos)
				json.append(CSP_SPLIT);
		}
		json.append("}").append("}");
		return json.toString();
	}	

	/**
	 * This writes the same layout as the String version, but streams it to the writer. An
	 * interrupt or a write error is printed and thrown on, so the caller does not keep a cut-off
	 * file.
	 */
	public void getCommonJson(Writer writer) throws InterruptedException, IOException {
		try {
			String JSON_SPLIT = "<" + this.getClass().getSimpleName() + "_"
					+ "jsp>";
			String PROP_SPLIT = "<::" + this.getClass().getSimpleName() + "_"
					+ "::>";
			String CSP_SPLIT = "<" + this.getClass().getSimpleName() + "_"
					+ "csp>";
			writer.append("{" + "\"type\"" + PROP_SPLIT + "\""
					+ this.getClass().getSimpleName() + "\"" + JSON_SPLIT);
			writer.append("\"this\"" + PROP_SPLIT + this.getJson() + JSON_SPLIT);
			writer.append("\"children\"" + PROP_SPLIT + "{");
			int pos = 0;
			for (InfoBase child : this.getChildren()) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				// Each child writes straight into the same writer. Because every level catches,
				// prints and rethrows, an exception deep in the tree is printed once for each
				// level it passes through.
				child.getCommonJson(writer);
				if (this.getChildren().size() != ++pos)
					writer.append(CSP_SPLIT);
			}
			writer.append("}");
			writer.append("}");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the second element with one pair of enclosing quotes removed: ["name", "\"Cat\""]
	 * gives Cat, ["size", "120"] gives 120, and ["name"] gives an empty string. A lone quote
	 * character is returned as it is.
	 */
	public static String validateValue(String[] propertyval) {
		if (propertyval.length > 1 && propertyval[1].length() > 1
				&& propertyval[1].startsWith("\"")
				&& propertyval[1].endsWith("\""))
			return propertyval[1].substring(1, propertyval[1].length() - 1);
		else if (propertyval.length > 1)
			return propertyval[1];
		return "";
	}
	/**
	 * Same result as validateValue, but without the length check, so an array with only a key
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String validateValueNew(String[] propertyval) {
		if (propertyval[1].length() > 1
				&& propertyval[1].startsWith("\"")
				&& propertyval[1].endsWith("\""))
			return propertyval[1].substring(1, propertyval[1].length() - 1);
		else 
			return propertyval[1];
		
	}
	/**
	 * Takes one element from the iterator and moves it forward; if the iterator is exhausted it
	 * returns an empty string.
	 */
	public static String validateValue(Iterator<String> it) {
		if (it.hasNext()) {
			String str = it.next();
			if (str.length() > 1
					&& str.startsWith("\"")
					&& str.endsWith("\""))
				return str.substring(1, str.length() - 1);
			else 
				return str;
		} else
			return "";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
