/*
 * Loads missing-attributes.xml from the definitions directory and sets attribute values on
 * elements inside an already loaded CBS definition tree. Each microblock entry in the file names a
 * definition, and each of its missing-attribute children gives a target path, an attribute name
 * and a value. The path has any core directory prefix removed and is then evaluated as XPath
 * against the CBS root. Entries whose definition or target element cannot be found are reported
 * through the supplied interaction and skipped, and parse or XPath errors are printed.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Applies the attribute values listed in missing-attributes.xml to the matching elements
 * of the CB definitions.
 */
public class MissingAttributesApplicator {
    public static final String MISSING_ATTRIBUTES_FILE_NAME = "missing-attributes.xml";
    public static final String MICROBLOCK_TAG = "microblock";
    public static final String MISSING_ATTRIBUTE = "missing-attribute";
    /**
     * Target paths beginning with this prefix have it, and the character after it, removed before
     * they are evaluated against the CBS root.
     */
    public static final String CORE_PREFIX =  "DIR[@reference-name='core']";
    
    private MicroblockGeneratorInteraction interaction;
    
    public MissingAttributesApplicator(MicroblockGeneratorInteraction interaction) {
        this.interaction = interaction;
    }
    
    /**
     * Reads the file again on every call and walks only the root's direct microblock children.
     */
    public void addMissingAttributes(Element cbsRootElement) {
        Element missingAttributesRootElement = getMissingAttributesRootElement();
        for (Iterator iterator = missingAttributesRootElement.getChildren(MICROBLOCK_TAG).iterator(); iterator.hasNext();) {
            Element microblockElement = (Element) iterator.next();
            addMissingAttributes(microblockElement, cbsRootElement);
        }
    }

    private void addMissingAttributes(Element missingAttributesMicroblockElement, Element cbsRootElement) {
        String defintionName = missingAttributesMicroblockElement.getAttributeValue("definition");
        // Entries for CbProgram are skipped with no lookup and no report.
        if (defintionName.equals("CbProgram")) {
            return;
        }
        // The definition must exist as a BLKD child of the root with a matching reference-name.
        // This element is only checked for existence, because targets are then resolved from the
        // root, not from it.
        Element cbsMicroblockElement = JDomUtility.getChild(cbsRootElement, "BLKD", "reference-name", defintionName);
        if (cbsMicroblockElement == null) {
            interaction.reportMissingCoreDefinitionElement(defintionName, "Adding Missing Attributes");
            return;
        }
        for (Iterator iterator = missingAttributesMicroblockElement.getChildren(MISSING_ATTRIBUTE).iterator(); iterator.hasNext();) {
            Element missingAttributeElement = (Element) iterator.next();
            addMissingAttributesToSingleMicroblock(defintionName, missingAttributeElement, cbsRootElement);
        }
    }

    private void addMissingAttributesToSingleMicroblock(String defintionName, Element missingAttributeElement, Element cbsRootElement) {
        String targetPath = missingAttributeElement.getAttributeValue("target-path");
        String targetAttribute = missingAttributeElement.getAttributeValue("target-attribute");
        String targetValue = missingAttributeElement.getAttributeValue("value");
        
        // Drop the core directory prefix and the separator that follows it.
        if (targetPath.startsWith(CORE_PREFIX)) {
            targetPath = targetPath.substring(CORE_PREFIX.length() + 1);
        }
        
        try {
            // The stripped path is evaluated against the CBS root, and only the first matching
            // node is changed.
            XPath xPath = XPath.newInstance(targetPath);
            Element valueElement = (Element) xPath.selectSingleNode(cbsRootElement);
            if (valueElement == null) {
                interaction.reportUnableToLocateCoreTargetElement(defintionName, targetPath, "Adding Missing Attributes");
                return;
            }
            // JDOM's setAttribute replaces any existing attribute of the same name.
            valueElement.setAttribute(targetAttribute, targetValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Element getMissingAttributesRootElement() {
        try {
            File missingAttributesFile = getMissingAttributesFile();
            SAXBuilder saxBuilder = new SAXBuilder();
            // External general and parameter entities are turned off before the file is parsed.
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = saxBuilder.build(missingAttributesFile);
            return doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            // A load failure prints the trace and yields null.
            return null;
        }
    }

    public static File getMissingAttributesFile() {
        return new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, MISSING_ATTRIBUTES_FILE_NAME);
    }
}
