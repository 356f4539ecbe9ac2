package com.callazo.green.common.foundation.touchview;

/**
 * Stand-in for the cipher of the product's hidden TouchView entries (the "_t" entries). That
 * format hides the product's own resources and is not provided here: both directions refuse, so
 * a file with hidden entries is reported as unreadable instead of being read wrongly, and nothing
 * is written in a format no reader could open. Plain entries are not affected.
 */
public class TeaByteEncryptor
{
    /**
     * @throws UnsupportedOperationException always
     */
    public byte[] encrypt(byte[] plainBytes)
    {
        // Refusing here stops the write before any hidden entry is produced.
        throw new UnsupportedOperationException("Writing hidden (\"_t\") TouchView entries is not supported");
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public byte[] decrypt(byte[] hiddenBytes)
    {
        // Callers get an unchecked exception rather than wrongly decoded bytes.
        throw new UnsupportedOperationException("Reading hidden (\"_t\") TouchView entries is not supported");
    }
}
