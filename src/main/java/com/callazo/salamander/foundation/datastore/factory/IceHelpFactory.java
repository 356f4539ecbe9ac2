/*
 * Fetches the help text for an option of an ICE on a piece of equipment from the cross database,
 * in the preferences' locale, using the major and minor parts of the equipment version string. A
 * missing text becomes an empty string.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEHelpMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

public class IceHelpFactory
{
    public static String getHelpText(String equipReferenceName, String equipVersion, String iceReferenceName, String optionReferenceName, SalPreferences preferences, SALCrossDatabase crossDatabase, boolean include)
    {
        Locale              locale  = preferences.getLocale();
        EquipmentVersion    version = new EquipmentVersion(equipVersion);
        
        String text = ICEHelpMapper.getIceHelp(crossDatabase, equipReferenceName, version.getMajorVersion(), version.getMinorVersion(), iceReferenceName, optionReferenceName, locale, include);
        // Replacing null with an empty string spares callers a null check before showing the help.
        if (text == null)
        {
            text = "";
        }

        return text;
    }
}
