/*
 * Holds the context tag numbers used to encode Gen5 read and write requests and to decode their
 * responses. Numbers repeat because a context tag is only read inside its enclosing construct.
 */
package com.callazo.green.core.comm.gen5;

@SuppressWarnings("NumericCastThatLosesPrecision")
public class Gen5Constants {
    /**
     * Tag 0 carries the set id at the start of both read and write requests.
     */
    public static final int CONTEXT_CP_NUMBER = 0;
    public static final int CONTEXT_SAVE_REQUEST = 1;


    // Request Read and Write
    public static final int CONTEXT_REQUEST_GROUP_LIST_WRITE = 1;
    /**
     * A full read puts its group list under 2 after the save flag; a follow-up read sends 3 with
     * the earlier request id instead.
     */
    public static final int CONTEXT_REQUEST_GROUP_LIST_READ = 2;
    public static final int CONTEXT_REQUEST_READ_REQ_ID = 3;

    //Group Types
    public static final int CONTEXT_REQUEST_GROUP_TYPE = 4;

    // Context Group
    public static final int CONTEXT_GROUP_PATH_BINARY = 0;
    /**
     * Inside a group, 0 or 1 tells a number-list path from a string path, and the decoder picks
     * the variant from this tag; 2 brackets the property ids and 3 is the recurse flag.
     */
    public static final int CONTEXT_GROUP_PATH_STRING = 1;
    public static final int CONTEXT_GROUP_PROPERTY_REFS = 2;
    public static final int CONTEXT_GROUP_RECURSE = 3;
    public static final int CONTEXT_GROUP_WRITE_PROPERTY_VALUES = 2;
    public static final int CONTEXT_GROUP_CONTENT_PROPERTIES = 1;
    public static final int CONTEXT_GROUP_CONTENT_ERROR = 2;
    public static final int CONTEXT_GROUP_CONTENT_CHILDREN = 3;

    // Context Child
    public static final int CONTEXT_CHILD_DEFINITION = 0;
    public static final int CONTEXT_PROPERTY_WRITE = 2;
    public static final int CONTEXT_CHILD_WRITE = 3;

    //Group Refs
    public static final int CONTEXT_PROPERTY_REF = 0;
    public static final int CONTEXT_PROPERTY_VALUE = 1;
    public static final int CONTEXT_PROPERTY_ERROR = 2;

    // Read Response
    public static final int CONTEXT_READ_RESPONSE = 0;
    public static final int CONTEXT_READ_RESPONSE_ERROR = 1;
    public static final int CONTEXT_READ_RESPONSE_GROUP_LIST = 0;
    public static final int CONTEXT_READ_RESPONSE_REQUEST_ID = 1;
    public static final int CONTEXT_READ_RESPONSE_PARSTAMP = 2;

    // Write Response
    public static final int CONTEXT_WRITE_RESPONSE_GROUP_ERRORS = 0;
    public static final int CONTEXT_WRITE_RESPONSE_ERROR = 1;
    public static final int CONTEXT_WRITE_RESPONSE_PARSTAMP = 2;

    // Application Tag Values
    private static final int BACNET_UNS_TYPE = 2;
    private static final int BACNET_STRING_TYPE = 7;
}
