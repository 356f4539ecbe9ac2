package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/** The location path a report shows for an item, from the tree in the report's meta-info. */
class LocationPathHelperTest
{
    @Test
    void locationPathOfAnEquipmentIsRootFirst() throws Exception
    {
        Element tree = new SAXBuilder().build(new StringReader(
                "<tree dn='Geographic' loc='1'><area dn='Floor 1' loc='2'><equ dn='AHU 1' loc='3'/></area></tree>")).getRootElement();
        // The item refers to the equipment by its "loc" number, through "loc-ref".
        Element item = new Element("item").setAttribute("loc-ref", "3");
        // The path is built from the "dn" names, root first, with each name led by "/".
        assertEquals("/Geographic/Floor 1/AHU 1", LocationPathHelper.getFullLocationPath(new Element[]{tree}, item, null));
    }
}
