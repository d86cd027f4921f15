package com.parablu.pcbd.domain;

import com.pg.domain.DriveFileInfo;

import org.bson.types.ObjectId;

/**
 * The crawl record of an item: the item's own properties, kept under an id of its own.
 */
public class CrawlDeltaFileInfo extends DriveFileInfo {

	/**
	 * An id of its own, separate from the itemId inherited from DriveFileInfo.
	 */
	private ObjectId id;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

}
