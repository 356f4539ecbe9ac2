/*
 * Describes a signing and encryption scheme identified by a profile id. A private key yields an
 * Encoder that signs and supplies a content key in both plain and encrypted form. A public key
 * yields a Decoder that verifies and accepts that key in either form to build a decryption cipher.
 */
package com.callazo.green.security.authentication;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

public interface Profile
{

    public interface Decoder
    {

        Signature getVerifier() throws Exception;

        void setEncryptionKey(byte[] encryptionKey) throws Exception;

        void setEncryptedEncryptionKey(byte[] encryptedEncryptionKey) throws Exception;

        Cipher getDecryptionCipher() throws Exception;
    }

    public interface Encoder
    {

        Signature getSigner() throws Exception;

        byte[] getEncryptionKey() throws Exception;

        byte[] getEncryptedEncryptionKey() throws Exception;

        Cipher getEncryptionCipher() throws Exception;
    }


    public Encoder getEncoder(PrivateKey privateKey) throws Exception;

    public Decoder getDecoder(PublicKey publicKey) throws Exception;

    /**
     * Unlike every other method here, this one declares no checked exception.
     */
    public int getProfileId();
}
