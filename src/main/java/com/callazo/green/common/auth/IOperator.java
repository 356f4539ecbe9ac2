package com.callazo.green.common.auth;

/**
 * A signed-in operator, as seen by the security code: the name used to log in and the name shown.
 */
public interface IOperator
{
    /**
     * The name typed at login; the display name may differ.
     */
    String getLoginName();

    String getDisplayName();

    /**
     * @return the password as stored (encrypted), for passing on to a fail-over server
     */
    String getEncryptedPassword();
}
