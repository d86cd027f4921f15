/*
 * Holds a folder path together with a MongoDB ObjectId, with a getter and a setter for each.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupFolders {

	private ObjectId id;
	private String folderPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

}
