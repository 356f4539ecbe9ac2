package com.callazo.green.addonsupport.web.pages;

import java.util.Locale;

/**
 * A builder for defining a configuration location.
 */
@SuppressWarnings("unused")
public interface ConfigLocationBuilder
{
    /**
     * Set the display name (only).
     *
     * @param aName the new display name for the configuration location.
     * @param locale the locale to use to get localized labels for the navTree
     */
    ConfigLocationBuilder setDisplayName(String aName, Locale locale);

    /**
     * Set the user privilege required in order to edit the user pages at the configuration location.
     *
     * @param aPrivilege the user privilege or <code>null</code> if no particular privilege is required.
     */
    ConfigLocationBuilder setEditPrivilege(String aPrivilege);

    /**
     * Set a view privilege required in order to view the user pages at the configuration location.
     *
     * @param aPrivilege the user privilege required to view the user pages
     */
    ConfigLocationBuilder setViewPrivilege(String aPrivilege);
}
