/*
 * Builds an ODT template in memory, serves it through a proxy SalConnection and opens it as a
 * SalOdtDocument. The document is then filled by ProjectInfoWriter and BiddersWriter and written
 * out with Writer.writeOut. The assertions open the written file as a zip and search the text of
 * its content.xml. The template holds only a content.xml entry, yet the written file must still
 * start with a mimetype entry.
 */
package com.callazo.salamander.renderer.spec.odt;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.renderer.spec.odt.writer.BiddersWriter;
import com.callazo.salamander.renderer.spec.odt.writer.ProjectInfoWriter;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Writer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A specification ODT template from the library is filled with the project information and the
 * bidders table, and written out as an ODT file.
 */
class SalOdtDocumentTest
{
    /**
     * Holds three text placeholders, ProjectName, SectionNumber and BiddersTable, plus a
     * BiddersTable table whose header row has three columns; the writers must replace every
     * placeholder.
     */
    private static final String CONTENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"><office:body><office:text>"
            + "<text:p>Project: <text:placeholder text:placeholder-type=\"text\">&lt;ProjectName&gt;</text:placeholder></text:p>"
            + "<text:p>Section <text:placeholder text:placeholder-type=\"text\">&lt;SectionNumber&gt;</text:placeholder></text:p>"
            + "<text:p><text:placeholder text:placeholder-type=\"text\">&lt;BiddersTable&gt;</text:placeholder></text:p>"
            + "<table:table table:name=\"BiddersTable\"><table:table-column table:number-columns-repeated=\"3\"/>"
            + "<table:table-row><table:table-cell><text:p>Supplier</text:p></table:table-cell>"
            + "<table:table-cell><text:p>Manufacturer</text:p></table:table-cell><table:table-cell><text:p>Product</text:p></table:table-cell></table:table-row>"
            + "</table:table></office:text></office:body></office:document-content>";

    @Test
    void fillsTemplateAndWritesOdt(@TempDir Path temp) throws Exception
    {
        byte[] template = zip(CONTENT);
        // A dynamic proxy: getTemplate returns a fresh stream over the template bytes on each
        // call, and every other method returns null.
        SalConnection connection = (SalConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SalConnection.class},
                (proxy, method, args) -> "getTemplate".equals(method.getName()) ? new ByteArrayInputStream(template) : null);
        File work = temp.resolve("work").toFile();
        work.mkdirs();

        // The name passed to getDocument becomes the output file name, Project Spec.odt, as
        // asserted below.
        Document document = new SalOdtDocument("spec.odt", connection, work).getDocument("Project Spec");
        Settings settings = new Settings();
        // The project name holds a numeric character reference, and the content check below
        // expects the accented character itself in its place.
        settings.setProjectName("North &#233;cole");
        settings.setLimitBidders(true);
        Bidders bidders = new Bidders();
        bidders.addBidder("Acme Supply", "Maker One", "Controller X");
        new ProjectInfoWriter().write(document, settings);
        // The bidders writer is handed the BiddersTable placeholder, looked up among the
        // document's placeholders.
        new BiddersWriter().write(document, bidders, settings, document.getPlaceholders().getPlaceHolder("BiddersTable"));
        // writeOut is given the out directory and returns the file it wrote.
        File odt = Writer.writeOut(document, temp.resolve("out").toFile());

        assertEquals("Project Spec.odt", odt.getName());
        try (ZipFile zip = new ZipFile(odt))
        {
            // Per the ODF packaging rule, mimetype must be the first entry, even though the
            // template zip has none.
            assertEquals("mimetype", zip.entries().nextElement().getName());
            String content = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(content.contains("North \u00e9cole"), content);
            // Neither the settings nor the template supply this section number, so it has to come
            // from the writing code.
            assertTrue(content.contains("23 09 23"));
            assertTrue(content.contains("Acme Supply") && content.contains("Controller X"));
            assertFalse(content.contains("placeholder"), "every placeholder was filled");
        }
    }

    /**
     * Zips the content as a single content.xml entry, giving the bytes the proxy serves as the
     * template.
     */
    private static byte[] zip(String content) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
            out.putNextEntry(new ZipEntry("content.xml"));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
