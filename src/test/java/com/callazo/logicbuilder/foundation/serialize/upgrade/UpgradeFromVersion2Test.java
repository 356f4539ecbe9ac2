/*
 * Runs the version 2 upgrade on an archive whose source has one value set, Summer, and one
 * microblock whose value-set reference is "1". Afterwards the value set must be marked as the
 * default and must keep its value. The microblock's reference must name Summer instead of the
 * number.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Upgrading a version 2 logic file to version 3: the first value set becomes the default one and
 * every microblock's value set points at it.
 */
class UpgradeFromVersion2Test
{
    @Test
    void microblocksPointAtTheFirstValueSetByItsName() throws Exception
    {
        // The version 1 test's archive helper builds the zip; info.xml states file format version
        // 2, matching the upgrade being run.
        DataInputter upgraded = new UpgradeFromVersion2().upgrade(UpgradeFromVersion1Test.archive(
                "source.xml", "<SOURCE><DIR reference-name=\"value-sets\"><value-set value=\"Summer\"/></DIR>"
                        + "<DIR reference-name=\"microblocks\"><microblock reference-name=\"fan\"><value-set reference-name=\"1\"/></microblock></DIR></SOURCE>",
                "info.xml", "<info><DIR reference-name=\"version-info\" file-format-version=\"2\"/></info>"), "ahu.logic");
        Element source = new SAXBuilder().build(upgraded.getInputStream("source.xml").inputStream).getRootElement();
        Element valueSet = JDomUtility.getChild(source, "DIR", "reference-name", "value-sets").getChild("value-set");
        Element microblock = JDomUtility.getChild(source, "DIR", "reference-name", "microblocks").getChild("microblock");
        assertEquals("true", valueSet.getAttributeValue("is-default"));
        assertEquals("Summer", valueSet.getAttributeValue("value"));
        // The reference name was "1" before the upgrade and must now be the value set's value.
        assertEquals("Summer", microblock.getChild("value-set").getAttributeValue("reference-name"));
    }
}
