package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class for root ca user uploaded file(s).
 */
public class RootCaImportHelper {
	private RootCaImportHelper(){
	}

	private static final String WEB_CTRL_JAVA_TRUSTSTORE_PATH = System.getProperty("java.home") + File.separatorChar + "lib" + File.separatorChar + "security" + File.separatorChar + "cacerts";
	private static final String WEB_CTRL_JAVA_DEFAULT_KEYSTORE_PASSWORD = "changeit";
	/**
	 * A fixed alias, so each import replaces the earlier imported entry instead of adding another.
	 */
	private static final String WEB_CTRL_IMPORTED_ROOT_CA_ALIAS = "z_controlj_green_imported_root_cert_30eed8e2_d5d8_4cd3_cab8db_93b8e49abfc7";
	public static final String DEFAULT_UPLOADED_ROOT_CERT_NAME_WITHOUT_EXTENSION = "controljrootca";
	public static final String DEFAULT_UPLOADED_ROOT_CERT_DIR = CJProductDirectories.getProgramDataDir().getPath() + File.separatorChar + "keystore_rootcert";

	/**
	 * Gets the imported root certificate's subject name and the expiration date info.
	 *
	 * @return the imported root certificate information, or null if there is no uploaded certificate
	 */
	public static ImportedRootCertificateInfo getUploadedCertificateInformation() {
		ImportedRootCertificateInfo info = null;
		final DateFormat systemDateFormat = SystemDateTimeHelper.getSystemDateFormat();
		String rootCAFile = getRootCertificateToLoadToJVMTruststore();
		// Returns null when no certificate file is found, and a blank name and date when the file
		// cannot be parsed.
		if (!rootCAFile.isEmpty() && isAcceptedRootCertificateExtension(rootCAFile)) {
			try (FileInputStream finStream = new FileInputStream(rootCAFile)) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate caCertificate = (X509Certificate) cf.generateCertificate(finStream);
				String certFilePrincipalName = caCertificate.getSubjectX500Principal().getName();
				String expirationDate = systemDateFormat.format(caCertificate.getNotAfter());
				info = new ImportedRootCertificateInfo(certFilePrincipalName, expirationDate);
			} catch (Exception e) {
				CJProduct.logFault("Failed to get user uploaded root certificate's information.", e);
				info= new ImportedRootCertificateInfo("", "");
			}
		}
		return info;
	}

	/**
	 * Gets all files from root certificate folder.
	 *
	 * @return array of root certificate files
	 */
	public static File[] getAllFilesFromRootCertDir(){
		final File folder = new File(DEFAULT_UPLOADED_ROOT_CERT_DIR);
		return folder.listFiles();
	}

	/**
	 * Determines if the extension of the root certificate is of type cer,crt, or pem.
	 *
	 * @param name the name
	 * @return the boolean
	 */
	public static boolean isAcceptedRootCertificateExtension(@NotNull String name){
		// Case-sensitive; importRootCertToJvmKeystore lowercases the name first, but
		// getUploadedCertificateInformation does not.
		return name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".pem");
	}

	/**
	 * Imports the root certificate to JVM keystore.
	 */
	public static void importRootCertToJvmKeystore() {

		String certFile = getRootCertificateToLoadToJVMTruststore();

		if (certFile.isEmpty() || !isAcceptedRootCertificateExtension(certFile.toLowerCase())){
			return;
		}

		String jreTrustStorePath = WEB_CTRL_JAVA_TRUSTSTORE_PATH;


		try (FileInputStream is = new FileInputStream(jreTrustStorePath);
			 final FileInputStream certStream = new FileInputStream(certFile))
		{
			char[] keyStorepass = WEB_CTRL_JAVA_DEFAULT_KEYSTORE_PASSWORD.toCharArray();

			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

			keystore.load(is, keyStorepass);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate certs = cf.generateCertificate(certStream);

			// add new loaded certificate
			File keystoreFile = new File(jreTrustStorePath);

			// Loading again from a fresh stream replaces what the first load read; the store that
			// follows writes back the whole keystore plus the new entry.
			FileInputStream in = new FileInputStream(keystoreFile);
			keystore.load(in, keyStorepass);
			in.close();

			keystore.setCertificateEntry(WEB_CTRL_IMPORTED_ROOT_CA_ALIAS, certs);

			// store keystore
			FileOutputStream out = new FileOutputStream(keystoreFile);
			keystore.store(out, keyStorepass);
			out.close();

		} catch (Exception e) {
			CJProduct.logFault("Importing root certificate to webctrl jvm keystore failed", e);
		}
	}

	/**
	 * Gets root certificate to load to JVM truststore.
	 *
	 * @return the root certificate to load to JVM truststore
	 */
	public static String getRootCertificateToLoadToJVMTruststore() {
		String certToLoad = "";
		File f = new File(RootCaImportHelper.DEFAULT_UPLOADED_ROOT_CERT_DIR);
		String[] allFiles = f.list(new MyCertificateFileFilter());
		if (allFiles != null && allFiles.length > 0) {
			certToLoad = RootCaImportHelper.DEFAULT_UPLOADED_ROOT_CERT_DIR + File.separatorChar + allFiles[0];
		}
		return certToLoad;
	}
}
