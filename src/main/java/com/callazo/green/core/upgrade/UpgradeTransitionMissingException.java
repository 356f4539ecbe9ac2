package com.callazo.green.core.upgrade;

/**
 * Raised when no upgrade file leads from the system version to the running version.
 */
public class UpgradeTransitionMissingException extends UpgradeException
{
    /**
     * Only a message constructor: this case has no underlying cause.
     */
    public UpgradeTransitionMissingException(final String msg)
    {
        super(msg);
    }
}
