package com.callazo.salamander.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Password-based encryption of streams: the key is derived from the passphrase with
 * PBKDF2-HMAC-SHA256 and a random salt, the data is encrypted with AES-GCM and a random IV. The
 * encrypted form is salt, IV, then the cipher text (which carries the authentication tag).
 */
public class CryptUtility
{
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    /**
     * The lengths and iteration count are not stored in the encrypted form, so changing any of
     * them makes earlier data unreadable.
     */
    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads the whole stream and returns its encrypted form.
     */
    public static InputStream encryptStream(InputStream clearStream, String passphrase) throws IOException, GeneralSecurityException
    {
        // The whole stream is held in memory. readAll also closes the caller's stream.
        byte[] clear = readAll(clearStream);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // Every call gets a fresh salt and IV, because GCM must not reuse an IV with the same key.
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(clear);
        // The layout is salt (16), IV (12), then cipher text with the 16-byte tag. For example,
        // 100 clear bytes give 144 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(SALT_LENGTH + IV_LENGTH + encrypted.length);
        out.write(salt);
        out.write(iv);
        out.write(encrypted);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Reads the whole encrypted stream and returns the clear data.
     * @throws GeneralSecurityException when the passphrase is wrong or the data was altered
     */
    public static InputStream decryptStream(InputStream encryptedStream, String passphrase) throws IOException, GeneralSecurityException
    {
        byte[] all = readAll(encryptedStream);
        // Anything shorter cannot hold salt and IV. Exactly 28 bytes pass this check but fail in
        // doFinal for lack of a tag.
        if (all.length < SALT_LENGTH + IV_LENGTH)
            throw new GeneralSecurityException("Encrypted data is too short");
        byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal checks the tag first and throws AEADBadTagException for a wrong passphrase or
        // altered data, so no clear bytes are returned then.
        byte[] clear = cipher.doFinal(all, SALT_LENGTH + IV_LENGTH, all.length - SALT_LENGTH - IV_LENGTH);
        return new ByteArrayInputStream(clear);
    }

    private static SecretKeySpec deriveKey(String passphrase, byte[] salt) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try
        {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }
        finally
        {
            // The spec's copy of the passphrase is cleared even when derivation fails.
            spec.clearPassword();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        // The given stream is closed in every case, including on read errors.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }
}
