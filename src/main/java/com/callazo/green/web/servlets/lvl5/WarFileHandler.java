/*
 * Handles an uploaded file for operators with privilege 200 and answers with an HTML page whose
 * script shows alerts and calls functions in the parent frame. The file's extension picks the
 * path. .license files are decoded and installed as add-on or built-in licenses. .properties files
 * are signature-checked and copied over the license properties file. .addon files are deployed,
 * possibly after a EULA is shown first. Each path appends its statements to one shared
 * StringBuilder and writes audit log entries, and the temporary directory is deleted and the file
 * selection cleared on every outcome.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.extensionsupport.impl.InfoDataLoader;
import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;
import com.callazo.green.web.servlets.lvl5.util.EulaAssociate;
import com.callazo.green.web.tools.webapp.WebserverProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class WarFileHandler implements UploadHandler {
	private static final CJTrace trace = new CJTrace(WarFileHandler.class);
	/**
	 * Attribute on the add-on descriptor's eula element that selects the product-wide add-on EULA
	 * instead of one shipped with the add-on.
	 */
	private static final String USE_SYSTEM_ADDON_EULA = "use-system-addon-eula";
	/**
	 * File looked up in the bin directory when the product-wide add-on EULA is used.
	 */
	private static final String SYSTEM_ADDON_EULA_FILE = "license_agreement.htm";

	public boolean isPermitted(final WebBrowserSession wbs, final CJFileType fileType) {
		return wbs.getOperator().hasFunctionalPrivilege(200);
	}

	/**
	 * Expects "file1" to hold the server-side path of the uploaded file; a missing value becomes
	 * the generic error alert. Extension matching ignores case, so "X.LICENSE" takes the license
	 * path. Any exception escaping a handler is traced and shown as a generic error with the
	 * deploy button re-enabled, and tempDir is deleted in finally whatever the outcome.
	 */
	public UploadResponse performUpload(final Map<String, String> params, final WebBrowserSession wbs, final File tempDir) {

		// The script block opens here and closes just before returning, so every branch only
		// appends statements in between.
		final StringBuilder responseContent = new StringBuilder("<HTML><BODY><SCRIPT>");

		try {
			final String filePath = params.get("file1");
			if (filePath == null) {
				throw new CJInvalidFileException("File does not exist.");
			}

			final File temporaryUploadedFile = new File(filePath);
			final PropertyResource langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "main");

			final WebserverProxy webserverProxy = new WebserverProxy();

			final String extension = FilenameUtils.getExtension(temporaryUploadedFile.getName());
			if ("license".equalsIgnoreCase(extension))
				handleLicenseExtension(wbs, responseContent, temporaryUploadedFile, langResource, webserverProxy);
			else if ("properties".equalsIgnoreCase(extension))
				handlePropertiesExtension(wbs, responseContent, temporaryUploadedFile, langResource);
			else if ("addon".equalsIgnoreCase(extension))
				handleAddonExtension(params, wbs, responseContent, temporaryUploadedFile, webserverProxy);
			else {
				final PropertyResource staticTextResource = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");

				// An unknown extension only alerts and re-enables the deploy button; nothing is
				// installed or audited.
				responseContent.append("alert('" + staticTextResource.lookup("Invalid_License_Admin_File_Type") + "');");
				responseContent.append("parent.deployButton.setDisabled(false);");
			}
		} catch (Exception e) {
			if (trace.on) {
				trace.error(e.getMessage(), e);
			}
			responseContent.append("alert(" + "'Error deploying file');");
			responseContent.append("parent.deployButton.setDisabled(false);");
		} finally {
			CJFileUtils.deleteDirectory(tempDir);
			responseContent.append("parent.clearFileSelection();");
		}

		final UploadResponse response = new UploadResponse();

		responseContent.append("</SCRIPT></BODY></HTML>");

		response.setContent(responseContent.toString());

		return response;
	}

	/**
	 * Deploys at once when the eulastate parameter is "accepted", ignoring case. Otherwise it
	 * reads the add-on descriptor. If no EULA text results, the add-on is deployed as usual. If
	 * text is found, nothing is deployed and the text is appended to the script, so deployment
	 * waits for a request that carries eulastate "accepted".
	 */
	private void handleAddonExtension(final Map<String, String> params, final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final WebserverProxy webserverProxy)
			throws DataConversionException {
		String eulaText = "";
		try {
			final String eulaState = params.get("eulastate");
			if ("accepted".equalsIgnoreCase(eulaState)) {
				// Handle post-EULA deployment
				deployAndAudit(wbs, responseContent, temporaryUploadedFile, webserverProxy);
			} else {
				// If there is no EULA acceptance then display eula
				final InfoDataLoader dataLoader = new InfoDataLoader.ExtensionLoader(temporaryUploadedFile);
				final Element eulaRoot = dataLoader.getLastestData().getDocument().getRootElement().getChild("eula");
				boolean useSystemAddonEula = false;
				if (eulaRoot != null) {
					final Attribute systemEula = eulaRoot.getAttribute(USE_SYSTEM_ADDON_EULA);
					if (systemEula != null)
						useSystemAddonEula = systemEula.getBooleanValue();
					if (!useSystemAddonEula) {
						final Element eulaElement = eulaRoot.getChild("path");
						if (eulaElement != null) {
							final String filename = eulaElement.getText();
							eulaText = new EulaAssociate(temporaryUploadedFile, filename).getAddonEulaText();
						}
					} else {
						eulaText = new EulaAssociate(CJProductDirectories.getBinDir(),
								SYSTEM_ADDON_EULA_FILE).getSystemAddonEulaText();
					}
				}
				// if the eula text is empty then deploy as usual
				if (eulaText.length() == 0)
					deployAndAudit(wbs, responseContent, temporaryUploadedFile, webserverProxy);
			}
		} catch (IOException e) {
			final PropertyResource staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
			final String msg = lookup(staticText, "DeployRestartNeededMessage", FilenameUtils.removeExtension(temporaryUploadedFile.getName()),
					CJProduct.getDistProductName());
			responseContent.append("alert('" + CJIO.js(msg) + "');");
		}

		responseContent.append("parent.listAllCommand();");
		responseContent.append("parent.deployButton.setDisabled(false);");
		// The EULA text goes last, inside the script block as it is; it is always empty when
		// deployment ran.
		responseContent.append(eulaText);
	}

	/**
	 * Installs only when license upload is a supported feature and the file passes the signature
	 * check against "license.signature". The properties are then loaded and verified, and only
	 * after that is the file copied to licenses/license.properties under the program data
	 * directory. Each outcome handled here appends one alert. Whenever the method returns normally
	 * without copying, a failure entry is audited; IOExceptions from opening or loading the file
	 * propagate to performUpload instead.
	 */
	private static void handlePropertiesExtension(final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final PropertyResource langResource) throws IOException {

		boolean licenseChanged = false;
		final String tempFileName = temporaryUploadedFile.getName();
		if (!Feature.LicenseUpload.isSupported()) {
			responseContent.append("alert('" + langResource.lookup("license_type_install_not_supported") + "');");
		} else if (CJProduct.verifySecuredPropertiesFile(temporaryUploadedFile, "license.signature")) {
			final InputStream inputStream = new FileInputStream(temporaryUploadedFile);
			final CJProperties newLicenseProperties = new CJProperties();
			newLicenseProperties.load(inputStream);
			inputStream.close();
			try {
				CJProduct.verifyLicense(newLicenseProperties);
				final File licenseFile = new File(CJProductDirectories.getProgramDataDir(), "licenses/license.properties");
				try {
					CJFileUtils.fileCopy(temporaryUploadedFile, licenseFile, true, false);
					licenseChanged = true;
					// The "\\n" in the Java source puts a backslash-n into the script, which
					// becomes a line break inside the alert text.
					responseContent.append("alert('" + langResource.lookup("License_accepted") + "\\n" + langResource.lookup("restart_system") + "');");
					AuditLog.logComment(wbs.getOperator(), null, "Changed license to " + tempFileName);
				} catch (IOException e) {
				responseContent.append("alert('" + langResource.lookup("error_overwriting_licence") + "');");
				}
			} catch (CJException e) {
				responseContent.append("alert('" + langResource.lookup("invalid_license_type") + " \"" + tempFileName + "\"\\n" + langResource.lookup("license_not_changed_short") + "');");
			}
		} else {
			responseContent.append("alert('" + langResource.lookup("invalid_license_type") + " \"" + tempFileName + "\"\\n" + langResource.lookup("license_not_changed_short") + "');");
		}
		if (!licenseChanged)
			AuditLog.logComment(wbs.getOperator(), null, "Failed to change license to " + tempFileName);
	}

	/**
	 * Decoding failures, including an unreadable file or a license.type other than addon or
	 * builtin, are audited and shown as an invalid-file alert. They leave licenseProps null, so
	 * neither install branch runs.
	 */
	private void handleLicenseExtension(final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final PropertyResource langResource, final WebserverProxy webserverProxy) {

		Properties licenseProps = null;

		try {
			licenseProps = loadLicenseProperties(temporaryUploadedFile, langResource);
		} catch (GeneralSecurityException e) {
			AuditLog.logComment(wbs.getOperator(), null, "Failed to install .license file " + temporaryUploadedFile.getName());

			responseContent.append("alert('" + langResource.lookup("Invalid_license_file") + "');");
		}

		if (licenseProps != null) {
			final String licenseType = licenseProps.getProperty("license.type");
			if ("addon".equalsIgnoreCase(licenseType)) {
				handleAddonLicense(wbs, responseContent, temporaryUploadedFile, langResource, webserverProxy, licenseProps);

			} else if ("builtin".equalsIgnoreCase(licenseType)) {
				handleBuiltinLicense(wbs, responseContent, temporaryUploadedFile, langResource, webserverProxy, licenseProps);
			} else {
				responseContent.append("alert('" + langResource.lookup("Invalid_license_file") + "');");
			}
		}
	}

	/**
	 * Installs through the webserver proxy and audits success. A GeneralSecurityException shows
	 * its own message as the alert, while an IOException is logged as a fault and shown as a
	 * generic install error. Unlike the add-on path, it neither refreshes the list nor re-enables
	 * the deploy button.
	 */
	private static void handleBuiltinLicense(final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final PropertyResource langResource, final WebserverProxy webserverProxy, final Properties licenseProps) {

		boolean builtinLicenseInstalled = false;
		final String tempFileName = temporaryUploadedFile.getName();
		try {

			webserverProxy.installBuiltinLicense(temporaryUploadedFile, langResource, licenseProps);

			builtinLicenseInstalled = true;
			responseContent.append("alert('" + langResource.lookup("License_accepted") + "');");
			AuditLog.logComment(wbs.getOperator(), null, "Installed builtin license " + tempFileName);

		} catch (GeneralSecurityException e) {
			responseContent.append("alert('" + e.getMessage() + "');");
		} catch (IOException e) {
			CJProduct.logFault("Error installing license file", e);
			responseContent.append("alert('" + langResource.lookup("error_installing_license_file") + "');");
		}

		if (!builtinLicenseInstalled)
			AuditLog.logComment(wbs.getOperator(), null, "Failed to install builtin license " + tempFileName);
	}

	/**
	 * The list is refreshed only after a successful install, but the deploy button is re-enabled
	 * on every outcome. A failure audit entry follows either caught exception.
	 */
	private static void handleAddonLicense(final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final PropertyResource langResource, final WebserverProxy webserverProxy, final Properties licenseProps) {

		boolean addonLicenseInstalled = false;
		final String tempFileName = temporaryUploadedFile.getName();

		try {

			webserverProxy.installAddonLicense(temporaryUploadedFile, langResource, licenseProps);

			addonLicenseInstalled = true;
			responseContent.append("alert('" + langResource.lookup("License_accepted") + "');");
			responseContent.append("parent.listAllCommand();");
			AuditLog.logComment(wbs.getOperator(), null, "Installed addon license " + tempFileName);

		} catch (GeneralSecurityException e) {
			responseContent.append("alert('" + langResource.lookup("Invalid_license_file") + "');");
		} catch (IOException e) {

			CJProduct.logFault("Error installing license file", e);
			responseContent.append("alert('" + langResource.lookup("error_installing_license_file") + "');");
		}

		responseContent.append("parent.deployButton.setDisabled(false);");

		if (!addonLicenseInstalled)
			AuditLog.logComment(wbs.getOperator(), null, "Failed to install addon license " + tempFileName);
	}

	/**
	 * Decodes the file with the license processor for the add-on license authority and loads the
	 * result as properties. Any IOException is wrapped. A license.type other than addon or
	 * builtin, case ignored and missing included, also raises GeneralSecurityException with the
	 * localized license_type_missing text, so callers only receive properties of those two types.
	 */
	private Properties loadLicenseProperties(final File tempLicense, final PropertyResource langResource) throws GeneralSecurityException {
		final Properties licenseProps = new Properties();
		try {
			licenseProps.load(LicenseProcessor.getInstance().decode(tempLicense,
					1,
					1,
					Authority.ADDON_LICENSE));
			final String propLicenseType = licenseProps.getProperty("license.type");
			if (!"addon".equalsIgnoreCase(propLicenseType) && !"builtin".equalsIgnoreCase(propLicenseType)) {
				throw new GeneralSecurityException(langResource.lookup("license_type_missing"));
			}
		} catch (IOException e) {
			throw new GeneralSecurityException(e);
		}
		return licenseProps;
	}

	/**
	 * Derives the add-on name by cutting the last six characters, ".addon", so "reports.addon"
	 * gives "reports"; callers reach this only for files whose extension matched addon. The audit
	 * entry is written only after deployWar returns, so a failed deploy leaves no install entry.
	 */
	private void deployAndAudit(final WebBrowserSession wbs, final StringBuilder responseContent, final File temporaryUploadedFile, final WebserverProxy webserverProxy)
			throws IOException {
		final String fileName = temporaryUploadedFile.getName();
		final String addonName = fileName.substring(0, fileName.length() - 6); // Remove .addon extension
		webserverProxy.deployWar(temporaryUploadedFile);
		AuditLog.logComment(wbs.getOperator(), null, "Installed add-on '" + addonName + "'");
	}

	/**
	 * Looks up a string in the given NLS resource.
	 * 
	 * @return the string for specified key, after formatting by parameters if any.
	 */
	private String lookup(final PropertyResource pr, final String key, final String... params) {
		return pr.lookup(key, params);
	}
}
