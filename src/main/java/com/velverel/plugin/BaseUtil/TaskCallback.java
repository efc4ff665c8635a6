package com.velverel.plugin.BaseUtil;

/**
 * Told once by HttpRequestTask how its request ended.
 */
public interface TaskCallback {
	/**
	 * Called once per request; what returnInfo holds goes with success.
	 */
	void onTaskCallback(boolean success, String returnInfo);
}
