/*
 * Holds a library's format version, which is set once in the constructor and only read afterward.
 */
package com.callazo.logicbuilder.foundation.microblock;

public class LibraryVersionInfo
{
    private int libraryFormatVersion;
    
    public LibraryVersionInfo(int libraryFormatVersion)
    {
        this.libraryFormatVersion = libraryFormatVersion;
    }

    public int getLibraryFormatVersion()
    {
        return libraryFormatVersion;
    }
}
