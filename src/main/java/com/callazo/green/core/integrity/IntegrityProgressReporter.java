package com.callazo.green.core.integrity;

/**
 * Receives the problems an IntegrityCheck finds.
 */
public interface IntegrityProgressReporter
{
    /**
     * @param errorNumber the error number (as in CJException), 0 for an unexpected error
     * @param message     what is wrong
     * @param fatal       true when the problem must be fixed before going on
     */
    public void reportError(int errorNumber, String message, boolean fatal);
}
