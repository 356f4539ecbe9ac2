/*
 * Produces the deflated bytes of a touch-view screen file by delegating to a
 * SourceFileInflatorDeflator, by default the touch-view one, together with an interaction object
 * that receives its reports. A CJException during deflation is logged at debug level and turned
 * into a null result, so callers see that failure only as null; other exceptions propagate. The
 * interaction object is created once per deflator and reused for every file that deflator handles.
 */
package com.callazo.green.core.download.impl.gen5.payload;

import com.callazo.green.builder.foundation.TouchViewSourceFileInflatorDeflator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides byte content of a TouchView file to be added to ZIP file.
 *
 */

// Analogous to ViewFileDeflator
public class TouchViewFileDeflator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TouchViewFileDeflator.class);

    private final SourceFileInflatorDeflator inflatorDeflator;
    /**
     * Shared by every deflate call on this instance, so a flag set for one file stays set for
     * later files.
     */
    private final TouchViewFileInflatorDeflatorInteraction inflatorDeflatorInteraction;

    public TouchViewFileDeflator() {
        this(new TouchViewSourceFileInflatorDeflator(), new TouchViewFileInflatorDeflatorInteraction());
    }

    TouchViewFileDeflator(
        SourceFileInflatorDeflator inflatorDeflator,
        TouchViewFileInflatorDeflatorInteraction inflatorDeflatorInteraction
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
            // SLF4J treats the trailing exception as the throwable, so its stack trace is logged
            // after the path fills the placeholder.
            LOGGER.debug("Failed to deflate view file {}", filePath, e);
            return null;
        }
    }

    // Records problems reported while deflating
    static class TouchViewFileInflatorDeflatorInteraction implements SourceFileInflatorDeflatorInteraction {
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
            // Lets the deflator overwrite any output file it asks about.
            return true;
        }

        @Override
        public void reportUnknownError(Exception e) {
            error = e;
        }
    }
}
