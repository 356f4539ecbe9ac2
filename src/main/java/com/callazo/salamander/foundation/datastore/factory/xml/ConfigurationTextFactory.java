package com.callazo.salamander.foundation.datastore.factory.xml;

import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.project.ICE;

import org.dom4j.Element;

/**
 * Class to help populate the default text for configuration text.
 */
public class ConfigurationTextFactory
{
    /**
     * Always empty constructor.
     */
    public ConfigurationTextFactory()
    {
    }

    /**
     * Creates configuration text for an ICE from its XML Element; currently does nothing.
     *
     * @param ice                      The associated ICE.
     * @param iceElement               The XML element of the ICE.
     * @param salPreferences           The SalPreferences object to use.
     */
    public static void createConfigurationText(Element iceElement, ICE ice,
                                                          SalPreferences salPreferences)
    {
    }

}
