package com.callazo.green.core.gcp;

/**
 * <p>Simple container class to hold all of the Gen5 constant values used for the JSON file arrangement
 * and related values.</p>
 */
public class Gen5JSONConstants {
    // JSON constants //
    /**
     * GEN 5 JSON version indexer.
     */
    public static final String JSON_VERSION_KEY = "ver";

    /**
     * GEN 5 JSON Version
     */
    public static final String JSON_VERSION = "0";

    /**
     * GEN 5 JSON Microblock key
     */
    public static final String MICROBLOCKS_KEY = "mbs";

    /**
     * GEN 5 JSON connections key.
     */
    public static final String CONNECTIONS_KEY = "connections";

    /**
     * GEN 5 JSON connections from value indexer.
     */
    public static final String CONNECTION_FROM = "from";

    /**
     * GEN 5 JSON connections to value indexer.
     */
    public static final String CONNECTION_TO = "to";

    /**
     * GEN 5 JSON control program id indexer.
     */
    public static final String CONTROL_PROGRAM_ID = "cpid";

    /**
     * GEN 5 JSON control program name indexer.
     */
    public static final String CONTROL_PROGRAM_NAME = "cpname";

    /**
     * GEN 5 JSON microblock id indexer.
     */
    public static final String MBID = "id";

    /**
     * GEN 5 JSON microblock type indexer.
     */
    public static final String MBTYPE = "type";

    /**
     * GEN 5 JSON microblock version key.
     */
    public static final String MICROBLOCK_VERSION_KEY = "ver";

    /**
     * GEN 5 JSON default microblock version.
     */
    public static final Integer MICROBLOCK_VERSION_DEFAULT = 1;

    /**
     * GEN 5 delimeter for GQL paths.
     */
    public static final String GQLPATH_DELIMETER = "/";
}
