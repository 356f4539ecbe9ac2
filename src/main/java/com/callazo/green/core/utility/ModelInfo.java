/*
 * Holds a device model's name, default driver name and maximum CPS count.
 */
package com.callazo.green.core.utility;

/**
 * Basic information about a device model.
 */
public class ModelInfo {
	private String modelName;
	private String defaultDriverName;
	private int maxCps;

	public String getModelName() {
		return modelName;
	}

	/**
	 * The name and driver setters are package-private, so only this package can set them, while
	 * maxCps can be set from anywhere.
	 */
	void setModelName(String modelName) {
		this.modelName = modelName;
	}

	String getDefaultDriverName() {
		return defaultDriverName;
	}

	void setDefaultDriverName(String defaultDriverName) {
		this.defaultDriverName = defaultDriverName;
	}

	public int getMaxCps() {
		return maxCps;
	}

	public void setMaxCps(int maxCps) {
		this.maxCps = maxCps;
	}
}
