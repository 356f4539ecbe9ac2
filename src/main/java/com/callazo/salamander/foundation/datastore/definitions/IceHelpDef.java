/*
 * Help text tied to equipment and optionally to an ICEDef and an OptionDef, read and written per
 * Locale. It has the same editor-format and dom4j Element getters as ConfigurationTextDef, plus an
 * HTML form from getConfigTextHtml; copy takes the locale and the new ICE and option.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import java.util.Locale;

import org.dom4j.Element;

public interface IceHelpDef extends EquipmentDescendant, Identifiable, Resourced {

    long getID();

    void setResourceID(long resourceID);

    long getResourceID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    void save();

    IceHelpDef copy(Locale currentLocale, ICEDef newICE, OptionDef newOptionDef);

    String getHelpText(Locale currentLocale);

    void setHelpText(Locale currentLocale, String helpText);

    String getTextFormattedForEditor(Locale currentLocale);

    String getConfigTextHtml(Locale currentLocale);

    Element getTextAsElement(Locale currentLocale);

    void setICE(ICEDef iceDef);

    void setICEID(Long iceID);

    Long getICEID();

    ICEDef getICE();

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    void setOptionID(Long optionDefID);

    Long getOptionID();
}
