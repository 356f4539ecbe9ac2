/*
 * Tomcat realm whose authenticate returns a GenericPrincipal carrying the roles in list whenever
 * both username and credentials are non-null, and null otherwise; the name, password and principal
 * lookups it overrides return null.
 */
package com.callazo.green.jakarta.catalina;

import java.security.Principal;
import java.util.ArrayList;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public final class CJAxisRealm extends RealmBase
{
    /**
     * Role list given to every principal this realm creates; it holds one entry after
     * construction.
     */
    private ArrayList list = new ArrayList();

    public CJAxisRealm()
    {
        list.add("tomcat");
    }

    protected String getName()
    {
        return null;
    }

    protected String getPassword(String username)
    {
        return null;
    }

    protected Principal getPrincipal(String username)
    {
        return null;
    }

    public Principal authenticate(String username, String credentials)
    {
        if (username == null || credentials == null) return null;
        return new GenericPrincipal(username, credentials, list);
    }
}
