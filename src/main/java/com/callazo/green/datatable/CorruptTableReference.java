package com.callazo.green.datatable;

/**
 * Describes a table reference file that could not be turned into a usable table reference,
 * so that the problem can be reported to the user.
 */
public interface CorruptTableReference
{
    /**
     * Returns the state of the corrupt table reference.
     *
     * @return State of the corrupt table reference
     */
    CorruptTableReferenceState getCorruptTableReferenceState();


    /**
     * Returns the fully-qualified filename of the corrupt table reference file.
     *
     * @return Fully-qualified file name
     */
    String getCorruptTableFileReference();


    /**
     * Returns the file name of the corrupt table reference file.
     *
     * @return File name
     */
    String getCorruptTableFileBasename();

    /**
     * For diagnostic purposes and other cases where the exception message is needed.  The root reason
     * may provide more information about the corrupted table file.
     *
     * @return Raw exception message from the problem
     */
    String getCorruptTableFileExceptionMessage();

}
