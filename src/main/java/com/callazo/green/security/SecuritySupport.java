/*
 * Holds one process-wide security checker, created by reflection from a fixed class name when this
 * class initializes. Callers reach it through getInstance; if loading fails, the RuntimeException
 * turns class initialization into an error.
 */
package com.callazo.green.security;

import java.io.File;
import java.io.IOException;

public abstract class SecuritySupport
{
    private static final SecuritySupport instance;

    static
    {
        try
        {
            // Loading by name keeps this abstract type free of a compile-time dependency on the
            // implementation, which needs a public no-argument constructor.
            instance = (SecuritySupport) Class.forName("com.callazo.green.security.impl.SecuritySupportImpl").newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Startup exception", e);
        }
    }

    public static SecuritySupport getInstance()
    {
        return instance;
    }

    public abstract boolean verifyAuthorized(Authority authority, File input) throws IOException;
    public abstract void init(File keystore_dir);
}
