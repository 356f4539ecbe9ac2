/*
 * Builds a specification as HTML by loading a base XML template, appending project-derived
 * fragments under its "userdata" element, and then running the whole tree through an XSLT
 * stylesheet into the caller's stream. getSpecAsHTMLStream calls a fixed sequence of add steps.
 * Each step looks up "userdata" again and appends to it, so the call order sets the order of
 * children the stylesheet sees. Most steps catch their own exceptions and only log them, so a
 * failing step drops its fragment and the rest still run. The glossary and abbreviations steps do
 * not catch, so a failure there ends the call before any HTML is written.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.common.transformer.BasicTransformerException;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.project.xml.writer.SettingsWriter;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.logging.SalamanderLogger;
import com.callazo.salamander.renderer.spec.xhtml.BiddersWriter;
import com.callazo.salamander.renderer.spec.xhtml.BuildingCodesWriter;
import com.callazo.salamander.renderer.spec.xhtml.EquipmentWriter;
import com.callazo.salamander.renderer.spec.xhtml.ProductsWriter;
import com.callazo.salamander.renderer.spec.xhtml.RelatedSectionsWriter;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Assembles a complete HTML document by main stylesheet(s).
 *
 */
public class SpecAssembler implements PDDConstants
{
    /**
     * Shared by all steps; each failure is logged with only the exception message, not the stack
     * trace.
     */
    private static final SalamanderLogger trace = new SalamanderLogger(SpecAssembler.class);

    /**
     * Creates an HTML rendering of the given project by rendering and combining multiple
     * parts and sections.
     *
     * @param outputStream the OutputStream that will be written to
     * @throws Exception if an error occurs while rendering the HTML
     */
    public void getSpecAsHTMLStream(Project project, OutputStream outputStream, boolean showHighlights) throws Exception
    {
        // The root of this template must have a "userdata" child. If it has none,
        // element("userdata") returns null in every step, and each step fails with a
        // NullPointerException when it appends.
        Element specRoot = project.getConnection().getXmlTemplate("ashrae_spec_2004");
        addTableOfContents(project, specRoot);
        addSettings(project, specRoot);
        // Highlights are the only optional fragment; when the flag is false, nothing is added for
        // them.
        if (showHighlights)
            addHighlights(project, specRoot);
        addBidders(project, specRoot);
        addBuildingCodes(project, specRoot);
        addProducts(project, specRoot);
        addSections(project, specRoot);
        addPart1General(project, specRoot);
        addPart2Products(project, specRoot);
        addPart3Execution(project, specRoot);
        // The header is appended before the individual equipment entries and the summary, so it
        // comes first among them under "userdata".
        addEquipmentHeader(project, specRoot);
        addEquipment(project, specRoot);
        addEquipmentSummary(project, specRoot);
        addGlossary(project, specRoot);
        addAbbreviations(project, specRoot);
        // Runs only after every fragment is attached, because the stylesheet reads the fully
        // assembled tree.
        transformToHtml(specRoot, outputStream);
    }

    private void addTableOfContents(Project project, Element ashraeSpec)
    {

        // A failure inside the TableOfContents constructor is logged there and thrown, so the
        // table of contents is left out rather than added partly built.
        Element userDataElement = ashraeSpec.element("userdata");
        // Only these two exception types are caught here. Any other runtime exception, such as a
        // NullPointerException from a missing "userdata", escapes to the caller of
        // getSpecAsHTMLStream.
        try
        {
            TableOfContents toc = new TableOfContents(project);
            Element docToc = toc.getDocumentTOC();
            userDataElement.add(docToc);
        } catch (BasicTransformerException | IllegalStateException e)
        {
            trace.error("Failure in SpecAssembler method addTableOfContents().  " + e.getMessage());
        }
    }

