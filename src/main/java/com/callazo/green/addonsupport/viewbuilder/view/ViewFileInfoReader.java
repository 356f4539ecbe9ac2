package com.callazo.green.addonsupport.viewbuilder.view;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.FileNotFoundException;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Provides read access to the user's saved view files through a common interface.</p>
 */
public interface ViewFileInfoReader {

    /**
     * Load the information about a view file.
     *
     * @param file the file to read
     * @return an interface for querying the contents of the file.
     * @throws InvalidViewFileException if the file is not a valid view file.
     * @throws FileNotFoundException if the file is not found.
     */
    ViewFileInfo read(File file) throws InvalidViewFileException, FileNotFoundException;

    /**
     * Returns a reader for view information.
     */
    @NotNull
    static ViewFileInfoReader getViewFileInfoReader(){
        // The instance comes from the application context, not from a constructor; the cast is
        // needed because getBean's shown use returns an untyped object. Callers should fetch it
        // through this method rather than creating their own implementation.
        return ApplicationContextFactory.getBean(ViewFileInfoReader.class);
    }
}
