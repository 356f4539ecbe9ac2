/*
 * Checks that the XMLReader from XMLHelper resolves an external entity kept in the
 * resources/xmlfiles directory when the base path contains a space. The test lays out
 * base/resources/xmlfiles with an entity file holding "x" and a document that references it. It
 * then points CJProductDirectories at the base, parses the document, and expects the character
 * data to be exactly the entity text.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XMLHelperTest
{
    /** An entity file of the xmlfiles directory is read also when the install path has a space. */
    @Test
    void entityIsResolvedUnderAPathWithASpace(@TempDir File tmp) throws Exception
    {
        // The space in "my install" is what the test is about; File.toURI writes it as %20 in the
        // document's system id.
        File base = new File(tmp, "my install");
        File xmlfiles = new File(base, "resources/xmlfiles");
        // A single mkdirs call creates base, resources and xmlfiles together.
        xmlfiles.mkdirs();
        Files.write(new File(xmlfiles, "ent.xml").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File doc = new File(xmlfiles, "doc.xml");
        // The internal DTD declares e as the SYSTEM entity ent.xml, relative to the document, and
        // uses it as the root element's only content.
        Files.write(doc.toPath(), "<!DOCTYPE a [<!ENTITY e SYSTEM \"ent.xml\">]><a>&e;</a>".getBytes(StandardCharsets.UTF_8));
        // Sets the global product directories to the temporary base. The finally block resets them
        // with null, so other tests do not see this base.
        CJProductDirectories.init(new StandardCJDirectory(base));
        try
        {
            StringBuilder text = new StringBuilder();
            XMLReader reader = XMLHelper.getXMLReader();
            reader.setContentHandler(new DefaultHandler()
            {
                public void characters(char[] ch, int start, int length)
                {
                    // characters can be called several times for one run of text, so each piece is
                    // appended.
                    text.append(ch, start, length);
                }
            });
            // Passing a URI string rather than a stream gives the parser a base against which the
            // relative entity name ent.xml is resolved.
            reader.parse(new InputSource(doc.toURI().toString()));

            assertEquals("x", text.toString());
        }
        finally
        {
            CJProductDirectories.init(null);
        }
    }
}
