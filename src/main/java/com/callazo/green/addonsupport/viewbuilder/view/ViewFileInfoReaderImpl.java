/*
 * Reads a view file from disk into a ViewFileInfo. It first checks that the path exists, then
 * opens the file as a signed zip through the inputter factory and passes the inputter to a fresh
 * ViewFileBuilder from the factory. A missing path gives FileNotFoundException. A file that opens
 * but yields no view info gives InvalidViewFileException. The inputter is closed when reading
 * ends, whether it succeeds or throws.
 */
package com.callazo.green.addonsupport.viewbuilder.view;

import com.callazo.green.builder.addonsupport.view.ViewFileBuilder;
import com.callazo.green.builder.addonsupport.view.ViewFileBuilderFactory;
import com.callazo.green.builder.addonsupport.view.ViewFileReaderInteraction;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class ViewFileInfoReaderImpl implements ViewFileInfoReader {
    private ViewFileBuilderFactory viewFileBuilderFactory;
    private SecureSignedZipStreamDataInputterFactory secureSignedZipStreamDataInputterFactory;

    public ViewFileInfoReaderImpl(ViewFileBuilderFactory viewFileBuilderFactory,
                                  SecureSignedZipStreamDataInputterFactory secureSignedZipStreamDataInputterFactory) {
        this.viewFileBuilderFactory = viewFileBuilderFactory;
        this.secureSignedZipStreamDataInputterFactory = secureSignedZipStreamDataInputterFactory;
    }

    /**
     * Throws FileNotFoundException for a missing path; a file that cannot be opened as a signed
     * archive, or holds no readable view, gives InvalidViewFileException.
     */
    public ViewFileInfo read(File viewFile) throws InvalidViewFileException, FileNotFoundException {
        // The existence check comes first so that a missing path is reported apart from a file
        // with bad content.
        verifyFileExists(viewFile);

        // The inputter may be null here; try-with-resources skips closing a null resource, and the
        // builder then reports null.
        try (DataInputter dataInputter = getDataInputter(viewFile)) {
            // The builder gives null for a null inputter and for a missing or unparsable view.
            ViewFileInfo viewFileInfo = parseDataInputter(dataInputter);
            if (viewFileInfo == null)
                throw new InvalidViewFileException();
            return viewFileInfo;
        }
    }

    private ViewFileInfo parseDataInputter(DataInputter dataInputter) throws InvalidViewFileException {
        ViewFileBuilder viewFileBuilder = viewFileBuilderFactory.create(dataInputter);
        return viewFileBuilder.populate();
    }

    private void verifyFileExists(File viewFile) throws FileNotFoundException {
        if (!viewFile.exists())
            throw new FileNotFoundException(viewFile.getAbsolutePath());
    }

    /**
     * Failures opening the archive, including an unavailable digest or signature algorithm, become
     * null. read then reports them as InvalidViewFileException, not as IOException.
     */
    private DataInputter getDataInputter(File viewFile) {
        ViewFileReaderInteraction interaction = new ViewFileReaderInteraction();
        try {
            return secureSignedZipStreamDataInputterFactory.create(viewFile, interaction);
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
