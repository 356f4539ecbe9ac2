package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.license.LicensePreferences;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.util.List;

public class DxfTestLicensePreferences implements LicensePreferences
{
    public List<String> getSupportedLibraries() throws SalConnectionException
    {
        String supportedProperty = SalamanderServiceProvider.instance().provide().getSecuredProperty("product.config.equipmentbuilder.libraries");

        if (supportedProperty == null)
            throw new SalConnectionException("Couldn't find supported licenses for SAL connections!");

        return StringUtility.convertCommaDelimitedStringToList(supportedProperty);
    }

}
