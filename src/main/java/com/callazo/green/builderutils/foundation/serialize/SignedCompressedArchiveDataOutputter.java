package com.callazo.green.builderutils.foundation.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * A compressed archive that also carries the SHA digest of every entry, stored as properties in the
 * entry SignedZipStreamDataOutputter.SIGNATURES (entry name to hex digest), so a reader can tell
 * whether entries were changed.
 */
public class SignedCompressedArchiveDataOutputter extends CompressedArchiveDataOutputter
{
    private final MessageDigest digest;
    private final Properties signatures = new Properties();

    public SignedCompressedArchiveDataOutputter(OutputStream outputStream) throws NoSuchAlgorithmException
    {
        super(outputStream);
        // Standard providers map "SHA" to SHA-1. digest() resets the instance after each call, so
        // one instance serves every entry.
        digest = MessageDigest.getInstance("SHA");
    }

    @Override
    public void writeEntry(String name, byte[] buffer) throws Exception
    {
        // the signatures entry is reserved; it is only written by close()
        if (SignedZipStreamDataOutputter.SIGNATURES.equals(name))
        {
            // A caller's entry with this name is dropped silently; it is not an error.
            return;
        }
        super.writeEntry(name, buffer);
        // The digest is taken over the uncompressed bytes. A duplicate name has already thrown in
        // super, so no signature is recorded for it.
        signatures.setProperty(name, toHex(digest.digest(buffer)));
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            signatures.store(byteArrayOutputStream, null);
            // Calls super to get past the reserved-name check. It must run before super.close(),
            // which lays out all entries.
            super.writeEntry(SignedZipStreamDataOutputter.SIGNATURES, byteArrayOutputStream.toByteArray());
        }
        catch (IOException e)
        {
            // IOExceptions pass through unchanged; other exceptions from writeEntry are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
        super.close();
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking keeps the byte from sign-extending. Example: (byte) -1 gives "ff", not
            // "ffffffff", and 0x0A gives "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
