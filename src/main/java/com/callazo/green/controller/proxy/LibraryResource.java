/*
 * Fixed message texts and MessageFormat patterns for the library classes; {n} marks an argument
 * and two single quotes print one. For example, LIBRARY_IMPORT_CONFLICT_DETAILS with old value 5
 * and new value 7 gives "Original value: '5'. New Value: '7'".
 */
package com.callazo.green.controller.proxy;

public class LibraryResource {

    ///////////////////////////////////////////////////////////////////
    //      Library errors
    ///////////////////////////////////////////////////////////////////

    public static final String WRONG_LIBRARY_VERSION =
            "The version of this library is not supported by the current version.";

    ///////
    //Library entry menu text
    ///////

    public static final String LIBRARY_ENTRY_MENU_ITEM_TEXT =
            "{0}: {1}";


    ///////////////////////////////////////////////////////////////////
    //      Import conflict
    ///////////////////////////////////////////////////////////////////

    public static final String LIBRARY_IMPORT_CONFLICT_DETAILS = "Original value: ''{0}''. New Value: ''{1}''";

    ///////////////////////////////////////////////////////////////////
    //      Library Archive Errors
    ///////////////////////////////////////////////////////////////////

    public static final String SYSFRAG_FILE_NOT_FOUND = "The clipping ''{0}'' was not found.";
    /**
     * Filled with the exception message when an archive cannot be opened as a valid clipping
     * library.
     */
    public static final String SYSFRAG_INVALID_ERROR = "The clipping is invalid. Reason: {0}";
    /**
     * Returned by LibraryUtility.addZipToInfo when the archive's version differs from the server
     * revision.
     */
    public static final String WRONG_SYSFRAG_VERSION =
            "Clippings can only be imported into the same SiteBuilder version from which they were exported.";

    ///////////////////////////////////////////////////////////////////
    //      Library components
    ///////////////////////////////////////////////////////////////////
    public static final String LIBRARY_COMPONENT_FORMATTING="{0} ({1})";

    ///////////////////////////////////////////////////////////////////
    //      Clipping Events
    ///////////////////////////////////////////////////////////////////
    public static final String SELECT_EVENT_TEMPLATES_PARSE_ERROR = "Unable to import selected alarm templates (Reason: {0}).";
}
