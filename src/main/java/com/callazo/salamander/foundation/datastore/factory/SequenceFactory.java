package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Locale;

public class SequenceFactory
{
	/**
     * Get the sequence of operations text based on equipment, ICE model name, and
     * option name combination.
     *
     *
     * @param equipmentReferenceName The equipment reference name.
     * @param equipmentVersion The equipment version.
     * @param iceReferenceName The ICE reference name
     * @param optionReferenceName The option reference name or null if no option selected
     * @param sp A SalPreferences based on the specified connection
     * @param salCrossDatabase the Crossband Database
     * @return A string of sequence of operation text or an empty string
     */
    public static String getSequenceText(String equipmentReferenceName, String equipmentVersion, String iceReferenceName, String optionReferenceName, SalPreferences sp, SALCrossDatabase salCrossDatabase)
    {
        Locale locale = sp.getLocale();

        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        // The option reference name may be null when no option is selected.
        String text = SequenceOfOperationMapper.getSequenceText( salCrossDatabase, equipmentReferenceName,versionHandler.getMajorVersion(), versionHandler.getMinorVersion(), iceReferenceName, optionReferenceName, locale);
        // A missing sequence becomes "". Only text that was actually found gets the engineering
        // rewording.
        if (text == null)
        {
            text = "";
        }
        else if ( sp.getUiType() == SalPreferences.UiType.ENGINEERING) {
            //For engineering change all shall's to will
            text = text.replaceAll("shall", "will");
        }

        return text;
    }
}
