/*
 * Parses a DATA template whose XVALUE has a child NODE but no type attribute, and checks that its
 * first unique value is a PrimitiveXml template bound to nodes.
 */
package com.callazo.green.web.cjx.xml;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Templates built from a DATA definition and its nested XVALUE elements.
 */
class XmlTemplateTest
{
    @Test
    void anXvalueWithNodesAndNoTypeIsABoundXmlPrimitive() throws Exception
    {
        XmlTemplate data = new XmlTemplate("<DATA><NODE><XVALUE primid=\"rows\"><NODE/></XVALUE></NODE></DATA>");
        ValueTemplate rows = (ValueTemplate) data.getUniqueValues().iterator().next();
        assertEquals("PrimitiveXml", rows.getPrimType());
        assertTrue(rows.isNodeBound());
    }
}
