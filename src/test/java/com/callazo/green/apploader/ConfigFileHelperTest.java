/*
 * Checks that par rows ConfigFileHelper cannot use do not push the values of later rows onto the
 * wrong elements. The helper loads the CSV, maps its paths against a document, and then writes a
 * list of values into it.
 */
package com.callazo.green.apploader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * Par rows of config.csv are mapped to elements of the fragment and their values written there.
 */
class ConfigFileHelperTest
{
    @Test
    void skippedParRowsKeepLaterValuesOnTheirOwnPaths() throws IOException
    {
        ConfigFileHelper helper = new ConfigFileHelper();
        // An unknown type, then a path without leading slashes, then two usable xpath rows for A
        // and B.
        helper.loadCsvData(new StringReader(
                "par,bogus,//A,Unknown type,d0,no\n"
              + "par,equip,noslash,Malformed,d1,no\n"
              + "par,xpath,//A,First,1,no\n"
              + "par,xpath,//B,Second,2,no\n"));
        Element root = new Element("ROOT");
        root.addContent(new Element("A"));
        root.addContent(new Element("B"));
        helper.buildFieldMap(new Document(root));

        // The asserts expect the third and fourth values on A and B, so values follow their rows
        // by position even after skipped rows.
        helper.insertParData(new ArrayList<>(List.of("x", "y", "va", "vb")));

        assertEquals("va", root.getChildText("A"));
        assertEquals("vb", root.getChildText("B"));
    }
}
