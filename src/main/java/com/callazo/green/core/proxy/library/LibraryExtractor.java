package com.callazo.green.core.proxy.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Read-side view of a library; implementations generally require the library to be opened in read
 * mode.
 */
public interface LibraryExtractor
{
    public InputStream getStructure()
        throws LibraryInvalidException;

    /**
     * Extract the components (with reconciliation) of this item to their configured locations and
     * return a list of components which were unable to be extracted to their configured location.
     * Components whose local files have changed are not overwritten and are
     * added to the returned list.
     *
     * @throws LibraryExtractionException if an error occurs during file extraction
     * @return The list of components for which reconciling resulted in no extraction.
     */
    public List extractAndReconcileComponents()
        throws LibraryExtractionException;

    /**
     * Extracts the files associated with the specified components to
     * their configured locations.
     * @param componentList a List containing valid Libraries.Component objects for
     * this Library
     * @throws LibraryExtractionException if an error occurs during file extraction
     */
    public void extractComponents(List<Library.Component> componentList)
        throws LibraryExtractionException;

    /**
     * Returns the type of this library
     * @return the type of this library
     */
    public Library.Type getType();

    /**
     * Returns the version number for this library
     * @return the version number for this library
     */
    public int getVersion();

    /**
     * Returns an InputStream from which the contents of the specified XSL in this library's
     * ZIP file is available
     * @param name the file name of the XSL, including the ".xsl" extension
     */
    public InputStream getXsl(String name)
        throws LibraryInvalidException;


    /**
     * Opens the named archive entry directly, with no entry-name prefix applied.
     */
    public InputStream getEntryInputStream(String name)
            throws IOException;

    /**
     * Extract the key files from this library to their configured location.
     */
    public void extractKeyFiles();
}
