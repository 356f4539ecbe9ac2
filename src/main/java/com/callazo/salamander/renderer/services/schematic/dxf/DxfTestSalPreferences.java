package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.util.Locale;

public class DxfTestSalPreferences implements SalPreferences
{
    private LicensePreferences licensePreferences = new DxfTestLicensePreferences();

    public Locale getLocale()
    {
        return SalamanderServiceProvider.instance().provide().getCurrentLocale();
    }

    public SalamanderResources getResources()
    {
        return SalamanderServiceProvider.instance().provide().getSalamanderResources();
    }

    public UiType getUiType()
    {
        return UiType.ENGINEERING;
    }

    public boolean shouldDeleteOldSalFiles()
    {
        return false;
    }

    public boolean onlyLoadLatestSals()
    {
        return false;
    }

    public LicensePreferences getLicensePreferences()
    {
        return this.licensePreferences;
    }
}
