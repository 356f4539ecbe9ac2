package com.callazo.green.core.data.gen5.encryption;

import com.callazo.green.common.CJProduct;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stored values are lowercase hex of: 4-byte nonce length, nonce, then AES-GCM ciphertext with
 * tag. The plaintext is a 4-byte iteration count, a 4-byte salt length, the salt and the PBKDF2
 * hash. A device value keeps the salt and iteration count of the site value it came from.
 */
public class PasswordHasher {
    /**
     * This is also the highest count uncombine accepts. Raising it keeps stored values readable;
     * lowering it rejects values stored with a higher count.
     */
    private static final int iterationCount = 1000;
    private static final int GCM_NONCE_LENGTH = 12; // in bytes
    private static final int MAX_GCM_NONCE_LENGTH = 200; // in bytes
    private static final int GCM_TAG_LENGTH = 16; // in bytes
    /**
     * These bytes go into every GCM tag, so changing them makes every stored value fail
     * decryption.
     */
    private static final byte[] AAD = "version-1.0.0".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] ENCRYPTION_KEY = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Creates a new hashed and encrypted password to be sent to the site
     *
     * @param password the original plain-text password provided to us
     * @return the encrypted password that can be sent to the site for storage
     */
    public String hashPasswordForSite(String password) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecureRandom sr = SecureRandom.getInstanceStrong();
        char[] pwChars = password.toCharArray();
        byte[] salt = getSalt(sr);
        byte[] hash = hash(iterationCount, salt, pwChars);
        // With a 16-byte salt and a 64-byte hash, the plaintext is 88 bytes and the ciphertext
        // with tag is 104. The output is 4+12+104 = 120 bytes, or 240 hex characters.
        byte[] encryptedPW = encrypt(sr, combine(iterationCount, salt, hash));
        return byteArrayToString(encryptedPW);
    }

    /**
     * Verifies the provided password against the Gen5 hashed password
     */
    public boolean validateForSite(String password, String encryptedPassword) throws NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, InvalidKeySpecException {
        // A null stored value throws rather than returning false.
        if (encryptedPassword == null) {
            // this is not from a gen5 site
            throw new IllegalBlockSizeException("Not an authentic site hash.");
        }
        // This returns null only for truncated input. A value that fails the GCM tag check throws
        // AEADBadTagException from doFinal instead.
        byte[] combined = decrypt(encryptedPassword);
        if (combined == null) {
            return false;
        }
        // A null password throws NullPointerException here.
        char[] pwChars = password.toCharArray();
        EncryptionData data = uncombine(combined);

        byte[] newHash = hash(data.iterCount, data.salt, pwChars);
        // The hash is recomputed with the stored salt and count, so values stored with any
        // accepted count still validate.
        return Arrays.equals(data.hash, newHash);
    }

    /**
     * Derives a device-specific stored hash from the site password hash and the device AAD.
     * This means the user cannot copy a single stored hash from one device to another and log in.
     */
    public String hashPasswordForDevice(String hashedSitePassword, String deviceAAD) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        // First decrypt the site hash
        if (hashedSitePassword == null) {
            // this is not from a gen5 site
            throw new IllegalBlockSizeException("Not an authentic site hash.");
        }
        byte[] decryptedSitePW = decrypt(hashedSitePassword);
        if (decryptedSitePW == null) {
            throw new IllegalBlockSizeException("Not an authentic site hash.");
        }

        EncryptionData encryptionData = uncombine(decryptedSitePW);
        SecureRandom sr = SecureRandom.getInstanceStrong();

        // The input is the 128-character hex of the 64-byte site hash followed by deviceAAD, and a
        // null deviceAAD appends "null". validateForDevice and validateSiteForDevice must build
        // the same string.
        String pwAAD = byteArrayToString(encryptionData.hash) + deviceAAD;

        // We need to hash the password (which IS THE SITE HASH HERE), and we need to use the site hash salt/iter count
        byte[] newHash = hash(encryptionData.iterCount, encryptionData.salt, pwAAD.toCharArray());
        // Storing the site salt and count lets validateForDevice rebuild the site hash from the
        // plain password before hashing it again.
        byte[] encryptedPW = encrypt(sr, combine(encryptionData.iterCount, encryptionData.salt, newHash));
        return byteArrayToString(encryptedPW);
    }

    /**
     * Verify the password against a device-specific stored hash
     */
    public boolean validateForDevice(String password, String encryptedPassword, String deviceAAD) throws NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, InvalidKeySpecException {
        if (encryptedPassword == null) {
            // this is not from a gen5 site
            throw new IllegalBlockSizeException("Not an authentic hash.");
        }
        byte[] decryptedPassword = decrypt(encryptedPassword);
        if (decryptedPassword == null) {
            return false;
        }

        EncryptionData encryptionData = uncombine(decryptedPassword);

        char[] pwChars = password.toCharArray();

        // This rebuilds the site hash, which works only because hashPasswordForDevice kept the
        // site salt and count.
        byte[] newSiteHash = hash(encryptionData.iterCount, encryptionData.salt, pwChars);

        String pwAAD = byteArrayToString(newSiteHash) + deviceAAD;

        // Hash the site hash plus the device AAD, using the stored salt/iter count
        byte[] newDeviceHash = hash(encryptionData.iterCount, encryptionData.salt, pwAAD.toCharArray());
        return Arrays.equals(encryptionData.hash, newDeviceHash);
    }

    /**
     * Verifies a site password and device password
     */
    public boolean validateSiteForDevice(String siteEncryptedPwd, String devEncryptedPwd, String deviceAAD) throws NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, InvalidKeySpecException {
        if (siteEncryptedPwd == null || devEncryptedPwd == null) {
            // this is not from a gen5 site
            throw new IllegalBlockSizeException("Not an authentic hash.");
        }

        // decrypt them both
        byte[] decryptedDevicePW = decrypt(devEncryptedPwd);
        // Both values are decrypted before the null check, so a tag failure in either one throws
        // even if the other was truncated.
        byte[] decryptedSitePW = decrypt(siteEncryptedPwd);

        // If any is missing, PW is incorrect
        if (decryptedDevicePW == null || decryptedSitePW == null) {
            return false;
        }

        EncryptionData devEncryptionData = uncombine(decryptedDevicePW);
        EncryptionData siteEncryptionData = uncombine(decryptedSitePW);

        // This must match the string built in hashPasswordForDevice: the hex of the site hash plus
        // deviceAAD.
        String sitePwdADD = byteArrayToString(siteEncryptionData.hash) + deviceAAD;

        // Hash the result using the device hash's salt and iteration count
        byte[] newSiteADDHash = hash(devEncryptionData.iterCount, devEncryptionData.salt, sitePwdADD.toCharArray());

        return Arrays.equals(devEncryptionData.hash, newSiteADDHash);
    }

    /**
     * Hashes the password with PBKDF2WithHmacSHA512 using the given salt and iterations
     */
    private byte[] hash(int iters, byte[] salt, char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A 512-bit key length gives a 64-byte hash.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iters, 512);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        return skf.generateSecret(spec).getEncoded();
    }

    /**
     * Combines all of the EncryptionData needed to validate the password into a byte array
     */
    private byte[] combine(int iterationCount, byte[] salt, byte[] hash) {
        // Integers are big-endian, the ByteBuffer default. The hash length is not stored;
        // uncombine takes whatever remains after the salt.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + 4 + salt.length + hash.length);
        byteBuffer.putInt(iterationCount);
        byteBuffer.putInt(salt.length);
        byteBuffer.put(salt);
        byteBuffer.put(hash);
        return byteBuffer.array();
    }

    /**
     * Takes the combined iterationCount, salt, and hash and separates them out into the EncryptionData
     */
    private EncryptionData uncombine(byte[] combinedEncryptionData) throws BadPaddingException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(combinedEncryptionData);
        int count = byteBuffer.getInt();
        int saltSize = byteBuffer.getInt();
        // Accepts counts in 1..iterationCount and salt lengths in 0..200 that fit in the remaining
        // bytes. The hash may be empty. Input shorter than 8 bytes throws BufferUnderflowException
        // from getInt, which is not caught here.
        if (count <= 0 || count > iterationCount
                || saltSize < 0 || saltSize > MAX_GCM_NONCE_LENGTH || saltSize > byteBuffer.remaining()) {
            String msg = "Invalid combined data.";
            CJProduct.logFault(msg);
            throw new BadPaddingException(msg);
        }
        byte[] salt = new byte[saltSize];
        byteBuffer.get(salt);
        byte[] hash = new byte[byteBuffer.remaining()];
        byteBuffer.get(hash);
        return new EncryptionData(count, salt, hash);
    }

    /**
     * Gets the salt for use with the hashing algorithm
     */
    private byte[] getSalt(SecureRandom sr) {
        // 16 fresh random bytes per call, so hashing the same password twice gives different
        // outputs.
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    /**
     * Encrypts the given data using the security key, a random nonce, and the AAD
     */
    private byte[] encrypt(SecureRandom random, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKey key = new SecretKeySpec(ENCRYPTION_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A new random 12-byte nonce per call, because GCM must never reuse a nonce with the same
        // key.
        byte[] nonce = new byte[GCM_NONCE_LENGTH];
        random.nextBytes(nonce);
        // The 128-bit tag equals GCM_TAG_LENGTH, and doFinal appends it to the ciphertext.
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        // The AAD must be given before doFinal, and the same bytes must be given in decrypt.
        cipher.updateAAD(AAD);
        byte[] bytes = cipher.doFinal(data);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + nonce.length + bytes.length);
        // The nonce length is written out, so decrypt reads it from the data rather than from
        // GCM_NONCE_LENGTH.
        byteBuffer.putInt(nonce.length);
        byteBuffer.put(nonce);
        byteBuffer.put(bytes);
        return byteBuffer.array();
    }

    /**
     * Decrypts the given combined string into the data it came from using the security key
     */
    private byte[] decrypt(String combined) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        try {
            byte[] combinedBytes = stringToByteArray(combined);
            ByteBuffer byteBuffer = ByteBuffer.wrap(combinedBytes);
            // Underflow here or in the reads below means truncated input and returns null. Lengths
            // outside 0..200 throw BadPaddingException.
            int nonceLength = byteBuffer.getInt();
            if (nonceLength < 0 || nonceLength > MAX_GCM_NONCE_LENGTH) {
                String msg = "Invalid combined string: " + combined;
                CJProduct.logFault(msg);
                throw new BadPaddingException(msg);
            }
            byte[] nonce = new byte[nonceLength];
            byteBuffer.get(nonce);
            byte[] encrypted = new byte[byteBuffer.remaining()];
            byteBuffer.get(encrypted);
            return decrypt(nonce, encrypted);
        } catch (BufferUnderflowException e) {
            // Truncated data; assume the password is invalid
            return null;
        }
    }

    /**
     * Decrypts the encrypted data using the security key, the given nonce, and the AAD
     */
    private byte[] decrypt(byte[] nonce, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKey key = new SecretKeySpec(ENCRYPTION_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        cipher.updateAAD(AAD);
        return cipher.doFinal(data);
    }

    /**
     * Converts the given HEX string into bytes
     *
     * @throws NumberFormatException
     */
    private byte[] stringToByteArray(String s) throws NumberFormatException {
        // An odd-length string drops its last character. A pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[s.length()/2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Converts the given byte array into a HEX string
     */
    private String byteArrayToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking gives 0..255, so a negative byte does not print as "ffffff..". The padding
            // keeps every byte at two characters, e.g. 0x0a -> "0a".
            int val = bytes[i] & 0xff;
            if (val < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(val));
        }
        return builder.toString();
    }

    /**
     * Encapsulates the data pertaining to validating the password
     */
    private static class EncryptionData {
        int iterCount;
        byte[] salt;
        byte[] hash;

        EncryptionData(int iterCount, byte[] salt, byte[] hash) {
            this.iterCount = iterCount;
            this.salt = salt;
            this.hash = hash;
        }
    }
}
