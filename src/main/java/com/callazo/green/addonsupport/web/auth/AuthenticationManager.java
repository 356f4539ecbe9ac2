/*
 * Chooses which web operator provider is active, saves that choice, and restores it at startup. It
 * also reads and changes whether add-on providers are enabled. activateProvider resolves a null
 * choice to the default, builds an ActivationInfo, hands it to Authentication and writes it to a
 * properties file with a SHA-256 check value. initialize sets the fallback provider, then reads
 * that file back, compares the check value, looks the provider up by name and makes it active.
 * Providers come from a private ExtensionManager subclass and are kept only if they declare a
 * web-operator-provider element.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages activation and enabled state of web operator providers.
 *
 * @see com.callazo.green.addonsupport.web.auth.Authentication
 * @see com.callazo.green.addonsupport.web.auth.WebOperator
 * @see com.callazo.green.addonsupport.web.auth.WebOperatorFactory
 */
public class AuthenticationManager {
	/**
	 * Single file holding the activation record; activateProvider writes it, and
	 * readActivationInfo, getActiveProviderHash and initialize read it.
	 */
	private static final Path PROVIDER_PATH = new File(CJProductDirectories.getProgramPropertiesDir(), "authentication.properties").toPath();

	/**
	 * Keys of the activation file: the first three hold ActivationInfo fields and the fourth holds
	 * the check value computed over them.
	 */
	private static final String PROVIDER_NAME_PROP = "authorization.provider.name";
	private static final String PROVIDER_HASH_PROP = "authorization.provider.hash";
	private static final String ACTIVATION_DATE_PROP = "authorization.activation.date";
	private static final String ACTIVATION_HASH_PROP = "authorization.hash";
	/**
	 * Fed last into the check-value digest, so changing it makes every existing activation file
	 * fail the comparison in readActivationInfo.
	 */
	private static final String ACTIVATION_HASH_SALT = "<activation-hash-salt>";
	/**
	 * Name recorded for any provider that is not an add-on; getActivatedProvider maps it back to
	 * determineDefaultProvider rather than to a named extension.
	 */
	private static final String DEFAULT_PROVIDER_NAME = "[default]";
	/**
	 * Taken from the running Tomcat when there is one, so isEnabled and setEnabled see the live
	 * server's list; otherwise a manager loaded from the config on disk.
	 */
	private final WebserverSettingsManager webserverSettingsManager;

	public AuthenticationManager() {
		webserverSettingsManager = determineWebserverSettingsManager();
	}

	private static WebserverSettingsManager determineWebserverSettingsManager() {
		TomcatServer tomcat = TomcatServerSingleton.get();
		if (tomcat != null) {
			return tomcat.getWebserverSettingsManager();
		}

		final WebserverSettingsManager manager = new WebserverSettingsManager();
		manager.loadConfigQuietly();
		return manager;
	}

	/**
	 * Looks only at installed add-ons and keeps those that declare a web-operator-provider
	 * element; built-ins are gathered separately below.
	 */
	@NotNull
	public List<Extension> findWebOperatorProviders() {
		final List<Extension> providers = new ArrayList<>();

		for (Extension addOn : new AuthenticationExtensionManager().findAddons(null)) {
			if (addOn.getElement("web-operator-provider") != null) {
				providers.add(addOn);
			}
		}

		return providers;
	}

	/**
	 * Same filter applied to built-in extensions; its only caller is determineDefaultProvider.
	 */
	@NotNull
	private List<Extension> findBuiltinWebOperatorProviders() {
		final List<Extension> providers = new ArrayList<>();

		for (Extension builtin : new AuthenticationExtensionManager().findBuiltins()) {
			if (builtin.getElement("web-operator-provider") != null) {
				providers.add(builtin);
			}
		}

		return providers;
	}

	/**
	 * Activation record as stored in the file; for a non-add-on provider the name is the default
	 * marker and the hash is empty.
	 */
	public static final class ActivationInfo {
		public final String providerName;
		public final String providerHash;
		public final String activationDate;

		public ActivationInfo(String providerName, String providerHash, String activationDate) {
			this.providerName = providerName;
			this.providerHash = providerHash;
			this.activationDate = activationDate;
		}
	}

