package com.callazo.green.common;

import java.io.File;

/**
 * Receives the problems a {@link SourceFileInflatorDeflator} meets, and decides whether an
 * existing file may be overwritten.
 */
public interface SourceFileInflatorDeflatorInteraction
{
    void reportFileIsNotCorrectType(File sourceFile);

    void reportFileSignatureIsInvalid(File sourceFile);

    /**
     * Returning false means the existing output file must be left as it is.
     */
    boolean shouldOverwriteFile(File outputFile);

    void reportUnknownError(Exception e);
}
