/*
 * Builds a ConfigurationText from an HTML fragment holding a text input and a checkbox, sets
 * values by input name and reads the inputs back from the parsed text.
 */
package com.callazo.salamander.foundation.project;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Values set on the configuration text of an ICE are written into its inputs when the text is
 * read.
 */
class ConfigurationTextTest
{
    /**
     * Each input carries value and value_array; the checkbox also has checked_value,
     * unchecked_value and checked_by_default, which its checked attribute is judged against when a
     * value is set.
     */
    private static final String TEXT = "<div>Supply air <input type=\"text\" id=\"sat\" name=\"sat\" value=\"55\" value_array=\"55\" size=\"4\"/>"
            + " fan <input type=\"checkbox\" id=\"fan\" name=\"fan\" value=\"on\" value_array=\"on\" checked=\"checked\""
            + " checked_value=\"on\" unchecked_value=\"off\" checked_by_default=\"false\"/></div>";

    @Test
    void setValuesReachTheText()
    {
        ConfigurationText text = new ConfigurationText(TEXT, false, null);

        assertTrue(text.setValue("sat", "60"));
        assertEquals("60", input(text, "sat").attributeValue("value"));
        assertTrue(text.setValue("sat", "55"));
        assertEquals("55", input(text, "sat").attributeValue("value"), "setting the default back shows the default again");

        // auto matches neither on nor off, yet setValue still reports true for it.
        assertTrue(text.setValue("fan", "auto"));
        assertNull(input(text, "fan").attributeValue("checked"), "a value that is neither checked nor unchecked falls back to not checked by default");
    }

    /**
     * Looks the input up again on each call, so every assertion sees the text as it stands after
     * the latest setValue.
     */
    private static Element input(ConfigurationText text, String name)
    {
        return (Element) text.getConfigurationText().selectSingleNode("descendant::input[@name='" + name + "']");
    }
}
