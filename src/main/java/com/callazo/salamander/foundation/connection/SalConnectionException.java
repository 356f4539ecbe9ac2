package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.foundation.types.Sal;

/**
 * Thrown when a SAL connection cannot be created or used: a missing, invalid, unlicensed or
 * renamed SAL file, or an unreachable SAL database. May carry the SAL, connection type and
 * preferences the connection was asked for.
 */
public class SalConnectionException extends SalException {
    /**
     * These three are set only by the four-argument constructor and stay null with the others.
     */
    private Sal sal;
    private SalConnectionType connectionType;
    private SalPreferences salPreferences;

    public SalConnectionException(String message) {
        super(message);
    }

    public SalConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SalConnectionException(String message, Sal sal, SalConnectionType connectionType, SalPreferences salPreferences) {
        // The SAL and type appear through their toString, e.g. "... (sal: ..., connection type:
        // DATABASE)", and either may print as null.
        super(message + " (sal: " + sal + ", connection type: " + connectionType + ")");
        this.sal = sal;
        this.connectionType = connectionType;
        this.salPreferences = salPreferences;
    }

    public Sal getSal() {
        return sal;
    }

    public SalConnectionType getConnectionType() {
        return connectionType;
    }

    public SalPreferences getSalPreferences() {
        return salPreferences;
    }
}
