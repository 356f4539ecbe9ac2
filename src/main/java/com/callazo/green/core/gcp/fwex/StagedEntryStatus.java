/*
 * Maps a status string's first character, '0' to '5', to a staged entry state. For the ERROR state
 * ('4'), the number after the second character is read as an error kind.
 */
package com.callazo.green.core.gcp.fwex;

public enum StagedEntryStatus
{
    CREATED,
    DOWNLOADED,
    VERIFYING,
    VERIFIED,
    ERROR,
    RUNNING;

    public static boolean isRecoverableError(final String responseString)
    {
        return getErrorType(responseString).isRecoverableError();
    }

    public String getKey()
    {
        return String.valueOf(this.ordinal());
    }

    public boolean isValidFile()
    {
        // Only VERIFIED and RUNNING count as a valid file.
        return this == VERIFIED || this == RUNNING;
    }

    public static StagedEntryStatus getStatus( String value )
    {
        if( value != null && value.length() > 0 )
        {
            char status = value.charAt( 0 );
            if( status == '0' )
                return CREATED;
            else if( status == '1' )
                return DOWNLOADED;
            else if( status == '2' )
                return VERIFYING;
            else if( status == '3' )
                return VERIFIED;
            else if( status == '4' )
                return ERROR;
            else if( status == '5' )
                return RUNNING;
        }
        // Null, empty, or an unrecognised first character all give VERIFIED.
        return VERIFIED;
    }

    public static StagedEntryErrorType getErrorType( String value )
    {
        if( value != null && value.length() > 0 )
        {
            char status = value.charAt( 0 );
            if( status == '4' )
            {
                // The status character and one following character are skipped. For example "4x3"
                // gives 3, which is INVALID_BUNDLE. A value of just "4" throws
                // StringIndexOutOfBoundsException, and a non-numeric tail throws
                // NumberFormatException.
                String type = value.substring( 2 );
                int ordinal = Integer.parseInt( type );
                // Any ordinal of 6 or more maps to UNEXPECTED_FILE_ERROR.
                if (ordinal >= StagedEntryErrorType.values().length)
                    return StagedEntryErrorType.UNEXPECTED_FILE_ERROR;
                return StagedEntryErrorType.values()[ordinal];
            }
        }
        // Null, empty, or any status other than '4' gives NO_ERROR.
        return StagedEntryErrorType.NO_ERROR;
    }

}
