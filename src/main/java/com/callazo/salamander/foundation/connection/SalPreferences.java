package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.common.license.LicensePreferences;

import java.util.Locale;

/**
 * What a SAL connection needs from its host: the user interface it serves, the locale and
 * resources, how old SAL files are handled, and the licence that names the supported libraries.
 */
public interface SalPreferences {

    /**
     * The kind of user interface a connection serves; it decides which definitions are shown.
     */
    enum UiType {
        SPEC,
        ENGINEERING,
        ADMIN
    }

    UiType getUiType();

    Locale getLocale();

    SalamanderResources getResources();

    boolean shouldDeleteOldSalFiles();

    boolean onlyLoadLatestSals();

    /**
     * getSupportedLibraries on the returned licence throws SalConnectionException when the licence
     * names no libraries.
     */
    LicensePreferences getLicensePreferences();
}
