package com.callazo.salamander.foundation;

/**
 * A message interface for displaying messages to the user as well as displaying the errors.
 * For swing programs, this may show "toast" messages or for command-lines, it may just print to the stdout.
 * 
 */

public interface SalMessage {
    /**
     * A status message. This is the message that might show up on a splash screen or progress indicator
     * @param message The status message to relay to the user.  Must be i18n ready
     */
    @SuppressWarnings("EmptyMethod")
    public void receiveStatus(String message);

    /**
     * A error message. This is the message that might show up on a error dialog, error stdout, or some other place
     * @param message The error message to relay to the user.  Must be i18n ready
     */
    @SuppressWarnings("EmptyMethod")
    public void receiveError(String message);
}
