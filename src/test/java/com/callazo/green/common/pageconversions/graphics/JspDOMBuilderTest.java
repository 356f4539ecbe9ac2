/*
 * Runs a graphics JSP page through JspDOMBuilder.createDom with a
 * FileContentTransformationContext, then calls validate on that same context. FRONTPAGE_PAGE holds
 * a preview-only block, the header and footer includes, and a positioned layer with a gql:charstr
 * control and a scriptlet. The tests find nodes by local name and check that the control keeps its
 * prefixed name and expression. They also check that the preview-only text is gone and that a
 * directive following an include on the same line survives. A plain HTML page must make validate
 * throw CJNotFPJSPException.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentTransformationContext;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Job 20, first stage of FpJspToCjvConverter: a FrontPage graphics page runs through the filters of
 * install/resources/xmlfiles/xsl/lvl5/jsp2cjv/transformations.xml and is parsed by Tidy (tidy_config.txt)
 * into a document, and the filter flags are checked.
 */
class JspDOMBuilderTest {

    /**
     * The first scriptlet opens a Java block comment and the third line closes it. On a server the
     * text between them is never output, and that is the part the builder must drop.
     */
    private static final String FRONTPAGE_PAGE =
            "<% /* only used while editing with FrontPage %>\n" +
            "<html><body>FrontPage preview only\n" +
            "<% */ %>\n" +
            "<%@ include file=\"/_common/lvl5/includes/graphics_header.jsp\" %>\n" +
            "<div id=\"WorkspaceLayer\" style=\"position:absolute; left:10px; top:20px\">\n" +
            "<p>Supply air <gql:charstr expr=\"#ahu1/sat\" /></p>\n" +
            "<% int count = 2; %>\n" +
            "</div>\n" +
            "<%@ include file=\"/_common/lvl5/includes/graphics_footer.jsp\" %>\n";

    @BeforeAll
    static void useInstallFolder() {
        // new File("install") is relative to the working directory, so these tests expect to run
        // where the install folder is.
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
    }

    @AfterAll
    static void backToTheDefaultFolders() {
        // Replaces the shared setting, so later test classes do not inherit the install folder.
        CJProductDirectories.init(null);
    }

    @Test
    void frontPageGraphicsPageBecomesADocument() throws Exception {
        FileContentTransformationContext context = new FileContentTransformationContext();
        Document document = new JspDOMBuilder().createDom(context,
                new ByteArrayInputStream(FRONTPAGE_PAGE.getBytes(StandardCharsets.UTF_8)));
        context.validate();

        // local-name() finds the element whatever namespace the gql prefix was mapped to during
        // parsing.
        Element control = (Element) XPath.selectSingleNode(document, "//*[local-name()='charstr']");
        assertNotNull(control);
        assertEquals("gql:charstr", InputElementUtilities.getExtendedElementName(control));
        assertEquals("#ahu1/sat", control.getAttributeValue("expr"));
        assertNotNull(XPath.selectSingleNode(document, "//*[local-name()='scriptlet']"));
        // the FrontPage-only part was removed
        assertEquals(-1, document.getRootElement().getValue().indexOf("FrontPage preview only"));
    }

    @Test
    void textAfterAnIncludeDirectiveOnItsLineIsKept() throws Exception {
        FileContentTransformationContext context = new FileContentTransformationContext();
        // The scriptlet is replaced by an include directive followed at once by a page directive.
        // The page directive is therefore the text after the include on the same line.
        Document document = new JspDOMBuilder().createDom(context, new ByteArrayInputStream(FRONTPAGE_PAGE.replace(
                "<% int count = 2; %>", "<%@ include file=\"/_common/units.jsp\" %><%@ page import=\"java.util.Date\" %>")
                .getBytes(StandardCharsets.UTF_8)));
        context.validate();

        assertNotNull(XPath.selectSingleNode(document, "//*[local-name()='directive.include'][@file='/_common/units.jsp']"));
        // JDOM's getValue joins all the text in the document, so finding java.util.Date anywhere
        // shows the page directive was kept.
        assertNotEquals(-1, document.getRootElement().getValue().indexOf("java.util.Date"));
    }

    @Test
    void aPageNotMadeWithFrontPageIsRefused() {
        FileContentTransformationContext context = new FileContentTransformationContext();
        // The built document is unused, and createDom must not throw; the refusal is expected from
        // validate.
        new JspDOMBuilder().createDom(context, new ByteArrayInputStream(
                "<html><body><p>Hand written</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(CJNotFPJSPException.class, context::validate);
    }
}
