/*
 * Creates key pairs with self-signed X.509 certificates, and PKCS#10 certificate signing requests,
 * through the JDK's internal keytool and x509 classes. The algorithms, key size, subject name and
 * validity are all fixed at construction. generateWithPrivateKey makes the key pair and its
 * certificate. generateCSR signs a request for a given key pair under the same subject name,
 * trying the newer encodeAndSign overload first and falling back to a reflective call of the older
 * one. generateCertificate only parses a certificate stream through the supplied factory.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs10.PKCS10;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class CertificateGenerator
{

	private final String keyAlgorithm;
	private final String signatureAlgorithm;
	private final int keySize;
	private final X500Name dname;
	private final long validityDays;
	private final CertificateFactory certificateFactory;


	public CertificateGenerator(String keyAlgorithm,
	                            String signatureAlgorithm,
	                            int keySize,
	                            String dname,
	                            long validityDays,
	                            CertificateFactory certificateFactory) throws IOException
	{
		this.keyAlgorithm = keyAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.keySize = keySize;
		// The subject name is parsed once here, so a malformed dname fails the constructor with
		// IOException rather than a later generate call.
		this.dname = new X500Name(dname);
		this.validityDays = validityDays;
		this.certificateFactory = certificateFactory;
	}

	public CertificateAndPrivateKey generateWithPrivateKey()
		throws NoSuchAlgorithmException, InvalidKeyException, IOException, CertificateException, SignatureException, NoSuchProviderException
	{

		final CertAndKeyGen keypair = new CertAndKeyGen(keyAlgorithm, signatureAlgorithm);
		keypair.generate(keySize);
		// Days are converted to seconds and counted from now: 365 days give 365 * 86400 =
		// 31,536,000 seconds.
		X509Certificate certificate = keypair.getSelfCertificate(dname, new Date(),  validityDays * 24L * 60L * 60L, null);
		return new CertificateAndPrivateKey(certificate,keypair.getPrivateKey());
	}

	public Certificate generateCertificate(InputStream inputStream) throws CertificateException
	{
		return certificateFactory.generateCertificate(inputStream);
	}

    /**
     * Generates a Certificate Signing Request.
     * The implementation for this changes based on the Java version.
     * @param publicKey The public key to put in the request.
     * @param privateKey The private key used to sign the request.
     * @return the CSR in bytes.
     * @throws IOException generation could not encode and output the key.
     * @throws NoSuchAlgorithmException Thrown in low level crypto mechanism
     * @throws InvalidKeyException  Thrown if the key is not supported.
     */

    public byte[] generateCSR(PublicKey publicKey, PrivateKey privateKey) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        try (final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
             final PrintStream printStream = new PrintStream(outStream))
        {
            SCUtil.debug("GenerateCSR using " + signatureAlgorithm );
            // The request holds only the public key until encodeAndSign adds the subject name and
            // signature, so printing must follow that call.
            final PKCS10 pkcs10 = new PKCS10(publicKey);
            encodeAndSignWithJava11Fallback(pkcs10, privateKey);

            // print writes the signed request as text into printStream, which feeds outStream, so
            // the returned bytes are that text.
            pkcs10.print(printStream);
            return outStream.toByteArray();
        }
    }

    private void encodeAndSignWithJava11Fallback(PKCS10 pkcs10, PrivateKey privateKey) throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException, InvocationTargetException, NoSuchMethodException, IllegalAccessException
    {
        try
        {
            // Newer runtimes take the private key and algorithm name directly; on runtimes without
            // this overload the call fails to link with NoSuchMethodError, which is caught below.
            pkcs10.encodeAndSign(dname, privateKey, signatureAlgorithm);
        }
        catch (NoSuchMethodError e)
        {
            SCUtil.debug("Falling back to Java 11 version of PKCS10.encodeAndSign");
            invokeJava11EncodeAndSign(pkcs10, privateKey);
        }
    }

    // Older runtimes only offer encodeAndSign(X500Name, Signature), so it is looked up reflectively.
    private void invokeJava11EncodeAndSign(PKCS10 pkcs10, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
    {
        // The Signature is initialised for signing with the configured algorithm before it is
        // passed on, since the older overload takes a ready Signature instead of a key.
        final Signature signature = Signature.getInstance(signatureAlgorithm);
        signature.initSign(privateKey);
        final Method encodeAndSignJava11 = pkcs10.getClass().getMethod("encodeAndSign", X500Name.class, Signature.class);
        // Errors thrown by the reflected method arrive wrapped in InvocationTargetException and
        // reach the caller that way.
        encodeAndSignJava11.invoke(pkcs10, dname, signature);
    }

    /**
     * Pairs a generated certificate with its private key so that both come back from one call.
     */
    public static class CertificateAndPrivateKey 
	{
		public final Certificate certificate;
		public final PrivateKey privateKey;

		public CertificateAndPrivateKey(Certificate certificate, PrivateKey privateKey) 
		{
			this.certificate = certificate;
			this.privateKey = privateKey;
		}
	}
}
