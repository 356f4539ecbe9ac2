package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

/**
 * Looks up program spec text by equipment version, ICE and option, using the locale from the
 * preferences.
 */
public class ProgramSpecFactory
{
	/**
     * Gets the program spec text for the specified equipment, ICE and option combination.
     *
     * @param equipmentReferenceName The equipment reference name.
     * @param equipmentVersion The equipment version.
     * @param iceReferenceName The ICE reference name
     * @param optionReferenceName The option reference name
     * @param sp A SalPreferences supplying the locale
     * @param salCrossDatabase the Crossband Database
     * @param isGlobal passed through to the program spec lookup
     * @return the program spec text or an empty string
     */
	public static String getProgramSpecText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, SalPreferences sp, SALCrossDatabase salCrossDatabase, boolean isGlobal)
	{
        Locale locale = sp.getLocale();
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
		String text = ProgramSpecMapper.getProgramSpec( salCrossDatabase, equipmentReferenceName,versionHandler.getMajorVersion(), versionHandler.getMinorVersion(), iceReferenceName, optionReferenceName, locale, isGlobal);
        // A missing spec is reported as "" rather than null, so callers can use the result as text
        // directly.
        if (text == null)
        {
            text = "";
        }
		return text;
	}

}
