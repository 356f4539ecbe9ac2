package com.callazo.green.security;

import java.lang.management.ManagementFactory;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds a char array either encrypted under a per-instance random salt or, if encryption failed,
 * as the caller's own array; exactly one of ciphertext and cleartext is non-null.
 */
public class SecureString
{
    private static final String ALGORITHM = "PBEWithMD5AndDES";

    private static final SecureRandom secureRandom = new SecureRandom();

    private final byte[] salt;
    private final byte[] ciphertext;
    private final char[] cleartext;

    public SecureString(char[] chars)
    {
        // the preferred case is for our cleartext to be nulled out
        // so we set all the internal references at the end of this constructor
        // but some local variables we have to temporarily store (for example
        // the salt) before we know if we are going to be sure to null them out

        byte[] tempSalt;
        byte[] tempCiphertext;
        char[] tempCleartext;

        try
        {
            tempSalt = new byte[8];
            secureRandom.nextBytes(tempSalt);

            // Each char becomes two bytes, so a 5-char input encrypts 10 bytes; the byte copy made
            // here is not wiped afterwards.
            tempCiphertext = cipher(charsToBytes(chars), tempSalt, Cipher.ENCRYPT_MODE);
            tempCleartext = null;             // we successfully encrypted, so our ciphertext array holds the cleartext now

            // The caller's array is zeroed only on success; on failure it is kept by reference
            // below, so the caller must not clear it.
            clearChars(chars);
        }
        catch (GeneralSecurityException e)
        {
            tempSalt = null;
            tempCiphertext = null;
            tempCleartext = chars;             // we could not encrypt, so the cleartext array and given char array will remain in our in-memory object
        }

        this.salt = tempSalt;                  // set up refs to our local variables that were collected above
        this.ciphertext = tempCiphertext;
        this.cleartext = tempCleartext;
    }

    /**
     * Decrypts a fresh copy per call when encrypted, so concurrent callers each get their own
     * array; the accessor must not keep the array, because it is zeroed when the call returns.
     */
    public <T> T execute(CharsAccessor<T> accessor)  throws Exception
    {
        char[] tempCleartext = (null == cleartext) ? null : cleartext.clone();

        if (null == tempCleartext)
        {
            try
            {
                tempCleartext = bytesToChars(cipher(ciphertext, salt, Cipher.DECRYPT_MODE));
            }
            catch (GeneralSecurityException e)
            {
                // The cause is dropped; only this message reaches the caller.
                throw new RuntimeException("Unable to decrypt in-memory secure string");
            }
        }

        try
        {
            return accessor.execute(tempCleartext); // hands the cleartext to the provided accessor
        }
        finally
        {
            // When encryption had failed, tempCleartext is a copy of the stored cleartext field, so
            // the stored array survives for later calls.
            clearChars(tempCleartext);              // wipe the cleartext once the accessor is done with it
        }
    }

    /**
     * Zeroes the arrays in place; after this, execute on an encrypted instance decrypts with a
     * zeroed salt and ciphertext and will fail or yield garbage.
     */
    public void dispose()
    {
        if (null != salt)
            for (int i = 0; i < salt.length; i++)
                salt[i] = 0;

        if (null != ciphertext)
            for (int i = 0; i < ciphertext.length; i++)
                ciphertext[i] = 0;

        if (null != cleartext)
            clearChars(cleartext);
    }

    private static byte[] cipher(byte[] bytes, byte[] salt, int mode) throws GeneralSecurityException
    {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);

        // The key derives from the JVM start time, so ciphertext can only be decrypted within the
        // same JVM run.
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(getPassword()));
        Cipher pbeCipher = Cipher.getInstance(ALGORITHM);

        // 20 is the PBE iteration count; encrypt and decrypt must use the same value and salt.
        pbeCipher.init(mode, key, new PBEParameterSpec(salt, 20));
        return pbeCipher.doFinal(bytes);
    }

    /**
     * Throws NullPointerException on a null array.
     */
    public static void clearChars(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
            chars[i] = 0;
    }

    private static char[] getPassword()
    {
        long jvmStartMillis = ManagementFactory.getRuntimeMXBean().getStartTime();
        // Example: a start time of 1700000000000 ms gives the 13 chars "1700000000000".
        return Long.toString(jvmStartMillis).toCharArray();
    }

    private static byte[] charsToBytes(char[] chars)
    {
        // Big-endian two bytes per char: 'A' (0x0041) becomes 0x00, 0x41. Must stay the mirror of
        // bytesToChars.
        byte[] b = new byte[chars.length << 1];

        for (int i = 0; i < chars.length; i++)
        {
            int bpos = i << 1;
            b[bpos] = (byte) ((chars[i] & 0xFF00) >> 8);
            b[bpos + 1] = (byte) (chars[i] & 0xFF);
        }

        return b;
    }

    private static char[] bytesToChars(byte[] bytes)
    {
        // An odd trailing byte is ignored; decryption of charsToBytes output is always
        // even-length.
        char[] buffer = new char[bytes.length >> 1]; // shift right 1 halves the length: two bytes per char
        for (int i = 0; i < buffer.length; i++)
        {
            int bpos = i << 1;  // shift left 1 is same as multiplying by 2
            // The & 0xFF masks undo sign extension of byte; without them 0x80 and above would
            // corrupt the high bits.
            char c = (char) (((bytes[bpos] & 0xFF) << 8) + (bytes[bpos + 1] & 0xFF));
            buffer[i] = c;
        }
        return buffer;
    }

    public interface CharsAccessor<T>
    {
        T execute(char[] value) throws Exception;
    }
}