	/**
	 * Null means the default provider. Only add-ons are recorded by name and content hash; a
	 * built-in or the system extension is stored as the default marker, so on restart the default
	 * is worked out again instead of being looked up by name.
	 */
	public void activateProvider(@Nullable Extension addon) throws IOException {
		if (addon == null) addon = determineDefaultProvider();

		final String date = new Date().toString();
		final ActivationInfo activationInfo;
		if (addon.getType() == Extension.Type.addon) {
			activationInfo = new ActivationInfo(addon.getName(), computeProviderHash(addon), date);
		} else {
			activationInfo = new ActivationInfo(DEFAULT_PROVIDER_NAME, "", date);
		}

		// Activated in memory first, then persisted so initialize can restore it on the next
		// start.
		Authentication.setActiveProvider(addon, activationInfo.providerHash);

		writeActivationInfo(activationInfo);
	}

	/**
	 * A missing file fails with an IOException from the reader. Absent keys fall back to defaults,
	 * then the check value is recomputed and compared with the stored one; an absent or different
	 * stored value, for example after a hand edit of the provider name, throws.
	 */
	@NotNull
	public ActivationInfo readActivationInfo() throws IOException {
		final Properties props = new Properties();

		try (BufferedReader reader = Files.newBufferedReader(PROVIDER_PATH, StandardCharsets.UTF_8)) {
			props.load(reader);
		}

		final ActivationInfo activationInfo = new ActivationInfo(
				props.getProperty(PROVIDER_NAME_PROP, ""),
				props.getProperty(PROVIDER_HASH_PROP, "N/A"),
				props.getProperty(ACTIVATION_DATE_PROP, ""));

		final String computedHash = computeInfoHash(activationInfo);
		if (!computedHash.equals(props.getProperty(ACTIVATION_HASH_PROP))) {
			throw new IOException("Contents of file invalid");
		}

		return activationInfo;
	}

	/**
	 * An absent hash key gives an empty string here, whereas readActivationInfo uses N/A.
	 */
	@NotNull
	public String getActiveProviderHash() throws IOException {
		final Properties props = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(PROVIDER_PATH, StandardCharsets.UTF_8)) {
			props.load(reader);
		}

