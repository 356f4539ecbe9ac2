package com.callazo.green.common.policy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password policy helpers: salted password digests ({SSHA} = SHA-1, {SSHA512} = SHA-512, the LDAP
 * form Base64(hash(password + salt) + salt)), and reversible encryption of stored secrets
 * (database, e-mail, hierarchical server and SSO passwords...).
 * <p>
 * Secrets are encrypted with a key per {@link KeyType}. Each key is made at random the first time
 * it is needed and kept in the installation's program data ({@code <programdata>/keys/<type>.key},
 * readable by the owner only), so a value encrypted here can be decrypted only by this
 * installation. "AES" values are AES-128/GCM; "PBE" values are password-based
 * (PBEWithHmacSHA256AndAES_128) with the key as password.
 */
public class PolicyUtils
{
    /** What a secret is for; each has its own key. */
    public enum KeyType { SYSTEM, RA, POPUP, XDATABASE, DBPROPERTIES, SSOCLIENT, BACNETSC }

    /**
     * AES and AES128 are handled alike; only PBE selects the password-based form.
     */
    public enum EncryptionType { AES, AES128, PBE }

    /** Digest schemes of stored passwords. */
    public enum Scheme
    {
        /**
         * hashLength is the digest size in bytes; the bytes after it in a decoded value are the
         * salt.
         */
        SSHA("{SSHA}", "SHA-1", 20),
        SSHA512("{SSHA512}", "SHA-512", 64);

        private final String prefix;
        private final String algorithm;
        private final int hashLength;

        Scheme(String prefix, String algorithm, int hashLength)
        {
            this.prefix = prefix;
            this.algorithm = algorithm;
            this.hashLength = hashLength;
        }

        public String getPrefix() { return prefix; }

        /** The scheme of a stored digest, null if it is none of these (or null). */
        public static Scheme getScheme(String digest)
        {
            if (digest == null)
                return null;
            // the longer prefix first: "{SSHA512}" also starts with "{SSHA"
            if (digest.startsWith(SSHA512.prefix))
                return SSHA512;
            if (digest.startsWith(SSHA.prefix))
                return SSHA;
            return null;
        }
    }

    private static final String AES_PREFIX = "{AES}";
    private static final String PBE_PREFIX = "{PBE}";
    /**
     * A 16-byte salt gives an {SSHA512} value of 64 + 16 = 80 bytes, which is 108 Base64
     * characters after the prefix.
     */
    private static final int SALT_LENGTH = 16;
    /**
     * The 12-byte IV is stored in front of the cipher text of each AES value.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int PBE_ITERATIONS = 10000;
    private static final SecureRandom random = new SecureRandom();
    /**
     * Each key is read or made once per type and then kept; only synchronized methods touch this
     * map.
     */
    private static final Map<KeyType, byte[]> keys = new EnumMap<KeyType, byte[]>(KeyType.class);
    private static File keyDirectory;

    private PolicyUtils()
    {
    }

    // ------------------------------------------------------------------ password digests

    /**
     * A new salted digest of the password. An empty password stays empty (no password set), and a
     * value that already is a digest (a stored password written again) is kept as it is.
     * @param legacySha1 true for the old {SSHA} scheme, false for {SSHA512}
     */
    public static String encrypt(String clearPassword, boolean legacySha1)
    {
        // A digest passed in again is not hashed a second time, so saving an unchanged stored
        // value keeps it.
        if (clearPassword.isEmpty() || Scheme.getScheme(clearPassword) != null)
            return clearPassword;
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return digest(legacySha1 ? Scheme.SSHA : Scheme.SSHA512, clearPassword, salt);
    }

    /**
     * The {SSHA512} digest of the password with the given salt (a stored digest's salt, see
     * {@link #extractSalt}), so it can be compared with that digest without sending the password.
     */
    public static String recrypt(String clearPassword, byte[] salt)
    {
        // With no salt known, a fresh random one is used, so the result will not match an existing
        // digest.
        if (salt == null)
            return encrypt(clearPassword, false);
        return digest(Scheme.SSHA512, clearPassword, salt);
    }

    /** The salt of a stored digest, null for null or a value that is no digest. */
    public static byte[] extractSalt(String digest)
    {
        Scheme scheme = Scheme.getScheme(digest);
        if (scheme == null)
            return null;
        byte[] decoded = decodeDigest(scheme, digest);
        // A decoded value no longer than the hash holds no salt bytes.
        if (decoded == null || decoded.length <= scheme.hashLength)
            return null;
        return Arrays.copyOfRange(decoded, scheme.hashLength, decoded.length);
    }

