package com.callazo.green.web.util;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemSettings;
import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.utility.CoreDigitalSignatureUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for uploading, storing and validating the operator's digital signature (pfx) file
 */
public class DigitalSignatureUtility {
	private static final CJTrace trace = new CJTrace(DigitalSignatureUtility.class);
	public static final String message = "message";
	public static final String FAILED_MESSAGE = "File Upload Failed due to";
	public static final String SERVLET_ERROR_MESSAGE = "Sorry this Servlet only handles file upload request";
	public static final String CONNECTION_ERROR_PFX_MESSAGE = "Connection failed when deleting the pfx file ";
	public static final String CONNECTION_ERROR_LOGIN_MESSAGE = "Connection failed when getting operator login name ";
	public static final String CONNECTION_ERROR = "Connection failed ";

	/**
	 * Get the current Logged in user name
	 *
	 * @param request the request
	 * @return operator login name
	 */
	public static String getOperatorLoginName(HttpServletRequest request) {
		// Starts empty so a failed connection yields an empty login name; deleteSignatureFile then
		// deletes nothing, and the other callers build the folder path as the pfx folder plus "/"
		// with no user part.
		String operatorLoginName = "";
		SystemConnection userSystemConnection = null;
		try {
			userSystemConnection = DirectAccess.getDirectAccess().getUserSystemConnection(request);
			operatorLoginName = userSystemConnection.getOperator().getLoginName();
		} catch (InvalidConnectionRequestException e) {
			trace.error(CONNECTION_ERROR_LOGIN_MESSAGE, e);
		}
		return operatorLoginName;
	}

