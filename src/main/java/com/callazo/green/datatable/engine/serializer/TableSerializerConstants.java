/*
 * Holds the format versions and the JSON key strings that TableJsonEncoder writes and
 * TableJsonDecoder reads, so both sides use the same names. Changing a key value makes existing
 * files unreadable under the new name.
 */
package com.callazo.green.datatable.engine.serializer;

public class TableSerializerConstants {
    /**
     * The decoder throws InvalidVersionTableException when a file's "version" differs from this
     * value. A missing "version" is accepted.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * Chooses the hash scheme for new signatures. Verification uses whichever version the file
     * records.
     */
    public static final int CURRENT_SIGNATURE_VERSION = 1;

    public static final String VERSION = "version";
    public static final String SIGNATURE_VERSION = "signature_version";
    public static final String SIGNATURE = "signature";
    public static final String WARNING = "warning";
    /**
     * Written into the signature line. The decoder does not check this value.
     */
    public static final String WARNING_MESSAGE = "DO NOT MODIFY CONTENTS OF THIS FILE";
    public static final String NAME = "name";
    public static final String ORIGINAL_NAME = "original_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String REFERENCE_NAME = "reference_name";
    public static final String SHOW_IN_REPORT_MENU = "show_in_report_menu";
    public static final String EDITABLE = "editable";
    public static final String ROW = "row";
    public static final String COLUMN = "column";
    public static final String WHERE = "where";
    public static final String PROCESSOR = "processor";
    public static final String OUTPUT = "output";
    public static final String PROVIDER = "provider";
    public static final String VARIABLE = "variable";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String PARAMS = "params";
    public static final String CATEGORY = "category";
}
