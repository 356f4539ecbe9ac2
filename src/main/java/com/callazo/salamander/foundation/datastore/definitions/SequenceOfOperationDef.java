/*
 * Declares a sequence of operation tied to an ICE definition and an optional option, classified by
 * Type. Its text is stored per locale and can be read raw, formatted for an editor, as HTML or as
 * a dom4j Element. The resource id satisfies Resourced.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;

import java.util.Locale;

import org.dom4j.Element;

public interface SequenceOfOperationDef  extends EquipmentDescendant, Identifiable,Resourced
{
    /**
     * Two kinds of sequence are supported; setType and getType use these constants.
     */
    enum Type {asbuilt, submittal}

    long getID();

    public void setResourceID(long resourceID);

    public long getResourceID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();

    boolean delete();

    void save();

    SequenceOfOperationDef copy(Locale l, ICEDef ice, OptionDef option);

    void setType(Type type);

    Type getType();

    void setIdentifier(SequenceIdentifier identifier);

    SequenceIdentifier getIdentifier();

    /**
     * Each text accessor takes a Locale, so every language keeps its own sequence text, and each
     * output form reads the text for the locale given.
     */
    String getSequenceText(Locale l);

    void setSequenceText(Locale l, String text);

    String getTextFormattedForEditor(Locale l);

    String getSequenceHtml(Locale l);

    Element getSequenceAsElement(Locale l);

    void setICE(ICEDef ice);

    /**
     * ICE and option ids are boxed Longs, so either link can be null when absent.
     */
    void setICEID(Long ICE_ID);

    Long getICEID();

    ICEDef getICE();

    OptionDef getOptionDef();

    void setOption(OptionDef option);

    void setOptionID(Long option_ID);

    Long getOptionID();
}
