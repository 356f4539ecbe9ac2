package com.callazo.green.common.salamander;

/**
 * Authentication types asked of the remote (Salamander web service) authenticator; A grants the
 * right to override restrictions.
 */
public enum DominoPrivilege
{
    A
}
