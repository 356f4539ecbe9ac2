package com.callazo.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Builds a mode's JVM settings from its launch file and reads and writes them in its
 * configuration file (programdata/binconfig/...). In both places an option is a line
 * "name=VM option", turned off by "name.enabled=false"; in the launch file the names carry the
 * mode's prefix and "config.", e.g. "cjgreen.monitoredapp.config.maxmemory=-Xmx1024m".
 */
public class ConfigurationFactory {
	static final String CONFIG = "config.";
	static final String CONFIG_FILE_NAME = "configFileName";
	static final String ENABLED = ".enabled";

	private ConfigurationFactory() {
	}

	public static Configuration createConfiguration(Properties properties, String propPrefix) {
		Configuration configuration = new Configuration(propPrefix);
		// Launch file keys look like "<prefix>config.<name>". Only these become options, with the
		// prefix stripped.
		addAll(configuration, properties, propPrefix + CONFIG);
		return configuration;
	}

	/**
	 * The file's options are laid over a copy of the defaults.
	 */
	public static Configuration readConfiguration(File configFile, String propPrefix, Configuration defaultConfiguration) throws IOException {
		Configuration configuration = new Configuration(propPrefix);
		// Starts from a copy of every default, so options missing from the file keep their default
		// value and state.
		for (String name : defaultConfiguration.getNames()) {
			configuration.add(name, defaultConfiguration.getValue(name), defaultConfiguration.isEnabled(name));
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		}
		// Configuration file keys carry no prefix. A key present there replaces the default's
		// value and state.
		addAll(configuration, properties, "");
		return configuration;
	}

	public static void writeConfiguration(File configFile, Configuration configuration) throws IOException {
		Properties properties = new Properties();
		for (String name : configuration.getNames()) {
			String value = configuration.getValue(name);
			// A null value is stored as "", which getEnabledVMArgs skips as blank.
			properties.setProperty(name, value == null ? "" : value);
			// The state is always written out, so a default that is on can be turned off in the
			// file.
			properties.setProperty(name + ENABLED, String.valueOf(configuration.isEnabled(name)));
		}
		File dir = configFile.getAbsoluteFile().getParentFile();
		// Creates missing parent directories first. An existing directory is not an error.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		try (OutputStream out = new FileOutputStream(configFile)) {
			properties.store(out, "JVM settings for " + configuration.getPropPrefix());
		}
	}

	private static void addAll(Configuration configuration, Properties properties, String prefix) {
		// Sorted by key, so options are added in name order, whatever order Properties holds them
		// in.
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			// "name.enabled" keys are read only as the state of their option, never as options
			// themselves.
			if (!key.startsWith(prefix) || key.endsWith(ENABLED)) {
				continue;
			}
			String name = key.substring(prefix.length());
			// Skips a key equal to the prefix and the configFileName entry, which is not a VM
			// option.
			if (name.isEmpty() || name.equals(CONFIG_FILE_NAME)) {
				continue;
			}
			// Only "false", in any case and surrounding spaces ignored, turns an option off. A
			// missing or other value leaves it on.
			boolean isEnabled = !"false".equalsIgnoreCase(properties.getProperty(key + ENABLED, "true").trim());
			configuration.add(name, properties.getProperty(key).trim(), isEnabled);
		}
	}
}