    private void addSettings(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            // The empty "settings" element is attached before the writer runs. If the writer
            // throws, that empty element stays in the tree.
            Element settingsElement = userDataElement.addElement("settings");
            Settings settingsInstance = project.getSettings();
            SettingsWriter writer = new SettingsWriter(settingsElement, settingsInstance);
            writer.execute();
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addSettings().  " + e.getMessage());
        }
    }

    private void addHighlights(Project project, Element ashraeSpec)
    {
        Element userDataElement = ashraeSpec.element("userdata");
        try
        {
            // The template element is added as returned. Unlike the glossary and abbreviations
            // steps, it is not copied with createCopy first.
            Element highlightElement = project.getConnection().getXmlTemplate("highlights");
            userDataElement.add(highlightElement);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addHighlights().  " + e.getMessage());
        }
    }


    private void addBidders(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            Bidders bidders = project.getBidders();
            BiddersWriter writer = new BiddersWriter();
            Element xhtml = writer.write(bidders);
            userDataElement.add(xhtml);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addBidders().  " + e.getMessage());
        }
    }

    private void addBuildingCodes(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");

            BuildingCodes codes = project.getCodes();
            BuildingCodesWriter writer = new BuildingCodesWriter();
            Element xhtml = writer.write(codes);
            userDataElement.add(xhtml);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addBuildingCodes().  " + e.getMessage());
        }
    }

    private void addProducts(Project project, Element ashraeSpec)
    {
        // One writer serves all three product categories. They are appended in a fixed order:
        // furnished-not-installed, installed-not-furnished, then neither. If the second write
        // fails, the first stays attached and the third is skipped.
        ProductsWriter writer = new ProductsWriter();
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            Products products;
            Element xhtml;

            products = project.getProducts("products_furnished_not_installed");
            xhtml = writer.write(products);
            userDataElement.add(xhtml);
            products = project.getProducts("products_installed_not_furnished");
            xhtml = writer.write(products);
            userDataElement.add(xhtml);
            products = project.getProducts("products_not_furnished_not_installed");
            xhtml = writer.write(products);
            userDataElement.add(xhtml);

        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addProducts().  " + e.getMessage());
        }
    }

    private void addSections(Project project, Element ashraeSpec)
    {
        Element userDataElement = ashraeSpec.element("userdata");
        try
        {
            RelatedSections sections = project.getRelatedSections();
            RelatedSectionsWriter writer = new RelatedSectionsWriter();
            Element xhtml = writer.write(sections);
            userDataElement.add(xhtml);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addSections().  " + e.getMessage());
        }
    }

    private void addPart1General(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            // The wrapper element is attached before the template is loaded, so a failed load
            // leaves an empty "part_1_general" element. The same pattern applies to parts 2 and 3.
            Element part1Element = userDataElement.addElement("part_1_general");
            Element part1XML = project.getConnection().getXmlTemplate("part_1_general_2004");
            part1Element.add(part1XML);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addPart1General().  " + e.getMessage());
        }
    }

    private void addPart2Products(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            Element part2Element = userDataElement.addElement("part_2_products");
            Element part2XML = project.getConnection().getXmlTemplate("part_2_products_2004");
            part2Element.add(part2XML);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addPart2Products().  " + e.getMessage());
        }
    }

    private void addPart3Execution(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            Element part3Element = userDataElement.addElement("part_3_execution");
            Element part3XML = project.getConnection().getXmlTemplate("part_3_execution_2004");
            part3Element.add(part3XML);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addPart3Execution().  " + e.getMessage());
        }
    }

    private void addEquipment(Project project, Element ashroeSpec)
    {
        try
        {
            Element userDataElement = ashroeSpec.element("userdata");
            // The "equipmentsection" wrapper is added even when the list is empty. In that case
            // the wrapper simply has no children.
            Element equipmentSectionElement = userDataElement.addElement("equipmentsection");
            List equipmentList = project.getEquipmentList();
            Iterator equipmentIterator = equipmentList.iterator();
            // Numbering starts at 1 and follows list order, so the third item in the list is
            // written with index 3.
            int index = 1;
            while (equipmentIterator.hasNext())
            {
                // The list is raw, so each item is cast. A non-Equipment item throws
                // ClassCastException, which the catch below logs, and entries already written are
                // kept.
                Equipment equipment = (Equipment) equipmentIterator.next();
                // A fresh writer is created for every item, so no writer state carries over
                // between entries.
                EquipmentWriter writer = new EquipmentWriter();
                Element xhtml = writer.write(equipment, index, true);
                equipmentSectionElement.add(xhtml);
                index++;
            }
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addEquipment().  " + e.getMessage());
        }
    }

    private void addEquipmentHeader(Project project, Element ashraeSpec)
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            Element equipmentHeaderElement = userDataElement.addElement("equipmentheader");
            // The stylesheet path is the configured stylesheet directory, the platform file
            // separator, and then the file name.
            String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "equipment_header.xsl";
            // This step transforms the project's own XML, not the assembled spec tree. It
            // therefore does not depend on the fragments added earlier.
            Element xhtml = BasicTransformer.transform(project.toXML(), styleSheetPath);
            equipmentHeaderElement.add(xhtml);
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addEquipmentHeader().  " + e.getMessage());
        }
    }

    private void addEquipmentSummary(Project project, Element ashraeSpec) throws Exception
    {
        try
        {
            Element userDataElement = ashraeSpec.element("userdata");
            List equipmentList = project.getEquipmentList();
            // With an empty list no summary is built. A null summary result is also skipped, so
            // nothing is appended in either case.
            if (equipmentList.size() > 0)
            {
                EquipmentSummary summary = new EquipmentSummary();
                Element summaryXHTML = summary.getSummary(equipmentList);
                if (summaryXHTML != null)
                    userDataElement.add(summaryXHTML);
            }
        } catch (Exception e)
        {
            trace.error("Failure in SpecAssembler method addEquipmentSummary().  " + e.getMessage());
        }
    }

    private void addGlossary(Project project, Element ashraeSpec) throws Exception
    {
        // There is no try block here. A failed template load or a missing "userdata" propagates
        // out of getSpecAsHTMLStream, and no output is written.
        Element userDataElement = ashraeSpec.element("userdata");
        Element root = project.getConnection().getXmlTemplate("glossary");
        // createCopy adds a detached copy, so the element returned by getXmlTemplate keeps no link
        // to the spec tree. addAbbreviations below follows the same pattern.
        userDataElement.add(root.createCopy());
    }

    private void addAbbreviations(Project project, Element ashraeSpec) throws Exception
    {
        Element userDataElement = ashraeSpec.element("userdata");
        Element root = project.getConnection().getXmlTemplate("abbreviations");
        userDataElement.add(root.createCopy());
    }

    private void transformToHtml(Element specRoot, OutputStream outputStream) throws Exception
    {
        try
        {
            // The assembled dom4j tree is serialized into an in-memory stream, so the transformer
            // can read it as an input stream.
            ByteArrayInputStream inputStream = Dom4JUtility.createDOMFriendlyStream(specRoot);
            // Like the equipment header, the path is built from the configured stylesheet
            // directory. Here it points to the final stylesheet, which renders the whole spec.
            String styleSheetPath = SalamanderServiceProvider.instance().provide().getStylesheetDirectory() + File.separator + "evaluate.xsl";
            BasicTransformer.transform(inputStream, outputStream, styleSheetPath);
            // This close runs only when the transform succeeds. Closing a ByteArrayInputStream has
            // no effect on its bytes anyway.
            inputStream.close();
        } catch (BasicTransformerException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
