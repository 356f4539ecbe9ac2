package com.callazo.green.security.permission;

import java.security.BasicPermission;

/**
 * Permission to use a part of the add-on API. Add-ons are granted "*" (all parts) by CJPolicy;
 * the API checks the constant of its part before it hands out its objects.
 */
public final class AddOnAPIPermission extends BasicPermission
{
    /**
     * BasicPermission is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Names are case-sensitive, and a permission named "*" implies every one of these constants.
     */
    public static final AddOnAPIPermission ADDON_SUPPORT = new AddOnAPIPermission("addonSupport");
    public static final AddOnAPIPermission ALARM_MANAGER = new AddOnAPIPermission("alarmManager");
    public static final AddOnAPIPermission DIRECT_ACCESS = new AddOnAPIPermission("directAccess");
    public static final AddOnAPIPermission XDATABASE = new AddOnAPIPermission("xdatabase");

    /**
     * @param name the API part, or "*" for all of them
     */
    public AddOnAPIPermission(String name)
    {
        // BasicPermission refuses a null name with NullPointerException and an empty name with
        // IllegalArgumentException.
        super(name);
    }
}