    /**
     * Whether the password gives the stored digest.
     * @param acceptClearText whether a stored value that is no digest (an old, unhashed entry)
     *                        may match the password as it is
     */
    public static boolean matches(String storedDigest, String clearPassword, boolean acceptClearText)
    {
        if (storedDigest == null || clearPassword == null)
            return false;
        // no password set: only an empty password matches
        if (storedDigest.isEmpty())
            return clearPassword.isEmpty();
        Scheme scheme = Scheme.getScheme(storedDigest);
        // Not a digest: the plain stored value is compared only when the caller allows it. isEqual
        // does not stop at the first differing byte.
        if (scheme == null)
            return acceptClearText && MessageDigest.isEqual(storedDigest.getBytes(StandardCharsets.UTF_8),
                    clearPassword.getBytes(StandardCharsets.UTF_8));
        byte[] salt = extractSalt(storedDigest);
        if (salt == null)
            return false;
        // Re-hash with the stored salt and compare whole strings, scheme prefix included.
        String computed = digest(scheme, clearPassword, salt);
        return MessageDigest.isEqual(computed.getBytes(StandardCharsets.US_ASCII), storedDigest.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * An {SSHA512} digest to replace an {SSHA} one, when the password matches it; "" when there is
     * nothing to upgrade.
     */
    public static String sha1ToSha512(String storedDigest, String clearPassword)
    {
        // Null, {SSHA512} and clear-text values give "". Only a matching {SSHA} digest is
        // upgraded, and clear text never matches here.
        if (Scheme.getScheme(storedDigest) != Scheme.SSHA || !matches(storedDigest, clearPassword, false))
            return "";
        return encrypt(clearPassword, false);
    }

    /** Slows down password guessing: waits one to two seconds after a failed sign-in. */
    public static void delayFailedAttempt()
    {
        try
        {
            // 1000 ms plus 0 to 999 ms, so between one and just under two seconds.
            Thread.sleep(1000 + random.nextInt(1000));
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private static String digest(Scheme scheme, String clearPassword, byte[] salt)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(scheme.algorithm);
            // Password bytes are hashed before the salt, and the salt is appended after the hash.
            // extractSalt relies on this layout when it splits at hashLength.
            md.update(clearPassword.getBytes(StandardCharsets.UTF_8));
            md.update(salt);
            byte[] hash = md.digest();
            byte[] all = new byte[hash.length + salt.length];
            System.arraycopy(hash, 0, all, 0, hash.length);
            System.arraycopy(salt, 0, all, hash.length, salt.length);
            return scheme.prefix + Base64.getEncoder().encodeToString(all);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decodeDigest(Scheme scheme, String digest)
    {
        try
        {
            // Bad Base64 gives null instead of an exception, so extractSalt returns null and
            // matches returns false.
            return Base64.getDecoder().decode(digest.substring(scheme.prefix.length()));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    // ------------------------------------------------------------------ reversible secrets

    public static String AESencrypt(String clearText)
    {
        return AESencrypt(clearText, KeyType.SYSTEM);
    }

    public static String AESencrypt(String clearText, KeyType type)
    {
        try
        {
            return encryptAes(clearText, type);
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new IllegalStateException("Cannot encrypt with the " + type + " key: " + e.getMessage(), e);
        }
    }

    public static String AESdecrypt(String encrypted) throws CJDataValueException
    {
        return AESdecrypt(encrypted, KeyType.SYSTEM);
    }

    /**
     * @throws CJDataValueException when the value is not an AES value of this installation's key
     */
    public static String AESdecrypt(String encrypted, KeyType type) throws CJDataValueException
    {
        // Null passes through. A wrong key, a wrong prefix or altered text all fail the GCM check
        // or decoding and raise CJDataValueException.
        if (encrypted == null)
            return null;
        try
        {
            return decryptAes(encrypted, type);
        }
        catch (GeneralSecurityException | IOException | IllegalArgumentException e)
        {
            throw new CJDataValueException("Value cannot be decrypted with the " + type + " key");
        }
    }

    /**
     * A value in the older password-based form, decrypted with the SYSTEM key; any other value (for
     * example a password typed into a properties file) comes back as it is.
     */
    public static String decode(String value)
    {
        // Only {PBE} values are decrypted. A value that fails to decrypt is also returned
        // unchanged, even when it starts with the prefix.
        if (value == null || !value.startsWith(PBE_PREFIX))
            return value;
        try
        {
            return decryptPbe(value, KeyType.SYSTEM);
        }
        catch (GeneralSecurityException | IOException | IllegalArgumentException e)
        {
            return value;
        }
    }

    /**
     * Re-encrypts a secret from one form to another with the key of the type.
     * @return the converted value, or null when the value is not in the "from" form
     */
    public static String passwordConvert(String value, EncryptionType from, EncryptionType to, KeyType type)
    {
        if (value == null)
            return null;
        try
        {
            // Decrypting first means a value not in the "from" form throws and gives null; it is
            // never encrypted twice.
            String clear = (from == EncryptionType.PBE) ? decryptPbe(value, type) : decryptAes(value, type);
            return (to == EncryptionType.PBE) ? encryptPbe(clear, type) : encryptAes(clear, type);
        }
        catch (GeneralSecurityException | IOException | IllegalArgumentException e)
        {
            return null;
        }
    }

    private static String encryptAes(String clearText, KeyType type) throws GeneralSecurityException, IOException
    {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV for every value; GCM must not reuse an IV with the same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag adds 16 bytes. A 5-byte secret gives 12 + 5 + 16 = 33 bytes, which is 44
        // Base64 characters after {AES}.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(type), "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        return AES_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    private static String decryptAes(String value, KeyType type) throws GeneralSecurityException, IOException
    {
        if (!value.startsWith(AES_PREFIX))
            throw new GeneralSecurityException("not an AES value");
        byte[] all = Base64.getDecoder().decode(value.substring(AES_PREFIX.length()));
        // Shorter values cannot hold both an IV and cipher text.
        if (all.length <= GCM_IV_LENGTH)
            throw new GeneralSecurityException("AES value too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV. The rest, tag included, is decrypted and checked
        // together.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(type), "AES"), new GCMParameterSpec(128, all, 0, GCM_IV_LENGTH));
        return new String(cipher.doFinal(all, GCM_IV_LENGTH, all.length - GCM_IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static String encryptPbe(String clearText, KeyType type) throws GeneralSecurityException, IOException
    {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        // The AES-CBC cipher behind this PBE algorithm needs a 16-byte IV, which is stored after
        // the salt.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = pbeCipher(Cipher.ENCRYPT_MODE, type, salt, iv);
        byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        // Layout: 16 salt bytes, 16 IV bytes, then the cipher text, all Base64 after {PBE}.
        return PBE_PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(salt.length + iv.length + encrypted.length)
                .put(salt).put(iv).put(encrypted).array());
    }

    private static String decryptPbe(String value, KeyType type) throws GeneralSecurityException, IOException
    {
        if (!value.startsWith(PBE_PREFIX))
            throw new GeneralSecurityException("not a PBE value");
        byte[] all = Base64.getDecoder().decode(value.substring(PBE_PREFIX.length()));
        // A value must be longer than the 32 bytes of salt and IV.
        if (all.length <= SALT_LENGTH + 16)
            throw new GeneralSecurityException("PBE value too short");
        byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + 16);
        Cipher cipher = pbeCipher(Cipher.DECRYPT_MODE, type, salt, iv);
        return new String(cipher.doFinal(all, SALT_LENGTH + 16, all.length - SALT_LENGTH - 16), StandardCharsets.UTF_8);
    }

    private static Cipher pbeCipher(int mode, KeyType type, byte[] salt, byte[] iv) throws GeneralSecurityException, IOException
    {
        String algorithm = "PBEWithHmacSHA256AndAES_128";
        // The Base64 text of the key is the PBE password, so both forms depend on the same key
        // file.
        char[] password = Base64.getEncoder().encodeToString(getKey(type)).toCharArray();
        SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance(algorithm);
        // Salt, iteration count and IV must match those used at encryption. Changing
        // PBE_ITERATIONS makes stored PBE values undecryptable.
        cipher.init(mode, key, new PBEParameterSpec(salt, PBE_ITERATIONS, new javax.crypto.spec.IvParameterSpec(iv)));
        return cipher;
    }

    /**
     * Where the keys are kept; by default {@code <programdata>/keys}.
     */
    public static synchronized void setKeyDirectory(File directory)
    {
        keyDirectory = directory;
        // Cached keys belong to the old directory, so they are dropped.
        keys.clear();
    }

    private static synchronized byte[] getKey(KeyType type) throws IOException
    {
        byte[] key = keys.get(type);
        if (key != null)
            return key;
        File dir = keyDirectory != null ? keyDirectory : new File(CJProductDirectories.getProgramDataDir(), "keys");
        File file = new File(dir, type.name().toLowerCase() + ".key");
        if (file.isFile())
        {
            // A key file holds one Base64 line with surrounding whitespace trimmed. Anything other
            // than 16 bytes (AES-128) is refused.
            key = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
            if (key.length != 16)
                throw new IOException("Key file " + file + " is damaged");
        }
        else
        {
            key = new byte[16];
            random.nextBytes(key);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            // The key is written to a temp file in the same directory, readable and writable by
            // the owner only. The temp file is then moved into place, so no reader sees a
            // half-written key.
            File temp = File.createTempFile(type.name().toLowerCase(), ".tmp", dir);
            temp.setReadable(false, false);
            temp.setReadable(true, true);
            temp.setWritable(false, false);
            temp.setWritable(true, true);
            Files.write(temp.toPath(), Base64.getEncoder().encode(key));
            try
            {
                // another process may have made the key meanwhile: theirs wins
                Files.move(temp.toPath(), file.toPath());
            }
            catch (IOException e)
            {
                // If the key file exists now, another process made it first; otherwise the failure
                // is passed on.
                temp.delete();
                if (!file.isFile())
                    throw e;
            }
            // Read back from the file so this process uses whichever key ended up there.
            key = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
        }
        keys.put(type, key);
        return key;
    }
}