		return props.getProperty(PROVIDER_HASH_PROP, "");
	}

	/**
	 * The default marker resolves to the current default provider; any other name is matched
	 * exactly against installed add-on providers, the first match wins, and null means none is
	 * installed.
	 */
	@Nullable
	public Extension getActivatedProvider(@NotNull ActivationInfo activationInfo) {
		if (DEFAULT_PROVIDER_NAME.equals(activationInfo.providerName)) return determineDefaultProvider();

		for (Extension extension : findWebOperatorProviders()) {
			if (extension.getName().equals(activationInfo.providerName)) {
				return extension;
			}
		}

		return null;
	}

	/**
	 * Exactly one built-in provider is used directly; with none, or with several (logged as a
	 * fault), the system extension is used. Example: two built-ins give a logged fault and the
	 * system extension.
	 */
	@NotNull
	private Extension determineDefaultProvider() {
		final List<Extension> builtinProviders = findBuiltinWebOperatorProviders();
		if (builtinProviders.size() == 1) {
			return builtinProviders.get(0);
		} else if (builtinProviders.size() > 1) {
			CJProduct.logFault("Found more than one built-in Web Operator Provider. Falling back to the System Provider because we don't know which one to choose.");
		}
		return ExtensionManager.getSystemExtension();
	}

	private void writeActivationInfo(ActivationInfo info) throws IOException {
		final Properties props = new Properties();
		props.setProperty(PROVIDER_NAME_PROP, info.providerName);
		props.setProperty(PROVIDER_HASH_PROP, info.providerHash);
		props.setProperty(ACTIVATION_DATE_PROP, info.activationDate);
		// The check value covers the three fields plus the salt, in the same order
		// readActivationInfo recomputes it.
		props.setProperty(ACTIVATION_HASH_PROP, computeInfoHash(info));

		// The writer's default options create or truncate the file, so each activation replaces
		// the previous record.
		try (BufferedWriter writer = Files.newBufferedWriter(PROVIDER_PATH, StandardCharsets.UTF_8)) {
			props.store(writer, null);
		}
	}

	/**
	 * Returns an empty string for non-add-ons, for add-ons with no source file and for add-ons
	 * unpacked in a directory, so all of these record the same empty hash.
	 */
	@NotNull
	public String computeProviderHash(@NotNull Extension addon) throws IOException {
		final File source = addon.getType() == Extension.Type.addon ? addon.getSourceFile() : null;
		if (source == null || source.isDirectory()) return "";

		// Hash the contents of the add-on file
		final MessageDigest md = getSHA256Digest();

		// Reads 4096-byte chunks and feeds only the bytes actually read on each pass.
		final byte[] buf = new byte[4096];
		try (InputStream fis = Files.newInputStream(source.toPath())) {
			int sizeRead;
			while ((sizeRead = fis.read(buf)) != -1) {
				md.update(buf, 0, sizeRead);
			}
		}

		final byte[] digest = md.digest();
		// BigInteger reads the digest as signed, so the text may start with a minus sign and lacks
		// leading zeros; computeInfoHash uses the same conversion, so stored and recomputed values
		// compare alike.
		return new BigInteger(digest).toString(16);
	}

	/**
	 * Fields are fed as UTF-8 bytes in a fixed order with the salt last; readActivationInfo
	 * depends on writeActivationInfo using this same method.
	 */
	private String computeInfoHash(ActivationInfo info) {
		final MessageDigest md = getSHA256Digest();
		md.update(info.providerName.getBytes(StandardCharsets.UTF_8));
		md.update(info.providerHash.getBytes(StandardCharsets.UTF_8));
		md.update(info.activationDate.getBytes(StandardCharsets.UTF_8));
		md.update(ACTIVATION_HASH_SALT.getBytes(StandardCharsets.UTF_8));

		final byte[] digest = md.digest();
		return new BigInteger(digest).toString(16);
	}

	/**
	 * A new instance each call, since a MessageDigest keeps state between update and digest; every
	 * Java platform must provide SHA-256, so the wrapped exception is not expected.
	 */
	private static MessageDigest getSHA256Digest() {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new CJRuntimeException("Unexpected error", e);
		}
		return md;
	}

	/**
	 * Sets the fallback provider first, then tries to restore the saved one; a missing or
	 * mismatched file and an uninstalled provider are only logged, leaving just the default set at
	 * the start.
	 */
	public static void initialize(@NotNull WebOperatorProvider defaultProvider) {
		Authentication.setDefault(defaultProvider);

		final AuthenticationManager authManager = new AuthenticationManager();
		try {
			final AuthenticationManager.ActivationInfo activationInfo = authManager.readActivationInfo();
			final Extension activatedProvider = authManager.getActivatedProvider(activationInfo);
			if (activatedProvider != null) {
				Authentication.setActiveProvider(activatedProvider, activationInfo.providerHash);
			} else {
				CJProduct.logFault("Not activating authenticator " + activationInfo.providerName + " because it is not installed");
			}
		} catch (IOException e) {
			CJProduct.logFault("Error reading activated web operator provider", e);
		}
	}

	/**
	 * Built-ins and the system extension always count as enabled; an add-on counts only when its
	 * name is in the web server's enabled list.
	 */
	public boolean isEnabled(@NotNull Extension extension) {
		return extension.getType() != Extension.Type.addon
				|| webserverSettingsManager.getEnabledAddons().contains(extension.getName());
	}

	/**
	 * Ignored for non-add-ons and when the state already matches. With Tomcat running, the change
	 * goes through the server for the scanned add-on of the same name, and nothing happens if none
	 * matches; otherwise the setting is written to the config file and a write failure is logged,
	 * not thrown.
	 */
	public void setEnabled(@NotNull Extension addon, boolean enabled) {
		if (addon.getType() != Extension.Type.addon) return;
		if (isEnabled(addon) == enabled) return;

		final TomcatServer tomcat = TomcatServerSingleton.get();
		if (tomcat != null) {
			// Use the running tomcat server to set the state.
			for (AddOn addOn : tomcat.scanForAddOns()) {
				if (addOn.getName().equals(addon.getName())) {
					if (enabled) {
						tomcat.enableAddOn(addOn);
					} else {
						tomcat.disableAddOn(addOn);
					}
					break;
				}
			}
		} else {
			webserverSettingsManager.setEnableAddon(addon.getName(), enabled);
			try {
				webserverSettingsManager.writeConfig();
			} catch (AbstractSettingsManager.CJConfigurationException e) {
				CJProduct.logFault("Error saving enabled state (" + (enabled ? "enabled" : "disabled") + ") for addOn \"" + addon.getName() + "\"", e);
			}
		}
	}

	/**
	 * Extension manager for the "webapp" kind; it never maps a class loader to an extension, and
	 * an extension listing no supported applications is judged by whether its source file matches
	 * the manager's type.
	 */
	private static class AuthenticationExtensionManager extends ExtensionManager {
		private AuthenticationExtensionManager() {
			super("webapp");
		}

		@Override
		public Extension getExtension(ClassLoader classloader) {
			return null;
		}

		@Override
		protected boolean supports(Extension extension) {
			if (extension.getSupportedApplications().isEmpty()) {
				return supportsType(type, extension.getSourceFile());
			} else {
				return super.supports(extension);
			}
		}
	}
}
