package com.callazo.green.common;

import java.io.File;

/**
 * Converts a source file of one kind (logic, view, equipment, driver...) between the file an
 * editor works on and the bytes kept in the system database or sent to a device. Problems with a
 * file are reported to the {@link SourceFileInflatorDeflatorInteraction}.
 */
public interface SourceFileInflatorDeflator
{
    /** Prepares for a series of inflate calls. */
    void initializeForInflate() throws CJException;

    /** Writes the file made from the stored bytes. */
    void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction)
        throws CJException;

    /** The stored bytes of the file. */
    byte[] deflate(File fileToDeflate, SourceFileInflatorDeflatorInteraction interaction) throws CJException;

    /** The signature that tells which version of the file a device was loaded with. */
    String getDownloadSignature(File file) throws CJException;

    /** Releases what initializeForInflate took. */
    void shutdown();

    /**
     * Protects a file that was made from a downloaded version against changes: by default it is
     * made read-only. Kinds whose files need no protection return false.
     *
     * @return true if the file is now locked
     */
    default boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction)
    {
        // setReadOnly returns false when the file does not exist or the attribute cannot be set,
        // and callers then see the file as not locked. The default makes no use of the
        // interaction.
        return file.setReadOnly();
    }
}
