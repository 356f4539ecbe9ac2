package com.callazo.green.encryptpermissions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Entry point for reading content the product stores enciphered (archive entries named "_z",
 * enciphered logic sources). Neither the cipher nor its key is part of this source, so every
 * enciphered stream is refused with an IOException; callers that accept plain content fall back
 * to it.
 */
public class CipherUtility
{
    /**
     * No instances; only the static entry points are used.
     */
    private CipherUtility()
    {
    }

    /**
     * @throws IOException always: enciphered content cannot be read in this build
     */
    public static InputStream decrypt(InputStream cipheredStream) throws IOException
    {
        // The given stream is neither read nor closed here; the caller still owns it.
        throw new IOException("Enciphered content cannot be read: no cipher in this build");
    }

    /**
     * @throws IOException always: enciphered content cannot be read in this build
     */
    public static InputStream decryptStream(InputStream cipheredStream, String keyName) throws IOException
    {
        // The key name is put in the message so the log shows which stream was refused.
        throw new IOException("Enciphered content (" + keyName + ") cannot be read: no cipher in this build");
    }
}
