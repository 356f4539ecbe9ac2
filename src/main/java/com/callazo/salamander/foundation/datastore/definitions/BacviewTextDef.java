/*
 * Screen text tied to equipment, to a BacviewScreenDef and optionally to an ICEDef and an
 * OptionDef. Text is read per Locale through three getters: a plain string, HTML, and a dom4j XML
 * Element. copy takes the locale and the new equipment, ICE and option, while the screen link is
 * set separately.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;

import java.util.Locale;

import org.dom4j.Element;

public interface BacviewTextDef extends EquipmentDescendant, Identifiable, Resourced {
    long getID();

    boolean delete();

    void save();

    BacviewTextDef copy(Locale currentLocal, EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef);

    String getBacviewText(Locale currentLocale);

    void setBacviewText(Locale currentLocale, String bacviewText);

    String getBacviewHtml(Locale currentLocale, boolean includeName);

    Element getBacviewAsElement(Locale currentLocale);

    BacviewIdentifier getIdentifier();

    void setIdentifier(BacviewIdentifier identifier);

    void setICE(ICEDef iceDef);

    void setICEID(Long iceID);

    Long getICEID();

    ICEDef getICE();

    OptionDef getOptionDef();

    void setOption(OptionDef optionDef);

    void setOptionID(Long optionID);

    Long getOptionID();

    void setEquipment(EquipmentDef equipmentDef);

    /**
     * Takes a boxed Long, as the ICE and option ID setters do, while setBacviewScreenID takes a
     * primitive long, so only these three links can be passed null by type.
     */
    void setEquipmentID(Long equipmentID);

    Long getEquipmentID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    BacviewScreenDef getBacviewScreen();

    void setBacviewScreen(BacviewScreenDef screenDef);

    void setBacviewScreenID(long screenID);

    long getBacviewScreenID();

    String getScreenName(Locale currentlocal);

    void setResourceID(long resourceID);

    long getResourceID();
}
