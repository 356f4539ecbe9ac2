package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
    This class runs through all microblock definitions and looks for
    displayed field links that have references to category and template.  If it finds one
    it marks the source element with an enum editor type and adds an attribute
    to the missing attributes file with the name value so that these guys will
    get a definition editor attribute with their name in it.
 
 **/
public class CategoryTemplateLinkProcessor implements MicroblockDefinitionLinkProcessor.ProcessorInteraction {

    private static String MISSING_ATTRIBUTE = "missing-attribute";

    private File missingAttributesFile;
    private Element root;
    private Document document;
    private List errors;

    public CategoryTemplateLinkProcessor() {
        // Unlike the other processors, this path has no logicbuilder segment between the working
        // directory and microblock-definitions.
        missingAttributesFile = new File(Foundation.WORKING_DIRECTORY + File.separator + "microblock-definitions", "missing-attributes.xml");
        errors = new ArrayList();

    }

    public void initialize() {
        
        try {
            // On load failure root and document stay null, so a later matching link fails at
            // getChild and saving writes a null document.
            document = XMLUtility.loadDocument(missingAttributesFile);
            root = document.getRootElement();

        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (JDOMException e) {
            e.printStackTrace();
        }

    }

    public void saveFile() {
        try {
            XMLUtility.write(missingAttributesFile, document);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public boolean processLink(String microblockDefinition, Element sourceElement, MicroblockDefinitionLinkProcessor.LinkType linkType, String linkPath, String linkAttribute, String linkPathName, String linkAttributeName, Element targetElement) {
        // Any link that is not a displayed field link returns false, which ends traversal of that
        // file.
        if (linkType != MicroblockDefinitionLinkProcessor.DISPLAYED_FIELD_LINK) {

            return false;
        }

        // Matches paths ending in a quoted 'category' or 'template' predicate, for example
        // ...[@name='category'].
        if (linkPath.endsWith("'category']") || linkPath.endsWith("'template']")) {
            // Sets the editor type on the source definition element; whether that change reaches
            // disk depends on the traversing processor.
            sourceElement.setAttribute("editor-type", "enum");
            Element microblock = JDomUtility.getChild(root, "microblock", "definition", microblockDefinition);
            if (microblock == null) {
                microblock = new Element("microblock");
                microblock.setAttribute("definition", microblockDefinition);
                root.addContent(microblock);
            }
            // Unlike the bit defaults processor, there is no check for an existing entry, so each
            // run appends another missing-attribute for the same path.
            Element attribute = new Element(MISSING_ATTRIBUTE);
            attribute.setAttribute("target-path", linkPath);
            attribute.setAttribute("target-attribute", "definition");

            // The value is the literal word the path ends with, which gives the definition editor
            // attribute its name.
            String value = (linkPath.endsWith("'category']") ? "category" : "template");
            attribute.setAttribute("value", value);
            microblock.addContent(attribute);
        }

        //continue traversing the document
        return true;
    }

    /**
     * Reports a configuration error that was found during microblock processor.  This indicates some editing is
     * required so the error should be reported somewhere.
     *
     * @param errorMessage the error message.
     */
    public void reportError(String errorMessage) {
        errors.add(errorMessage);
    }

    public void processAll() {
        initialize();
        new MicroblockDefinitionLinkProcessor(this);
        saveFile();
        showErrors();
        
    }

    private void showErrors() {
        Iterator iterator = errors.iterator();
        while (iterator.hasNext()) {
            String error = (String)iterator.next();
            System.out.println(error);
        }
    }

    public static void main(String[] args) {
        CategoryTemplateLinkProcessor processor = new CategoryTemplateLinkProcessor();
        processor.processAll();
    }


}
