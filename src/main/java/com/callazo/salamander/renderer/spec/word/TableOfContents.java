package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.common.transformer.BasicTransformerException;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.logging.SalamanderLogger;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;

import org.dom4j.Element;

/**
 * Creates a table of contents from the PDD and template XML.
 *
 */
public class TableOfContents implements PDDConstants
{
    private static final SalamanderLogger trace = new SalamanderLogger(TableOfContents.class);

    /**
     * The project XML is taken once at construction time; later changes to the project do not show
     * up in this table.
     */
    private final Element pdd;
    private Element toc = null;

    public TableOfContents(Project project)
    {
        // Steps run in order: the template must be loaded before settings and equipment are added
        // to its "userdata". Any failure is logged and rethrown, so no half-built table is returned.
        this.pdd = project.toXML();
        try
        {
            loadTocTemplate(project);
            insertSettings();
            Element equipmentSection = transformEquipment();
            insertEquipment(equipmentSection);
        } catch (Exception e)
        {
            trace.error("Failure in TablecOfContents class constructor.  " + e.getMessage());
            throw new IllegalStateException("Failure in TableOfContents class constructor.", e);
        }
    }

    /**
     * Returns the table of contents rendered with the navigation stylesheet.
     *
     * @return Element
     * @throws BasicTransformerException
     */
    public Element getNavigationTOC() throws BasicTransformerException
    {
        // The same toc tree is rendered by different stylesheets; here it goes through
        // navigation_toc.xsl.
        return getTocHtml("navigation_toc.xsl");
    }

    public Element getDocumentTOC() throws BasicTransformerException
    {
        return getTocHtml("document_toc.xsl");
    }

    private Element transformEquipment() throws Exception
    {
        String styleSheet = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "equipment_to_toc.xsl";
        return BasicTransformer.transform(pdd, styleSheet);
    }

    private void insertEquipment(Element equipmentSection)
    {
        Element userDataElement = toc.element("userdata");
        // A copy is added, since dom4j will not add an element that already belongs to another
        // parent.
        userDataElement.add(equipmentSection.createCopy());
    }

    private void loadTocTemplate(Project project) throws Exception
    {
        toc = project.getConnection().getXmlTemplate("table_of_contents_2004");
    }

    private void insertSettings()
    {
        Element settingsElement = pdd.element("settings");
        // A project XML with no "settings" element causes a NullPointerException here, which the
        // constructor catches, logs and rethrows.
        toc.element("userdata").add(settingsElement.createCopy());
    }

    private Element getTocHtml(String stylesheetName) throws BasicTransformerException
    {
        String styleSheet = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + stylesheetName;
        // toc is set here, since a failed template load makes the constructor throw.
        return BasicTransformer.transform(toc, styleSheet);
    }

}
