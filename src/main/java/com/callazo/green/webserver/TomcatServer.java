package com.callazo.green.webserver;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;

/**
 * This interface defines the contract used to access Tomcat.
 * <p></p>
 * This interface and the classes implementing this interface are not to be confused with the
 * actual Tomcat code, its System classes, etc.
 */
public interface TomcatServer {

	/**
	 * Returns the file that indicates the directory where the add-ons are stored.
	 *
	 * @return add-on directory
	 */
	File getAddOnsDir();
	/**
	 * Start Tomcat running. After the call returns, Tomcat will be online awaiting connections.
	 * This call can be slow.
	 *
	 * @throws Exception exceptions are possible
	 *
	 */
	void start() throws Exception;

	/**
	 * Stop Tomcat running.
	 *
	 * @throws Exception exceptions are possible
	 */
	void stop() throws Exception;

	/**
	 * Get a set containing each of the currently defined add ons. It may be an empty set.
	 *
	 * @return set of available add-ons
	 */
	Set<AddOn> getAddOns();

	/**
	 * Scan the add on directory for new add on WAR files. Returns a Set of the new add-ons found.
	 *
	 * @return set of newly added add-ons
	 */
	Set<AddOn> scanForAddOns();

	/**
	 * Get a list of all of the included, built in add ons.
	 *
	 * @return set of built-in add-ons.
	 */
	Set<BuiltIn> getBuiltins();

	/**
	 * Get a list of all currently active add on {@link WebExtension} instances.
	 *
	 * @return a list of all currently active WebExtension instances.
	 * @see WebExtension
	 */
	Set<WebExtension> getWebExtensions();

	/**
	 * Given a reference to an {@link Extension} instance, search the running web applications
	 * and return a reference to the matching WebExtension. Throws a NoSuchWebExtensionException if none
	 * can be found.
	 *
	 * @param ext the Extension to find
	 * @return the corresponding WebExtension
	 * @throws NoSuchWebExtensionException thrown if the supplied Extension cannot be found
	 * @see WebExtension
	 */
	WebExtension getWebExtensionFor(Extension ext) throws NoSuchWebExtensionException;

	/**
	 * Get a list of all of the internal add ons.
	 *
	 * @return set of internal webapps
	 */
	Set<WebApp> getInternalWebApps();

	/**
	 * Enable the specified add-on.
	 *
	 * @param addOn the add on to enable
	 */
	void enableAddOn(AddOn addOn);

	/**
	 * Disable the specified add on.
	 *
	 * @param addOn the add on to disable
	 */
	void disableAddOn(AddOn addOn);

	/**
	 * Remove the specified add on, optionally deleting its backing file.
	 *
	 * @param addOn the add on to remove
	 * @param delete whether or not to delete the backing file.
	 * 
	 * @throws IOException if the backing file cannot be removed
	 */
	void removeAddOn(AddOn addOn, boolean delete) throws IOException;

	/**
	 * Deploy the specified add on. This causes the add on's code and resources to become accessible via its
	 * web context.
	 *
	 * @param w add on to deploy
	 */
	void deployAddOn(File w);

	/**
	 * Obtain the manager of webserver configuration parameters.
	 *
	 * @return reference to built in WebserverSettingsManager
	 */
	WebserverSettingsManager getWebserverSettingsManager();

	/**
	 * Starts a WebExtension for the given extension for testing purposes.
	 *
	 * @param extension the initialized Extension instance
	 * @return a reference to a WebExtension instance that supports the passed in extension instance.
	 */
	WebExtension startExtensionForTesting(Extension extension);

	/**
	 * @return the standard context for the root web app.
	 */
	@NotNull
	StandardContext getRootContext();

	/**
	 * Adds the exploded driver war directory specified by the supplied file as a web context.
	 *
	 * @param warDir the exploded driver war directory to add as a webapp
	 */
	void addDriverApp(@NotNull File warDir);

	/**
	 * Removes a webapp added by {@link #addDriverApp(File)}.
	 *
	 * @param warDir the exploded war directory to remove as a webapp
	 */
	void removeDriverApp(@NotNull File warDir);
}
