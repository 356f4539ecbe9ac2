package com.callazo.green.addonsupport.web;

/**
 * Why a web login failed.
 */
public enum LoginFailureType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    LOGIN_ERROR,
    DATABASE_ERROR,
    PASSWORD_TEMPORARY,
    PASSWORD_POLICY_CHANGED,
    PASSWORD_MATCHES_LOGIN,
    PASSWORD_LOCKEDOUT,
    PASSWORD_EXPIRED
}
