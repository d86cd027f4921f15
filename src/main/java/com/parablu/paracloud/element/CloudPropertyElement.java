/*
 * Mutable holder for cloud-level settings: an ADFS URL, a mount path and four boolean switches.
 * Every field has a getter and all but the ADFS URL have a setter; the booleans read false and the
 * strings null until something sets them.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

	private String adfsUrl;
	private String mntParacloudPath;
	private boolean sslAuthEnabled;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private boolean muxedEnabled;

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	/**
	 * Uses a get prefix where the other boolean accessors use is, so code that looks this flag up
	 * by accessor name must use getSslAuthEnabled.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

}
