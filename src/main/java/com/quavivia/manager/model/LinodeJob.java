/*
 * Job record in which DURATION and HOST_SUCCESS arrive as strings and are parsed to ints on first
 * request, with each result cached.
 */
package com.quavivia.manager.model;

import com.google.gson.annotations.SerializedName;

public class LinodeJob {
	public int JOBID;
	public int LINODEID;
	public String ACTION;
	public String LABEL;
	/**
	 * The duration of the job in seconds.
	 */
	@SerializedName("DURATION")
	public String durationString;
	/**
	 * Transient, so Gson skips this cache when mapping.
	 */
	private transient Integer mDuration;
	public String ENTERED_DT;
	public String HOST_START_DT;
	public String HOST_FINISH_DT;
	/**
	 * Host success flag.
	 */
	@SerializedName("HOST_SUCCESS")
	public String hostSuccessString;
	private transient Integer mHostSuccess;
	public String HOST_MESSAGE;

	/**
	 * Parses once and then reuses the cache; text that fails to parse becomes 0, so "12" gives 12
	 * and "abc" gives 0.
	 */
	public int getDuration() {
		if (mDuration == null) {
			try {
				mDuration = Integer.parseInt(durationString);
			} catch (NumberFormatException e) {
				mDuration = 0;
			}
		}
		return mDuration;
	}

	/**
	 * Works like getDuration, so a null or non-numeric flag reads as 0.
	 */
	public int getHostSuccess() {
		if (mHostSuccess == null) {
			try {
				mHostSuccess = Integer.parseInt(hostSuccessString);
			} catch (NumberFormatException e) {
				mHostSuccess = 0;
			}
		}
		return mHostSuccess;
	}
}
