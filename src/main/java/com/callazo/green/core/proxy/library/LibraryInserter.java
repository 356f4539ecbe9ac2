package com.callazo.green.core.proxy.library;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Write-side view of a library; implementations generally require the library to be opened in
 * write mode.
 */
public interface LibraryInserter
{
    /**
     * Returns an OutputStream to which the description XML to be appended to this
     * library's ZIP file must be written.
     * @throws LibraryCreationException if an error occurs creating the output steam
     */
    public OutputStream getStructureOutputStream()
        throws LibraryCreationException;

    /**
     * Inserts a new component in the library. A component is a tuple of objects,
     * including the original delivery name (any functional name for the component tuple),
     * the type of component, and a List of one or more source files comprising the component.
     * @param  type the type of component
     * @param  name the original delivery name for the component
     * @param  files a List of objects providing access to the source files of the component
     * @throws LibraryCreationException thrown if a problem occurs during library insertion
     */
    public void insertComponent(ComponentType type, String name, List<File> files)
        throws LibraryCreationException;

    /**
     * Adds an XSL file to the library's shared XSL area.
     */
    public void insertXsl(File file)
        throws LibraryCreationException;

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
     * Returns a stream whose content becomes the named archive entry.
     */
    public OutputStream getInsertStream(String name)
        throws LibraryCreationException;
}
