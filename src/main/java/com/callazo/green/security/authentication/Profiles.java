/*
 * Maps a numeric profile id to a Profile and supplies the one implementation shown, which builds
 * an Encoder from a private key and a Decoder from a public key. An Encoder draws its 32 random
 * bytes once, when it is created. Its content cipher, its RSA-wrapped key and its signer all use
 * that one buffer, so a single Encoder serves a single file. A Decoder starts without a content
 * key: setEncryptedEncryptionKey or setEncryptionKey must run before getDecryptionCipher, which
 * otherwise throws.
 */
package com.callazo.green.security.authentication;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher profiles that signed files (licences) can name by id.
 * <p>
 * Profile 1: the content is encrypted with a fresh AES-128 key (CBC, PKCS#5 padding); the key and
 * its IV (32 bytes) travel RSA-encrypted with the signer's private key, so only the matching
 * public key recovers them; the content is signed with SHA256withRSA.
 */
public final class Profiles
{
    public static final int RSA_AES_PROFILE = 1;

    /**
     * getProfile scans this array. A new profile needs an entry here with a distinct id, because
     * the first entry whose id matches is returned.
     */
    private static final Profile[] profiles = { new RsaAesProfile() };

    private Profiles()
    {
    }

    /**
     * @throws GeneralSecurityException for an unknown profile id
     */
    public static Profile getProfile(int profileId) throws GeneralSecurityException
    {
        for (Profile p : profiles)
        {
            if (p.getProfileId() == profileId) return p;
        }
        throw new GeneralSecurityException("Unknown security profile " + profileId);
    }

    private static final class RsaAesProfile implements Profile
    {
        private static final String SIGNATURE = "SHA256withRSA";
        private static final String KEY_CIPHER = "RSA/ECB/PKCS1Padding";
        private static final String CONTENT_CIPHER = "AES/CBC/PKCS5Padding";
        /**
         * 16 bytes is the AES-128 key length and also the AES block size that CBC needs for its
         * IV. The shared buffer is therefore 2 * 16 = 32 bytes: the key first, then the IV.
         */
        private static final int KEY_LENGTH = 16;

        public int getProfileId()
        {
            return RSA_AES_PROFILE;
        }

        public Encoder getEncoder(final PrivateKey privateKey) throws Exception
        {
            if (privateKey == null) throw new GeneralSecurityException("No signing key");
            // The buffer is created once per getEncoder call and captured by the anonymous
            // Encoder, so the wrapped key and the content cipher always match.
            final byte[] keyAndIv = new byte[2 * KEY_LENGTH];
            new SecureRandom().nextBytes(keyAndIv);
            return new Encoder()
            {
                public Signature getSigner() throws Exception
                {
                    Signature s = Signature.getInstance(SIGNATURE);
                    s.initSign(privateKey);
                    return s;
                }

                public byte[] getEncryptionKey()
                {
                    // Hands out a copy, so a caller cannot change the bytes that the cipher and
                    // the wrapped key are built from.
                    return keyAndIv.clone();
                }

                public byte[] getEncryptedEncryptionKey() throws Exception
                {
                    Cipher c = Cipher.getInstance(KEY_CIPHER);
                    c.init(Cipher.ENCRYPT_MODE, privateKey);
                    return c.doFinal(keyAndIv);
                }

                public Cipher getEncryptionCipher() throws Exception
                {
                    // Each call builds a fresh cipher from the same key and IV.
                    return contentCipher(Cipher.ENCRYPT_MODE, keyAndIv);
                }
            };
        }

        public Decoder getDecoder(final PublicKey publicKey) throws Exception
        {
            if (publicKey == null) throw new GeneralSecurityException("No verification key");
            return new Decoder()
            {
                private byte[] keyAndIv;

                public Signature getVerifier() throws Exception
                {
                    Signature s = Signature.getInstance(SIGNATURE);
                    s.initVerify(publicKey);
                    return s;
                }

                public void setEncryptionKey(byte[] encryptionKey) throws Exception
                {
                    // Accepts exactly 32 bytes and nothing else. For example, an unwrap that
                    // yields 31 bytes fails here, not later inside contentCipher.
                    if (encryptionKey == null || encryptionKey.length != 2 * KEY_LENGTH)
                        throw new GeneralSecurityException("Invalid content key");
                    keyAndIv = encryptionKey.clone();
                }

                public void setEncryptedEncryptionKey(byte[] encryptedEncryptionKey) throws Exception
                {
                    Cipher c = Cipher.getInstance(KEY_CIPHER);
                    c.init(Cipher.DECRYPT_MODE, publicKey);
                    // doFinal throws when the block does not match the public key or is damaged.
                    // Whatever it returns must still pass the length check in setEncryptionKey.
                    setEncryptionKey(c.doFinal(encryptedEncryptionKey));
                }

                public Cipher getDecryptionCipher() throws Exception
                {
                    // Enforces the call order: the content key has to be set first.
                    if (keyAndIv == null) throw new GeneralSecurityException("No content key");
                    return contentCipher(Cipher.DECRYPT_MODE, keyAndIv);
                }
            };
        }

        private static Cipher contentCipher(int mode, byte[] keyAndIv) throws GeneralSecurityException
        {
            Cipher c = Cipher.getInstance(CONTENT_CIPHER);
            // Bytes 0 to 15 become the AES key and bytes 16 to 31 the IV, since the end index of
            // copyOfRange is exclusive.
            c.init(mode, new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, KEY_LENGTH), "AES"),
                   new IvParameterSpec(Arrays.copyOfRange(keyAndIv, KEY_LENGTH, 2 * KEY_LENGTH)));
            return c;
        }
    }
}
