/*
 * Looks up configuration text for an option of an ICE on a piece of equipment, in the locale taken
 * from the preferences, splitting the equipment version string into major and minor parts for the
 * lookup. A missing text comes back as an empty string, so this method does not return null.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ConfigurationTextMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

public class ConfigurationTextFactory
{
    public static String getConfigurationText(String equipReferenceName, 
                                              String equipVersion, 
                                              String iceReferenceName, 
                                              String optionReferenceName, 
                                              SalPreferences preferences, 
                                              SALCrossDatabase crossDatabase,
                                              boolean include)
    {
        Locale      locale         = preferences.getLocale();
        // Only the major and minor parts of the parsed version reach the lookup.
        EquipmentVersion version   = new EquipmentVersion(equipVersion);
        
        String configurationText = ConfigurationTextMapper.getConfigurationText(crossDatabase, 
                                                                         equipReferenceName, version.getMajorVersion(), version.getMinorVersion(),
                                                                         iceReferenceName, optionReferenceName, 
                                                                         locale, include);
        
        if (configurationText == null)
        {
            // Turning null into an empty string lets callers display or append the text without a
            // null check.
            configurationText = "";
        }

        return configurationText;
    }
}
