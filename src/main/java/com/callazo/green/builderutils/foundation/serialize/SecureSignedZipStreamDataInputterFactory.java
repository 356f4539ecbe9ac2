package com.callazo.green.builderutils.foundation.serialize;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

/**
 * Opens signed zip files (views, equipment) for reading; the entries are read into memory and the
 * file is closed again.
 */
public class SecureSignedZipStreamDataInputterFactory
{
    public SecureSignedZipStreamDataInputter create(File file, SignedZipStreamInputterInteraction interaction)
            throws IOException, NoSuchAlgorithmException
    {
        // The entries are read into memory by the constructor, so the zip can be closed as soon as
        // it returns. The zip is also closed if the constructor throws.
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        }
    }
}
