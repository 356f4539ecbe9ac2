/*
 * Follows the same pattern as SecuritySupport: one processor is loaded by reflection at class
 * initialization. encode packs a key buffer with short feature and expiration values, signed with
 * a private key. The decode overloads read a range of a byte array or a jar file, checked with
 * either a public key or an Authority.
 */
package com.callazo.green.security.license;

import com.callazo.green.security.Authority;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class LicenseProcessor
{
    private static final LicenseProcessor instance;

    static
    {
        try
        {
            instance = (LicenseProcessor) Class.forName("com.callazo.green.security.license.impl.LicenseProcessorImpl").newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Startup exception", e);
        }
    }
    public static LicenseProcessor getInstance()
    {
        return instance;
    }

    public abstract byte[] encode(byte[] keybuffer, short feature, short expiration, PrivateKey signingKey) throws GeneralSecurityException;
    /**
     * offset and size select the slice of buffer to decode.
     */
    public abstract byte[] decode(byte[] buffer, int offset, int size, PublicKey verificationKey) throws GeneralSecurityException;
    /**
     * Takes an Authority instead of a key, so the implementation chooses which verification key
     * applies.
     */
    public abstract InputStream decode(byte[] buffer, int offset, int size, Authority authority) throws IOException, GeneralSecurityException;
    /**
     * Unlike the buffer overloads, this range is given as start and end positions, not offset and
     * size.
     */
    public abstract InputStream decode(File jarFile, int start, int end, Authority authority) throws IOException, GeneralSecurityException;
}
