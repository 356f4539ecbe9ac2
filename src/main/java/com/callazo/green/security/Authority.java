/*
 * Kinds of authority that callers check files or licenses against.
 */
package com.callazo.green.security;

public enum Authority
{
    ADDON,
    ADDON_LICENSE,
    BUILTIN,
    UPDATE, 
    USER_SIGNED_ADDON, 
    BUILTIN_LICENSE,
}
