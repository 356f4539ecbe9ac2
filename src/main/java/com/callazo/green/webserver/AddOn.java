package com.callazo.green.webserver;

import java.io.File;

/**
 * An add-on web app: a web extension installed from the add-ons directory, with its own
 * global, public and private data directories.
 */
public interface AddOn extends WebExtension
{
	/**
	 * @return the add-on's vendor
	 */
	public String getVendor();

	/**
	 * @return the directory holding data shared by all systems
	 */
	public File getGlobalDir();

	/**
	 * @return the size of the global directory in bytes
	 */
	public long getGlobalDirSize();

	/**
	 * @return the directory whose content the web server publishes
	 */
	public File getPublicDir();

	/**
	 * @return the size of the public directory in bytes
	 */
	public long getPublicDirSize();

	/**
	 * @return the add-on's private data directory
	 */
	public File getDataDir();

	/**
	 * @return the size of the private data directory in bytes
	 */
	public long getDataDirSize();
}
