/*
 * Maps documents of the MongoDB collection odbBackupBatch: a batch tied to a device UUID, a user
 * and a policy name, with its status, error code, file counts, upload size and start time. Eight
 * of the ten fields have both a getter and a setter. totalNoOfFiles and batchStartTimestamp can
 * only be set here.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "odbBackupBatch")
public class ODBBackupBatch {

	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String policyName;
	private String status;
	private String errorCode;
	private long noOfFiles;
	/**
	 * Held as a String while noOfFiles is a long, so comparing the two counts means parsing this
	 * one first; no parsing happens in this class.
	 */
	private String totalNoOfFiles;
	private long totalSizeToUpload;
	private long batchStartTimestamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

}
