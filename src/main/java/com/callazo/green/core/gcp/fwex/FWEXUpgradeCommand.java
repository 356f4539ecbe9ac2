/*
 * Lists the upgrade request codes; the numeric value is what the command task encodes into its
 * request, and the label is what toString returns.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.CJException;

/**
 * FWEX upgrade command request codes.
 */
public enum FWEXUpgradeCommand
{
    PREPARE(0, "PREPARE"),
    APPLY(1, "APPLY"),
    CLEAR_MEMORY(2, "CLEAR MEMORY"),
    DONE(3, "DONE"),

    GET_STAGING_STATUS(4, "GET_STAGING_STATUS"),
    SETUP_STAGING_AREA(5, "SETUP_STAGING_AREA"),
    START_BACKGROUND_DOWNLOAD(6, "START_BACKGROUND_DOWNLOAD"),
    END_BACKGROUND_DOWNLOAD(7, "END_BACKGROUND_DOWNLOAD"),
    START_FILE(8, "START_FILE"),
    END_FILE(9, "END_FILE"),
    VERIFY_FILE(10, "VERIFY_FILE"),
    GET_FILE_STATUS(11, "GET_FILE_STATUS"),
    INSTALL(12, "INSTALL"),
    START_DRIVER_CP_DOWNLOAD(13, "START_DRIVER_CP_DOWNLOAD"),
    /**
     * Codes 14 through 19 are not assigned to any constant.
     */
    FORMAT(20, "FORMAT");

    private final int value;
    private final String name;

    FWEXUpgradeCommand(int value, String name)
    {
        this.value = value;
        this.name = name;
    }

    /**
     * The label can differ from the constant name; e.g. CLEAR_MEMORY prints as "CLEAR MEMORY".
     */
    public String toString() { return name; }
    public int getValue()
    {
        return value;
    }

    /**
     * Searches the constants one by one; any unlisted code, such as 15, throws CJException instead
     * of returning null.
     */
    public static FWEXUpgradeCommand getCommand(int value) throws CJException
    {
        for(FWEXUpgradeCommand cmd : FWEXUpgradeCommand.values())
        {
            if (cmd.value == value)
                return cmd;
        }

        throw new CJException("Invalid FWEXUpgradeCommand given.");
    }
}
