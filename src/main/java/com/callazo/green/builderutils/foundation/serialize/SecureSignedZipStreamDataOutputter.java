package com.callazo.green.builderutils.foundation.serialize;

import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipOutputStream;

/**
 * The signed zip outputter of the current file formats, which can also be asked to store entries in
 * protected (enciphered) form. No protection key or cipher is part of this build, so cipherEntry
 * refuses: a protected entry is never written as plain data under a protected name. Plain entries
 * are written and signed as by SignedZipStreamDataOutputter.
 */
public class SecureSignedZipStreamDataOutputter extends SignedZipStreamDataOutputter implements DataOutputterEx
{
    public SecureSignedZipStreamDataOutputter(ZipOutputStream zipOutputStream) throws NoSuchAlgorithmException
    {
        super(zipOutputStream);
    }

    /**
     * @throws UnsupportedOperationException always, as no entry protection is available
     */
    public void cipherEntry(String name, byte[] buffer) throws Exception
    {
        // Throwing rather than falling back to writeEntry keeps protected content from being
        // stored as plain data. Inside DataIOUtility.writeOut this stops the whole copy at the
        // first protected entry.
        throw new UnsupportedOperationException("Entry protection is not available: " + name + " was not written");
    }
}
