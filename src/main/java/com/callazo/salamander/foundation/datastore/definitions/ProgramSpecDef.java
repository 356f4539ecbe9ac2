/*
 * Declares a program spec tied to an ICE definition and an optional option. Its text is stored per
 * locale and exposed raw, formatted for an editor, or as a dom4j Element.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;

import java.util.Locale;

import org.dom4j.Element;

public interface ProgramSpecDef extends EquipmentDescendant, Identifiable {
    long getID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    ProgramSpecDef copy(Locale l, ICEDef ice, OptionDef option);

    long getResourceID();

    ProgramSpecIdentifier getIdentifier();

    void setIdentifier(ProgramSpecIdentifier identifier);

    /**
     * Every text accessor takes a Locale, so one spec holds a separate text for each language.
     */
    String getText(Locale l);

    void setText(Locale l, String text);

    String getTextFormattedForEditor(Locale l);

    Element getTextAsElement(Locale l);

    void setICE(ICEDef ice);

    ICEDef getICE();

    Long getICEID();

    OptionDef getOptionDef();

    void setOption(OptionDef option);

    Long getOptionID();

    void save();
}
