/*
 * Answers the SAL preference queries for the engineering UI: old SAL files are kept, only the
 * latest SALs are loaded, and the license comes from the constructor. Locale and resources are
 * fetched from the service provider on every call rather than stored, so they follow its current
 * values.
 */
package com.callazo.salamander.common.sal;

import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.util.Locale;

public class SalPreferencesImpl implements SalPreferences {

    /**
     * Supplied once at construction and returned unchanged.
     */
    private LicensePreferences license;

    public SalPreferencesImpl(LicensePreferences license) {
        this.license = license;
    }

    public UiType getUiType() {
        return UiType.ENGINEERING;
    }

    public boolean shouldDeleteOldSalFiles() {
        return false;
    }

    public boolean onlyLoadLatestSals() {
        return true;
    }

    public LicensePreferences getLicensePreferences() {
        return license;
    }

    public Locale getLocale() {
        return SalamanderServiceProvider.instance().provide().getCurrentLocale();
    }

    public SalamanderResources getResources() {
        return SalamanderServiceProvider.instance().provide().getSalamanderResources();
    }
}
