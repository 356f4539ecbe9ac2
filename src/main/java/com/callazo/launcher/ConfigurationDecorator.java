package com.callazo.launcher;

/**
 * Reads and changes the maximum heap (-Xmx, in megabytes) in a mode's JVM settings.
 */
public class ConfigurationDecorator {
	static final String MAX_MEMORY = "maxmemory";
	private final Configuration configuration;

	public ConfigurationDecorator(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * @return the -Xmx setting in megabytes, or 0 when none is set
	 */
	public int getMaxMemory() {
		String value = configuration.getValue(MAX_MEMORY);
		// A turned-off option counts as unset, even when it holds a size.
		if (value == null || !configuration.isEnabled(MAX_MEMORY) || !value.trim().startsWith("-Xmx")) {
			return 0;
		}
		// Drops "-Xmx" and lower-cases the rest, so "2G" and "2g" read the same.
		String size = value.trim().substring(4).toLowerCase();
		// A bare "-Xmx" leaves an empty size. It falls to the default case and fails to parse,
		// giving 0.
		char unit = size.isEmpty() ? ' ' : size.charAt(size.length() - 1);
		try {
			switch (unit) {
				case 'g':
					// "-Xmx2g" gives 2048.
					return Integer.parseInt(size.substring(0, size.length() - 1)) * 1024;
				case 'm':
					return Integer.parseInt(size.substring(0, size.length() - 1));
				case 'k':
					// "-Xmx524288k" gives 512. Sizes under 1024k truncate to 0.
					return Integer.parseInt(size.substring(0, size.length() - 1)) / 1024;
				default:
					// Without a unit the size is in bytes, so "-Xmx536870912" gives 512.
					return (int) (Long.parseLong(size) / (1024 * 1024));
			}
		}
		catch (NumberFormatException e) {
			// Text that is not a number reads as 0, the same as no setting.
			return 0;
		}
	}

	public void setMaxMemory(int megabytes) {
		// Always stored in megabytes and turned on, replacing any earlier value and state.
		configuration.add(MAX_MEMORY, "-Xmx" + megabytes + "m", true);
	}
}
