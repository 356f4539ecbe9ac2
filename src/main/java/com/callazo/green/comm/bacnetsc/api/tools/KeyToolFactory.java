package com.callazo.green.comm.bacnetsc.api.tools;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Chooses the key and signature algorithms from the keystore information, unlike the deprecated
 * constructor, which always uses RSA.
 */
public class KeyToolFactory {
	/**
	 * Use this to build the KeyTool to operate on.
	 *
	 * @throws NoSuchAlgorithmException the algorithm is not supported by this
	 * version of the software.
	 * @throws KeyStoreException  could not create keystore
	 */
	public static KeyTool createKeyTool(KeystoreInfo info) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		final KeyTool.AlgorithmsSupported selected = KeyTool.AlgorithmsSupported.getAlgorithmFromKey(info.getAlgorithmKey());
		final CertificateGenerator generator = new CertificateGenerator(
			selected.getKeyAlgorithm(),
			selected.getSignatureAlgorithm(),
			selected.getLength(),
			info.getDname(),
			Long.parseLong(info.getValidDays()),
			CertificateFactory.getInstance("X.509"));
		return new KeyTool(Paths.get(info.getFileWithPath()),
			info.getKsPassword().toCharArray(),
			info.getType(),
			info.getAlias(),
			generator
		);
	}
}
