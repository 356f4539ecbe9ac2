package com.callazo.green.core.field;

import com.callazo.green.common.foundation.permissions.SummaryMarker;

/**
 * Thrown when a permissions error occurs during field access.
 */
public class NoPermissionsException extends FieldAccessException {
    /**
     * Detail for the permissions error; may be null, since the constructors store whatever is
     * passed.
     */
    SummaryMarker marker;
    /**
     * Constructor
     * @param msg description
     * @param marker summary marker to provide detail
     */
    public NoPermissionsException(String msg, SummaryMarker marker) {
        super(msg);
        this.marker = marker;
    }

    /**
     * Constructor
     * @param msg description
     * @param marker summary marker to provide detail
     * @param cause exception that caused this exception to be thrown.
     */
    public NoPermissionsException(String msg, SummaryMarker marker, Throwable cause) {
        super(msg, cause);
        this.marker = marker;
    }

    /**
     * Returns the summary marker for the permissions error.
     * @return the summary marker
     */
    public SummaryMarker getMarker() {
        return marker;
    }
}