	/**
	 * To upload single file using Apache Commons file upload
	 *
	 * @param request  the request
	 * @param response the response
	 */
	public void uploadSignatureFile(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String name = "";
		// Only multipart requests are parsed; any other request is logged and gets no response
		// body.
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				List<FileItem> multiparts = new ServletFileUpload(
						new DiskFileItemFactory()).parseRequest(request);
				File tempFile = null;
				for (FileItem item : multiparts) {
					if (!item.isFormField()) {
						// Keeps only the last path segment, since some browsers send the client's
						// full path as the item name.
						name = new File(item.getName()).getName();
						// Drops ".pfx" from the prefix and passes it as the suffix, so "op.pfx"
						// becomes a temp file like "op1234.pfx". A prefix under three characters
						// makes createTempFile throw.
						tempFile = File.createTempFile(name.replace(".pfx", ""), ".pfx");
						item.write(tempFile);
					}
				}
				// Writes the path of the last non-form item. With no file item tempFile stays
				// null, this throws, and the catch below only logs it.
				response.getWriter().write(tempFile.getAbsolutePath());
				response.getWriter().close();
			} catch (Exception ex) {
				trace.error(FAILED_MESSAGE + ex);
			}
		} else {
			trace.error(SERVLET_ERROR_MESSAGE);
		}
	}

	/**
	 * To delete certificate file
	 *
	 * @param request the request
	 */
	public void deleteSignatureFile(HttpServletRequest request) throws ServletException, IOException {
		try {
			// Each operator has a folder named by login name under the shared pfx folder; cleaning
			// it deletes its contents but keeps the folder itself.
			String operatorLoginName = getOperatorLoginName(request);
			if ("".equals(operatorLoginName)) {
				trace.error(CONNECTION_ERROR_PFX_MESSAGE);
				return;
			}
			File pfxfolderPath = new File(CoreDigitalSignatureUtility.getPfxFileFolder().getPath()+"/"+operatorLoginName);
			FileUtils.cleanDirectory(pfxfolderPath);
		} catch (Exception ex) {
			trace.error(CONNECTION_ERROR_PFX_MESSAGE,ex);
		}
	}

	/**
	 * To check if the file exist or not
	 *
	 * @param request the request
	 * @return if the file exist or not and if it exist get file path
	 */
	public static JSONObject doesFileExists(HttpServletRequest request) {
		JSONObject fileJsonObject = new JSONObject();
		boolean doesFileExists = false;
		String filePath = null;
		try {
			// Reports the first ".pfx" file found in the operator's folder. filePath stays null
			// when the folder is missing or holds none.
			File digitalSignatureDirectory = new File(CoreDigitalSignatureUtility.getPfxFileFolder().getPath() + "/" + getOperatorLoginName(request));
			if (digitalSignatureDirectory.exists()) {
				for (File file : digitalSignatureDirectory.listFiles()) {
					if (file.getName().endsWith(".pfx")) {
						filePath = file.getAbsolutePath();
						doesFileExists = true;
						break;
					}
				}
			}
			fileJsonObject.put("fileExistFlag", doesFileExists);
			fileJsonObject.put("filePath", filePath);
		} catch (Exception ex) {
			trace.error(CONNECTION_ERROR, ex);
		}
		return fileJsonObject;
	}

	/**
	 * To check certificate validity and unique
	 * pfx file upload to directory
	 *
	 * @param request          the request
	 * @param password         the keystore password passed from frontend
	 * @param fileId           the path of the pfx file passed from frontend
	 * @param clickedButtonId  the id of the button clicked in the frontend
	 * @return flags telling whether the certificate is expired or the keystore could not be read, and its expiry date
	 */
	public JSONArray validateCertificates(HttpServletRequest request, String password, String fileId, String clickedButtonId) throws JSONException {
		boolean validityFlag = false, keystoreFlag = false;
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		String expiryDate = "";
		try {
			Certificate certificate = null;
			KeyStore keystore = null;
			keystore = KeyStore.getInstance("pkcs12");
			// This is a reference comparison, so it matches only the interned "" literal and not
			// any empty string.
			if (fileId == "") {
				fileId = doesFileExists(request).get("filePath").toString();
			} else {
				// A supplied path is used only if it exists and resolves under the temp folder or
				// the operator's own pfx folder. Otherwise it falls back to the stored file, and
				// clearing the button id stops a new upload.
				boolean isFileExist = isFileExist(fileId) && isInUploadLocation(request, fileId);
				if(!isFileExist){
					fileId = doesFileExists(request).get("filePath").toString();
					clickedButtonId = "";
				}
			}
			try (FileInputStream fis = new FileInputStream(fileId)) {
				keystore.load(fis, password.toCharArray());
				// Every alias with a chain is checked. expiryDate ends up holding the last leaf
				// certificate seen, and the first expired one throws and ends the loop.
				Enumeration<String> aliases = keystore.aliases();;
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					Certificate[] certChain = keystore.getCertificateChain(alias);
					if (certChain == null) {
						continue;
					}
					certificate = certChain[0];
					if(certificate instanceof X509Certificate){
						X509Certificate x509Certificate = (X509Certificate)certificate;
						expiryDate =  getCertificateValidityString(x509Certificate);
						x509Certificate.checkValidity();
					}
				}
				// The file is copied into the operator folder only after the keystore loaded with
				// the password and no certificate failed its validity check.
				if (clickedButtonId.equalsIgnoreCase("upload")) {
					Path sourcePath = new File(fileId).toPath();
					byte[] signatureContent = Files.readAllBytes(sourcePath);
					File pfxFolderPath = new File(CoreDigitalSignatureUtility.getPfxFileFolder().getPath() + "/" + getOperatorLoginName(request));
					pfxFolderPath.mkdirs();
					if (pfxFolderPath.exists()) {
						// This empties the folder before the write; the content was read first
						// because the source file may itself lie in this folder.
						deleteSignatureFile(request);
					}
					Path targetPath = new File(pfxFolderPath + "/signature.pfx").toPath();
					Files.write(targetPath, signatureContent);
					fis.close();
					if (!targetPath.toFile().getCanonicalFile().equals(sourcePath.toFile().getCanonicalFile())) {
						new File(fileId).delete();
					}
				}

			}
		}
		catch (Exception ex){
			// A wrong password or an unreadable file both surface as IOException from load and set
			// keystoreFlag. Any other exception leaves both flags false.
			if(ex instanceof IOException) {
				keystoreFlag = true;
			}
			if( ex instanceof CertificateExpiredException) {
				validityFlag = true;
			}

		}
		jsonObject.put("validityFlag",validityFlag);
		jsonObject.put("keystoreFlag",keystoreFlag);
		jsonObject.put("expiryDate",expiryDate);
		jsonObject.put("clickedButton",clickedButtonId);
		jsonArray.put(jsonObject);
		return jsonArray;
	}

	private boolean isFileExist(String fileId){
		try {
			File digitalSignature =  new File(fileId);
			if (!digitalSignature.exists()) {
				return false;
			}
			return true;
		}catch (Exception ex){
			return false;
		}
	}

	private boolean isInUploadLocation(HttpServletRequest request, String fileId) {
		try {
			// Canonical paths resolve ".." and symlinks before the prefix test, so a path like
			// tmp/../x is not accepted.
			Path target = new File(fileId).getCanonicalFile().toPath();
			Path tempFolder = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath();
			Path pfxFolder = new File(CoreDigitalSignatureUtility.getPfxFileFolder().getPath() + "/" + getOperatorLoginName(request)).getCanonicalFile().toPath();
			return target.startsWith(tempFolder) || target.startsWith(pfxFolder);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * getCertificateValidityString method will return the certificate expiry date.
	 * @param cert the certificate
	 * @return certificate expiry date formatted with the system date/time format.
	 */
	public String getCertificateValidityString(X509Certificate cert) {
		Date certNotAfter = cert.getNotAfter();
		SystemSettings systemSettings = SystemSettingsFactory.newSystemSettings();
		String systemFormatedDate = systemSettings.getSystemDateTimeFormat().format(certNotAfter);
		return systemFormatedDate;
	}
}
