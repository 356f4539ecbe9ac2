package com.callazo.salamander.renderer.spec.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.RelatedSections;

import java.io.File;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Project parts of a spec document are rendered as XHTML through the installation's stylesheets.
 * The document as a whole is assembled around the templates of a SAL library, which every library
 * open refuses without a licence; these writers run behind that.
 */
class SpecXhtmlTest
{
    /**
     * The product directories are global. They are kept before all tests and restored after them.
     */
    private static CJDirectory previous;

    @BeforeAll
    static void installation()
    {
        previous = CJProductDirectories.getDirectories();
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
    }

    @AfterAll
    static void restore()
    {
        CJProductDirectories.init(previous);
    }

    @Test
    void biddersAndRelatedSections() throws Exception
    {
        Bidders bidders = new Bidders();
        bidders.addBidder("Acme Controls", "Acme", "Series 9");
        RelatedSections sections = new RelatedSections();
        // The two sections differ in the fourth argument, and only the one passing true appears in
        // the list below.
        sections.addSection("Common Work Results for HVAC", "common_hvac", "23 05 00", true, false);
        sections.addSection("Metering", "metering", "23 09 13", false, false);

        Element table = new BiddersWriter().write(bidders);
        Element list = new RelatedSectionsWriter().write(sections);

        // The bidder is in the second row, below the table's first row.
        assertEquals("Acme Controls", table.selectSingleNode("//tr[2]/td[1]").getText());
        assertEquals(1, list.selectNodes("//li").size());
        // The list item reads "Section", the number, a dash, then the title.
        assertEquals("Section 23 05 00 - Common Work Results for HVAC", list.selectSingleNode("//li").getText());
    }
}
