package com.callazo.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JVM settings of one launch mode: named VM options (heap size, remote debugging, profiler
 * agent, GC choice...), each of which can be turned on or off. Only the enabled, non-blank ones go
 * on the child's command line.
 */
public class Configuration {
	private final String propPrefix;
	/**
	 * Both maps keep insertion order, so the VM arguments keep the order in which the options were
	 * added.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, Boolean> enabled = new LinkedHashMap<>();

	public Configuration(String propPrefix) {
		this.propPrefix = propPrefix;
	}

	/**
	 * The launch file prefix of the mode these settings belong to, e.g. "cjgreen.monitoredapp.".
	 */
	public String getPropPrefix() {
		return propPrefix;
	}

	public List<String> getNames() {
		return new ArrayList<>(values.keySet());
	}

	public boolean hasProperty(String name) {
		return values.containsKey(name);
	}

	public boolean isEnabled(String name) {
		// Unknown names, and names never given a state, count as turned off.
		return Boolean.TRUE.equals(enabled.get(name));
	}

	/**
	 * Names with no value are ignored, so a state is never kept for an option that does not exist.
	 */
	public void setEnabled(String name, boolean isEnabled) {
		if (hasProperty(name)) {
			enabled.put(name, isEnabled);
		}
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public String getValue(String name, String defaultValue) {
		return hasProperty(name) ? values.get(name) : defaultValue;
	}

	/**
	 * Changes the option's value and keeps its on/off state; a new option is added turned on.
	 */
	public void setValue(String name, String value) {
		if (!hasProperty(name)) {
			enabled.put(name, true);
		}
		// Re-putting an existing key keeps its place in the argument order.
		values.put(name, value);
	}

	/**
	 * Overwrites both the value and the state. A new name goes last.
	 */
	public void add(String name, String value, boolean isEnabled) {
		values.put(name, value);
		enabled.put(name, isEnabled);
	}

	/**
	 * Each value becomes one argument, trimmed but not split. For example, " -Xmx512m " gives
	 * "-Xmx512m". Null, blank and turned-off values are skipped.
	 */
	public List<String> getEnabledVMArgs() {
		List<String> args = new ArrayList<>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String value = entry.getValue();
			if (isEnabled(entry.getKey()) && value != null && !value.trim().isEmpty()) {
				args.add(value.trim());
			}
		}
		return args;
	}
}
