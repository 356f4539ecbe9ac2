package com.callazo.logicbuilder.userinterface.test.errors;

/**
 * One validation error of a control program as a test script sees it: the program's file name,
 * the error level and the message in the requested language.
 */
public class Error {
    private final String controlProgramName;
    private final String errorLevel;
    private final String message;

    /**
     * All fields are final, so an Error does not change after it is built.
     */
    public Error(String controlProgramName, String errorLevel, String message) {
        this.controlProgramName = controlProgramName;
        this.errorLevel = errorLevel;
        this.message = message;
    }

    public String getControlProgramName() {
        return controlProgramName;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Joins program, level and message with ": ", as in "name: level: message".
        return controlProgramName + ": " + errorLevel + ": " + message;
    }
}
