package com.callazo.green.security.license.impl;

import com.callazo.green.security.authentication.Profile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Version 1 body: the encrypted content key, the encrypted content and the signature over the
 * plain content, each as an int length followed by the bytes. Decoding refuses any body whose
 * signature does not verify with the profile's verification key.
 */
class V1LicenseProcessor implements VersionedLicenseProcessor
{
    /** upper bound of each length field, against corrupt input */
    private static final int MAX_FIELD = 16 * 1024 * 1024;

    /**
     * Fields are written as key, content, signature; decode reads them back in exactly this order.
     */
    public void encode(DataOutputStream out, byte[] inputData, Profile.Encoder encoder) throws Exception
    {
        byte[] encryptedKey = encoder.getEncryptedEncryptionKey();
        byte[] encrypted = encoder.getEncryptionCipher().doFinal(inputData);
        Signature signer = encoder.getSigner();
        // The signature covers the plain input, not the encrypted bytes, so decode can verify it
        // only after decrypting.
        signer.update(inputData);
        byte[] signature = signer.sign();

        writeField(out, encryptedKey);
        writeField(out, encrypted);
        writeField(out, signature);
    }

    public byte[] decode(DataInputStream in, Profile.Decoder decoder) throws Exception
    {
        byte[] encryptedKey = readField(in);
        byte[] encrypted = readField(in);
        byte[] signature = readField(in);

        // The encrypted key is handed to the decoder before its decryption cipher is fetched; keep
        // this order.
        decoder.setEncryptedEncryptionKey(encryptedKey);
        // A wrong key or corrupt content can already fail here, before the signature is checked.
        byte[] content = decoder.getDecryptionCipher().doFinal(encrypted);

        Signature verifier = decoder.getVerifier();
        verifier.update(content);
        // Content is returned only once the signature verifies.
        if (!verifier.verify(signature))
            throw new GeneralSecurityException("License signature is not valid");
        return content;
    }

    private static void writeField(DataOutputStream out, byte[] data) throws Exception
    {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readField(DataInputStream in) throws Exception
    {
        // A truncated file ends with EOFException here.
        int length = in.readInt();
        // MAX_FIELD is 16 * 1024 * 1024 = 16,777,216 bytes; checking it before the allocation
        // keeps a corrupt length from allocating huge arrays. A length of 0 gives an empty field.
        if (length < 0 || length > MAX_FIELD)
            throw new GeneralSecurityException("Not a valid license file");
        byte[] data = new byte[length];
        // Fewer remaining bytes than the length throws EOFException.
        in.readFully(data);
        return data;
    }
}
