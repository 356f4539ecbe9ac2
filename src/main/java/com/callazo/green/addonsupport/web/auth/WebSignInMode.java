package com.callazo.green.addonsupport.web.auth;

/**
 * Indicates the currently enabled sign-in mode for the web.
 */
public enum WebSignInMode
{
    /**
     * Standard username and password single machine sign-in.
     */
    LOCAL,
    /**
     * System employs a single sign-on mechanism
     */
    SINGLE_SIGN_ON
}
