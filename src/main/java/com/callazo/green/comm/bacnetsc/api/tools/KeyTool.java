/*
 * Manages one keystore that is held in memory and backed by a file. A default alias owns the
 * self-signed key pair, the CSR and the exported certificate, and other aliases can receive
 * imported certificates. Key pairs and CSRs come from the injected CertificateGenerator, while the
 * KeyStore, path and password are shared by all methods. The modified flag is raised by generation
 * and imports and cleared by load and save. Changes live only in memory until save writes them to
 * the file.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class KeyTool
{
	private final Path filePath;
	private final char[] ksPassword;
	private final KeyStore keyStore;
	private final String alias;
	private final CertificateGenerator certificateGenerator;

	/**
	 * Each constant bundles a key algorithm, a matching signature algorithm and a key size in
	 * bits, and these are handed to CertificateGenerator by KeyToolFactory and the deprecated
	 * constructor.
	 */
	enum AlgorithmsSupported
	{
		RSA("RSA","SHA256WithRSA",2048),
		EC("EC","SHA256withECDSA",256);

		private final String keyAlgorithm;
		private final String signatureAlgorithm;
		private final int length;

		AlgorithmsSupported(String keyAlgorithm, String signatureAlgorithm,int length) 
		{
			this.keyAlgorithm = keyAlgorithm;
			this.signatureAlgorithm = signatureAlgorithm;
			this.length = length;
		}

		public String getKeyAlgorithm() 
		{
			return keyAlgorithm;
		}

		public String getSignatureAlgorithm() 
		{
			return signatureAlgorithm;
		}

		public int getLength() 
		{
			return length;
		}


		/**
		 * Maps the configured algorithm key to a constant; "RSA" must match exactly, and any key
		 * that neither test accepts raises NoSuchAlgorithmException.
		 */
		public static AlgorithmsSupported getAlgorithmFromKey(String key) throws NoSuchAlgorithmException
		{
			if ("RSA".equals(key)) return RSA;
			if ("EC".endsWith(key)) return EC;
			throw new NoSuchAlgorithmException("Algorithm not supported in this version of BACnetSC.");
		}
	}

	/**
	 * True while the in-memory store holds changes not yet written to filePath; AtomicBoolean
	 * makes the latest value visible across threads.
	 */
	private final AtomicBoolean modified = new AtomicBoolean();

	/**
	 * @deprecated code should use KeyToolFactory class going forward
	 * to construct the key tool.
	 */
	@Deprecated
	public KeyTool(KeystoreInfo info) throws KeyStoreException, CertificateException, IOException
	{
		// Always uses the RSA settings, whatever algorithm info names; validDays must parse as a
		// long or NumberFormatException is thrown.
		this(Paths.get(info.getFileWithPath()),
			info.getKsPassword().toCharArray(),
			info.getType(),
			info.getAlias(),
			new CertificateGenerator(
				AlgorithmsSupported.RSA.getKeyAlgorithm(),
				AlgorithmsSupported.RSA.getSignatureAlgorithm(),
				AlgorithmsSupported.RSA.getLength(),
				info.getDname(),
				Long.parseLong(info.getValidDays()),
				CertificateFactory.getInstance("X.509")
			));
	}

	KeyTool(Path filePath,
	        char[] ksPassword,
	        String type,
	        String alias,
	        CertificateGenerator certificateGenerator) throws KeyStoreException
	{
		this.filePath = filePath;
		this.ksPassword = ksPassword;
		this.keyStore = KeyStore.getInstance(type);
		this.alias = alias;
		this.certificateGenerator = certificateGenerator;
		try
		{
			// Loading from null gives an empty store, so every method can run before load; a
			// failure here is only logged.
			keyStore.load(null, ksPassword);
		}
		catch (IOException | NoSuchAlgorithmException | CertificateException ignore)
		{
			SCUtil.error("Could not load keystore.");
		}
	}

	/**
	 * Loads the keystore file into memory, or generates and saves it if it doesn't exist.
	 */

	public void loadAndGenerateKeyStoreIfNecessary() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, SignatureException, NoSuchProviderException, InvalidKeyException
	{
		// An absent file gets a freshly generated key pair that is saved at once, so the file
		// exists afterwards; an existing file is read instead and nothing is generated.
		if (!Files.exists(filePath))
		{
			// getParent is null for a bare file name, and then no directory needs creating.
			if (filePath.getParent() != null) Files.createDirectories(filePath.getParent());
			generateKeyStoreAndPair();
			save();
		}
		else
		{
			load();
		}
	}

	/**
	 * Generates a self-signed key/certificate pair and stores it in the key store.
	 * @throws CertificateException - could not generate certificate
	 * @throws NoSuchAlgorithmException - the algorithm to generate the key is not available.
	 * @throws KeyStoreException - could not store the key.
	 * @throws IOException - could not properly encode the key.
	 */
	private void generateKeyStoreAndPair() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, SignatureException, NoSuchProviderException, InvalidKeyException
	{
		CertificateGenerator.CertificateAndPrivateKey certificateAndPrivateKey = certificateGenerator.generateWithPrivateKey();
		// The private key is stored under alias with the store password as its key password, and
		// the self-signed certificate becomes a one-element chain.
		keyStore.setKeyEntry(alias, certificateAndPrivateKey.privateKey, ksPassword, new Certificate[]{certificateAndPrivateKey.certificate});
		modified.set(true);
	}

	public void load()
	{
		try (InputStream is = new BufferedInputStream(Files.newInputStream(filePath)))
		{
			keyStore.load(is, ksPassword);
			modified.set(false);
		}
		catch (IOException e)
		{
			// Any read failure, including a wrong password, which KeyStore.load reports as
			// IOException, leaves the store emptied instead of being thrown to the caller.
			SCUtil.error(filePath.toString() + " file not found. Creating.");
			reinitializeKeyStore();
		}
		catch (CertificateException | NoSuchAlgorithmException e)
		{
			SCUtil.error("Error reading " + filePath.toString() + ", treating file as empty", e, Optional.empty());
			reinitializeKeyStore();
		}
	}

	public void save() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		// Files.newOutputStream creates or truncates the file, so the whole store replaces its old
		// contents.
		try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(filePath)))
		{
			keyStore.store(os, ksPassword);
			modified.set(false);
		}
	}

	public boolean isModified()
	{
		return modified.get();
	}

	public List<String> list() throws KeyStoreException
	{
		// Each alias maps to its certificate's toString text; aliases whose lookup throws are
		// dropped by getCertificateQuietly.
		return Collections.list(keyStore.aliases())
			.stream()
			.flatMap(this::getCertificateQuietly)
			.map(Certificate::toString)
			.collect(Collectors.toList());
	}

	public String generateCSR()
		throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException
	{
		// Needs an entry under the default alias; if no certificate is stored there,
		// getCertificate returns null and this line throws NullPointerException.
		PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
		PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias,ksPassword);
		return new String(certificateGenerator.generateCSR(publicKey,privateKey));
	}

	public void generateCSRToFile(Path csrFile) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, SignatureException, InvalidKeyException, IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException
	{
		// The CSR text from generateCSR is written as UTF-8 and replaces any existing file.
		String csr = generateCSR();
		try(OutputStream outputStream = Files.newOutputStream(csrFile))
		{
			outputStream.write(csr.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void importCert(String alias, Certificate certificate) throws KeyStoreException
	{
		// Stores a trusted certificate entry without a key; the KeyStore rejects this if the alias
		// already holds a key entry.
		keyStore.setCertificateEntry(alias, certificate);
		modified.set(true);
	}

	public void importSignCert(String alias, Certificate[] certificateChain)
		throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException
	{
		Certificate oldCert = keyStore.getCertificate(alias);
		Key privateKey = keyStore.getKey(alias,ksPassword);
		// Both the key and the certificate must already exist under alias, as they do after
		// generation; an alias holding only a trusted certificate has no key and fails here.
		if (privateKey == null || oldCert == null) throw new KeyStoreException("No existing certificate for '" + alias + "'");
		Certificate newCert = certificateChain[0];
		PublicKey oldKey = oldCert.getPublicKey();
		PublicKey newKey = newCert.getPublicKey();
		// The first chain element must carry the same public key as the stored certificate, so
		// only a certificate issued for this key pair, such as one made from this store's CSR, is
		// accepted.
		if (!oldKey.equals(newKey)) throw new KeyStoreException("Import signed certificate failed - keys do not match");
		// The private key is kept, and only its chain is replaced by the signed chain.
		keyStore.setKeyEntry(alias, privateKey, ksPassword, certificateChain);
		modified.set(true);
	}

	public void addKeypair(String alias, PrivateKey key, Certificate[] certChain)
		throws KeyStoreException
	{
		keyStore.setKeyEntry(alias, key, ksPassword, certChain);
	}

	public boolean containsAlias(String alias)
	{
		try
		{
			return keyStore.containsAlias(alias);
		}
		catch (KeyStoreException ignored)
		{
			return false;
		}
	}

	public void deleteCert(String alias) throws KeyStoreException
	{
		// An absent alias is ignored instead of raising an error.
		if (containsAlias(alias)) keyStore.deleteEntry(alias);
	}

	@Nullable
	public Certificate getCertificate(String alias) throws KeyStoreException
	{
		return keyStore.getCertificate(alias);
	}

	public void importCert(String alias, InputStream inputStream) throws CertificateException, KeyStoreException
	{
		// The stream is parsed through the generator's CertificateFactory and left open for the
		// caller to close.
		importCert(alias, certificateGenerator.generateCertificate(inputStream));
	}

	public void importCert(String alias, Path certificatePath) throws IOException, CertificateException, KeyStoreException
	{
		try(InputStream inputStream = Files.newInputStream(certificatePath))
		{
			importCert(alias, inputStream);
		}

	}

	public void exportCert(Path certFile) throws KeyStoreException, CertificateEncodingException, IOException
	{
		// Exports the certificate under the default alias, not one given by the caller; the cast
		// requires it to be X.509.
		Certificate certificate = keyStore.getCertificate(alias);
		if (certificate == null) throw new KeyStoreException("No certificate with alias '" + alias + "'");
		CertficateHelper certficateHelper = new CertficateHelper();
		final String pem = certficateHelper.generatePem((X509Certificate)certificate);
		try (OutputStream outputStream = Files.newOutputStream(certFile))
		{
			outputStream.write(pem.getBytes(StandardCharsets.UTF_8));
		}
	}


	private void reinitializeKeyStore()
	{
		try
		{
			//noinspection ConstantConditions
			keyStore.load(null, ksPassword);
			// Collections.list copies the aliases into a list first, so entries can be deleted
			// while iterating.
			for (String alias : Collections.list(keyStore.aliases()))
			{
				keyStore.deleteEntry(alias);
			}
		}
		catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e)
		{
			SCUtil.error("Error treating file as empty", e, Optional.empty());
		}
	}

	private Stream<Certificate> getCertificateQuietly(String alias)
	{
		try
		{
			return Stream.of(keyStore.getCertificate(alias));
		}
		catch (KeyStoreException e)
		{
			return Stream.empty();
		}
	}
}
