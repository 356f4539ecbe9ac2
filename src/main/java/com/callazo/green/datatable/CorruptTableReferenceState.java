package com.callazo.green.datatable;

/**
 * Corrupt table references are file-based table references that do not meet the criteria for building
 * a dataTable component.
 */
public enum CorruptTableReferenceState
{
    /**
     * File name is invalid.
     */
    InvalidFileName,

    /**
     * File content cannot be parsed into a Json object.
     */
    ParseError,

    /**
     * The file has a signature that does not match the expected signature.
     */
    SignatureMismatch,

    /**
     * File does not have a signature.
     */
    SignatureMissing,

    /**
     * File has a signature but the signature version is invalid.
     */
    SignatureVersionInvalid,

    /**
     * File has a signature but it is for an unrecognized type.
     */
    UnrecognizedVersion,

    /**
     * Provider for building a dataTable component is not found for the type of dataTable component.
     */
    ProviderNotFound,

    /**
     * An unrecognized error for a table reference, if this is used too much a specific state should be added for the error.
     */
    UnrecognizedError,

    /**
     * The lone semicolon ends the constant list, so new states can be added above it without
     * editing the previous line.
     */
    ;

}
