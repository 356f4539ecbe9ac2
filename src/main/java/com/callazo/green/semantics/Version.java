package com.callazo.green.semantics;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

/**
 * This version model class is designed to JSON serialize itself and provide the capability to perform rudimentary
 * comparisons between {@link Version} objects in order to determine if the object is capable of being used
 * with the current application code.
 *
 * The current version scheme is based on the convenient Major.Minor consisting of one or more numeric digits
 * separated by a period.
 */
public class Version
{
    /**
     * The file name the version is serialized under.
     */
    public static final String VERSION_FILE_NAME = "version.json";

    private static final String CURRENT_VERSION = "1.0";
    private static final String MAJOR_MINOR_SPLITTER = "\\.";

    /**
     * Defaults to CURRENT_VERSION when the no-argument constructor is used and JSON supplies no
     * value.
     */
    private String version= CURRENT_VERSION;

    /**
     * The JSON creator binds the "version" property.
     */
    public Version(@JsonProperty("version") @NotNull String version)
    {
        this.version = version;
    }

    /**
     * Required for serialization
     */
    public Version()
    {
    }

    @NotNull
    public String getVersion()
    {
        return version;
    }

    /**
     *
     * @param isSupportedVersion is supported version for a specific function
     * @return true if the current major number is not less than that of isSupportedVersion,
     *         false if it is less or a version is not in the expected format
     */
    public boolean isSupportedVersion(@NotNull Version isSupportedVersion)
    {
        try
        {
            int compareMajorNumber = getMajorNumber().compareTo(isSupportedVersion.getMajorNumber());
            // Integer.compareTo yields only -1, 0 or 1, so != -1 means greater than or equal.
            return compareMajorNumber != -1;
        }
        catch(NumberFormatException e)
        {
            // A major part that is not numeric, such as "x.1", makes the version unsupported.
            return false;
        }
    }

    /**
     * Gets the major number in the major.minor version scheme
     * @return Integer
     * @throws NumberFormatException Thrown when version number is not in the expected major.minor format
     */
    @JsonIgnore
    @NotNull
    private Integer getMajorNumber() throws NumberFormatException
    {
        // Takes the text before the first period. For example, "12.3" gives 12, and "7" with no
        // period gives 7.
        return Integer.parseInt(version.split(MAJOR_MINOR_SPLITTER)[0]);
    }

    /**
     * Gets the minor number in the major.minor version scheme
     * @return Integer
     * @throws NumberFormatException Thrown when version number is not in the expected major.minor format
     */
    @JsonIgnore
    @NotNull
    private Integer getMinorNumber() throws NumberFormatException
    {
        return Integer.parseInt(version.split(MAJOR_MINOR_SPLITTER)[1]);
    }
}
