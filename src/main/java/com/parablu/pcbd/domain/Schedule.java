/*
 * Describes a named schedule with a time string, a list of integer days and a backup type; the
 * time has only a getter.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Schedule {

	private String scheduleName;
	private String time;
	/**
	 * No range, order or duplicate check is applied to these values here.
	 */
	private List<Integer> dayArray;
	private String backupType;

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getTime() {
		return time;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public String getBackupType() {
		return backupType;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

}
