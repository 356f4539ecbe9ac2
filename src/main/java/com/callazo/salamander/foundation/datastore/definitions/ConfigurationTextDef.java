/*
 * Configuration text tied to equipment and optionally to an ICEDef and an OptionDef. Text is read
 * and written per Locale, and can also be read as an editor-formatted string or as a dom4j XML
 * Element. copy takes the locale and the new ICE and option but no equipment.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.ConfigurationTextIdentifier;

import java.util.Locale;

import org.dom4j.Element;

public interface ConfigurationTextDef extends EquipmentDescendant, Identifiable, Resourced {

    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    void save();

    ConfigurationTextDef copy(Locale currentLocale, ICEDef newICE, OptionDef newOptionDef);

    void setIdentifier(ConfigurationTextIdentifier configIdentifier);

    ConfigurationTextIdentifier getIdentifier();

    String getConfigurationText(Locale currentLocale);

    void setConfigurationText(Locale currentLocale, String configurationText);

    String getTextFormattedForEditor(Locale currentLocale);

    Element getTextAsElement(Locale currentLocale);

    void setICE(ICEDef iceDef);

    void setICEID(Long iceID);

    ICEDef getICE();

    Long getICEID();

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    /**
     * Boxed Long, so null is accepted by type here and in setICEID.
     */
    void setOptionID(Long optionDefID);

    Long getOptionID();

    long getResourceID();

    void setResourceID(long l);
}
