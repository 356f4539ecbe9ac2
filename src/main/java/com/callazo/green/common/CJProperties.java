package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Properties with typed getters, a reachable defaults chain, the file they were loaded from, and
 * signed loading.
 * <p>
 * A signed stream carries its signature as the property named by the signature name (for example
 * "license.signature"), Base64 encoded. The signature covers every other entry of the stream, in
 * the canonical form returned by {@link #canonicalContent}. It is checked against the X.509
 * certificate handed in as the preset (PEM or Base64 DER; see {@link CJHelp}). Only a verified
 * stream is taken in; it then also gets the property "&lt;signature name&gt;.hash", the SHA-256 of
 * the signed content, which is how callers tell a verified layer is present.
 */
public class CJProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private File sourceFile;

    public CJProperties() {
        super();
    }

    public CJProperties(Properties defaults) {
        super(defaults);
    }

    public Properties getDefaults() { return defaults; }

    public void setDefaults(Properties defaults) { this.defaults = defaults; }

    public File getSourceFile() { return sourceFile; }

    public void setSourceFile(File sourceFile) { this.sourceFile = sourceFile; }

    /**
     * Loads an unsigned properties file and remembers it as the source file.
     */
    public void load(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            load(in);
        }
        // Set only after a complete load, so a file that fails to read never becomes the source
        // file.
        sourceFile = file;
    }

    /**
     * Loads properties whose signature, held in the property signatureName, must verify against
     * the certificate given as preset. Nothing is taken in unless it verifies.
     *
     * @throws IOException when the stream cannot be read, carries no signature, no certificate
     * was handed over, or the signature does not verify
     */
    public void load(InputStream inputStream, String signatureName, String preset) throws IOException {
        // A null signature name means an unsigned load: no verification and no hash entry.
        if (signatureName == null) {
            load(inputStream);
            return;
        }
        // Read into a separate Properties first, so nothing reaches this object before the
        // signature has been checked.
        Properties signed = new Properties();
        signed.load(inputStream);

        String signatureText = signed.getProperty(signatureName);
        if (signatureText == null || signatureText.trim().length() == 0)
            throw new IOException("Not signed: no \"" + signatureName + "\" entry");
        // The signature cannot cover itself, so it is taken out before the canonical content is
        // built; the signer must leave it out the same way.
        signed.remove(signatureName);
        // a hash entry can only come from verification, never from the file
        signed.remove(signatureName + ".hash");

        // These same bytes are verified below and hashed for the .hash entry.
        byte[] content = canonicalContent(signed);
        if (preset == null || preset.trim().length() == 0)
            throw new IOException("Signature \"" + signatureName + "\" cannot be verified: no certificate");

        try {
            X509Certificate certificate = parseCertificate(preset);
            // Checked against the current date: a certificate outside its validity period fails
            // the load just like a bad signature.
            certificate.checkValidity();
            PublicKey key = certificate.getPublicKey();
            // The digest is always SHA-256; only the signature scheme follows the key type, and
            // the signer must use the matching one.
            Signature verifier = Signature.getInstance(algorithmFor(key));
            verifier.initVerify(key);
            verifier.update(content);
            // The MIME decoder accepts Base64 split over lines; malformed Base64 throws
            // IllegalArgumentException, which is caught below.
            byte[] signature = Base64.getMimeDecoder().decode(signatureText.trim());
            if (!verifier.verify(signature))
                throw new IOException("Signature \"" + signatureName + "\" does not match the content");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Signature \"" + signatureName + "\" cannot be verified: " + e.getMessage(), e);
        }

        // Reached only after verify returned true; signed entries overwrite existing entries of
        // the same name.
        putAll(signed);
        // Set after putAll, and removed from the file content above, so this entry only ever comes
        // from verification: 64 hex characters.
        setProperty(signatureName + ".hash", toHex(sha256(content)));
    }

    /**
     * The bytes a signature covers: every entry as "key=value\n", sorted by key, UTF-8.
     */
    public static byte[] canonicalContent(Properties properties) {
        // Sorting makes the bytes independent of the order of the entries in the stream.
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            // stringPropertyNames also lists names inherited from defaults; containsKey keeps only
            // the object's own entries, so defaults never enter the signed bytes.
            if (properties.containsKey(name))
                sorted.put(name, properties.getProperty(name));
        }
        // For entries b=2 and a=1 the bytes are "a=1\nb=2\n"; values are written as loaded, not
        // escaped as in a properties file.
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : sorted.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static X509Certificate parseCertificate(String preset) throws GeneralSecurityException {
        String text = preset.trim();
        byte[] der;
        // PEM text goes to the certificate factory as is, which reads the BEGIN/END armour itself;
        // any other text must be Base64 of the DER bytes.
        if (text.startsWith("-----BEGIN")) {
            der = text.getBytes(StandardCharsets.US_ASCII);
        } else {
            der = Base64.getMimeDecoder().decode(text);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    private static String algorithmFor(PublicKey key) throws GeneralSecurityException {
        String type = key.getAlgorithm();
        if ("RSA".equals(type)) return "SHA256withRSA";
        if ("EC".equals(type)) return "SHA256withECDSA";
        if ("DSA".equals(type)) return "SHA256withDSA";
        throw new GeneralSecurityException("Unsupported key type " + type);
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lower-case digits per byte, so leading zeros are kept.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The value as stored (or inherited), without any processing.
     */
    public String getRawProperty(String name, String defaultValue) {
        return super.getProperty(name, defaultValue);
    }

    /**
     * @throws NumberFormatException when the property is missing or not an integer
     */
    public int getIntProperty(String name) {
        return Integer.parseInt(trimmed(name));
    }

    /** Any value that is missing or not an integer gives the default. */
    public int getIntProperty(String name, int defaultValue) {
        try {
            // Values are trimmed first, so " 42 " reads as 42; a missing value or an int overflow
            // such as 3000000000 gives the default.
            return Integer.parseInt(trimmed(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public short getShortProperty(String name, short defaultValue) {
        try {
            // A value outside the short range, such as 40000, counts as bad and gives the default.
            return Short.parseShort(trimmed(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLongProperty(String name) {
        return Long.parseLong(trimmed(name));
    }

    public long getLongProperty(String name, long defaultValue) {
        try {
            return Long.parseLong(trimmed(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Missing or bad values give the default; the result is never below enforcedMinValue.
     */
    public long getLongProperty(String name, Long defaultValue, long enforcedMinValue) {
        long value;
        try {
            value = Long.parseLong(trimmed(name));
        } catch (NumberFormatException e) {
            // A null default falls back to the minimum itself.
            value = defaultValue != null ? defaultValue.longValue() : enforcedMinValue;
        }
        // The minimum also raises parsed values: "5" with a minimum of 10 gives 10.
        return Math.max(value, enforcedMinValue);
    }

    public float getFloatProperty(String name) {
        String value = trimmed(name);
        // Float.parseFloat throws NullPointerException for null, so a missing value is turned into
        // NumberFormatException here for the default overload to catch.
        if (value == null) throw new NumberFormatException("No value for " + name);
        return Float.parseFloat(value);
    }

    public float getFloatProperty(String name, float defaultValue) {
        try {
            return getFloatProperty(name);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** True only for "true" (any case); missing gives false. */
    public boolean getBooleanProperty(String name) {
        // Boolean.parseBoolean gives false for null, so no null check is needed.
        return Boolean.parseBoolean(trimmed(name));
    }

    /** "true"/"false" in any case; anything else, or missing, gives the default. */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = trimmed(name);
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }

    private String trimmed(String name) {
        // Goes through getProperty, so every typed getter also sees values inherited from the
        // defaults chain.
        String value = getProperty(name);
        return value == null ? null : value.trim();
    }
}
