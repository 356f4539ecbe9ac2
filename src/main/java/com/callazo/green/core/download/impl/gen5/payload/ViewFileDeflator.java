/*
 * Returns the deflated bytes of a view file by delegating to a SourceFileInflatorDeflator, by
 * default the view builder's, and passing one reused interaction object that records its reports.
 * A CJException is caught, logged at debug level with the path and stack trace, and turned into
 * null; any other exception reaches the caller. EntryWriter keeps one instance in a final field,
 * so the same interaction object sees every view file that EntryWriter writes.
 */
package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.green.builder.foundation.ViewBuilderSourceFileInflatorDeflator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides byte content of file to add to ZIP file.
 *
 */

// TODO Handle error cases
public class ViewFileDeflator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewFileDeflator.class);

    private final SourceFileInflatorDeflator inflatorDeflator;
    /**
     * One object serves all calls: once incorrectFileType, invalidSignature or error is set, it
     * stays set for every later file.
     */
    private final ViewFileInflatorDeflatorInteraction inflatorDeflatorInteraction;

    public ViewFileDeflator() {
        this(new ViewBuilderSourceFileInflatorDeflator(), new ViewFileInflatorDeflatorInteraction());
    }

    /**
     * Takes both collaborators directly, so the deflator and the report sink can be replaced.
     */
    ViewFileDeflator(
        SourceFileInflatorDeflator inflatorDeflator,
        ViewFileInflatorDeflatorInteraction inflatorDeflatorInteraction
    ) {
        this.inflatorDeflator = inflatorDeflator;
        this.inflatorDeflatorInteraction = inflatorDeflatorInteraction;
    }

    /** Deflate the file and return its bytes
     *
     * @param filePath Path to deflate
     * @return deflated bytes, or null if deflating failed
     */
    byte[] deflate(Path filePath) {
        try {
            return inflatorDeflator.deflate(filePath.toFile(), inflatorDeflatorInteraction);
        } catch (CJException e) {
            LOGGER.debug("Failed to deflate view file {}", filePath, e);
            return null;
        }
    }

    // Records problems reported while deflating
    static class ViewFileInflatorDeflatorInteraction implements SourceFileInflatorDeflatorInteraction {
        boolean incorrectFileType;
        boolean invalidSignature;
        Exception error;

        @Override
        public void reportFileIsNotCorrectType(File sourceFile) {
            incorrectFileType = true;
        }

        @Override
        public void reportFileSignatureIsInvalid(File sourceFile) {
            invalidSignature = true;
        }

        @Override
        public boolean shouldOverwriteFile(File outputFile) {
            // Always lets the deflator overwrite an existing output file.
            return true;
        }

        @Override
        public void reportUnknownError(Exception e) {
            error = e;
        }
    }
}
