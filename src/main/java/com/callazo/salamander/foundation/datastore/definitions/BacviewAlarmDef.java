/*
 * Alarm entry with a display name kept per Locale, an alarm ID and a horn flag, tied to equipment
 * and optionally to an ICEDef and an OptionDef. update sets the localized name and the other two
 * fields in one call, and copy takes a locale plus the new ICE and option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.Locale;

public interface BacviewAlarmDef extends EquipmentDescendant, Identifiable, Resourced {
    @Override
    long getID();

    BacviewAlarmDef copy(Locale locale, ICEDef ice, OptionDef option);

    String getDisplayName(Locale locale);

    void setDisplayName(Locale locale, String displayName);

    boolean delete();

    void update(Locale locale, String displayName, String alarmID, boolean horn);

    void save();

    @Override
    EquipmentDef getEquipment();

    @Override
    void incrementEquipmentVersions();

    String getAlarmId();

    void setAlarmId(String s);

    BacviewIdentifier getIdentifier();

    void setIdentifier(BacviewIdentifier identifier);

    boolean isHorn();

    void setHorn(boolean horn);

    ICEDef getICE();

    void setICE(ICEDef iceDef);

    void setICEID(long id);

    /**
     * Returns a boxed Long, so check hasICEID first; unboxing a null Long into a long throws
     * NullPointerException, and the same holds for getOptionID.
     */
    Long getICEID();

    boolean hasICEID();

    OptionDef getOption();

    void setOption(OptionDef optionDef);

    void setOptionID(long id);

    Long getOptionID();

    boolean hasOptionID();

    void setResourceID(long resourceID);

    long getResourceID();
}
