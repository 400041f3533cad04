package com.welverix.knowledgetoolkit.model;

/**
 * Holds the toast parts for an alarm rescheduling task: prefix, type and name.
 */
public class ScheduleAlertTaskObject extends TaskObject {
	private String prefix;
	private String type;
	private String name;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
