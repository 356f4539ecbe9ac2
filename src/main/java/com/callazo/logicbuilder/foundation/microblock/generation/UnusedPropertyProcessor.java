/*
 * Edits microblock definition XML files in place to record or clear property names listed as
 * unused. The static helpers load a definition file and descend from its root through the
 * logic-builder, properties and inner logic-builder children, each matched by reference-name. They
 * then add or remove an unused-properties DIR there and write the file back. processFile works on
 * conversion.xml in the resources directory instead, adding a property entry that points at the
 * unused-properties path. main clears the unused-properties DIR from each definition file whose
 * name starts with "m$".
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class UnusedPropertyProcessor {
    public static final String REFERENCE_NAME = "reference-name";
    public static final String LOGIC_BUILDER = "logic-builder";
    public static final String PROPERTIES = "properties";
    public static final String UNUSED_PROPERTIES = "unused-properties";
    
    public static final String TEMPLATE = "DIR[@reference-name='logic-builder']" +
            "/DIR[@reference-name='unused-properties']" +
            "/include[@reference-name=''{0}'']";
    
    List unused;
    List microblocks;

    /**
     * Built by string concatenation with a backslash, giving the "source" child of the main
     * definitions root.
     */
    public static final File MAIN_MICROBLOCK_DEFINITION_SOURCE_DIRECTORY = new File(MicroblockGenerationConstants.MAIN_MICROBLOCK_ROOT_DIRECTORY + "\\source");
    
    public UnusedPropertyProcessor(List unused, List microblocks) {
        super();
        this.unused = unused;
        this.microblocks = microblocks;
    }
    
    public void process() {
        iterateMicroblockDefinitions();
    }
    
    private void iterateMicroblockDefinitions() {
        // The source directory must exist, since listFiles returns null otherwise.
        File[] files = MAIN_MICROBLOCK_DEFINITION_SOURCE_DIRECTORY.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            if (!file.getName().startsWith("m$")) {
                continue;
            }
        }
    }

    /**
     * Loads conversion.xml and finds the microblock element whose webctrl attribute equals
     * microblock. Through addUniqueElement it gets a property element with eikon set to prop, then
     * writes the whole file back. If the file cannot be loaded or the microblock is not found,
     * nothing changes.
     */
    public static void processFile(String microblock, String prop) {
        File file = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element docEl;
        try {
            Document doc = XMLUtility.loadDocument(file);
            docEl = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Element microblockEl = JDomUtility.getChild(docEl, "microblock", "webctrl", microblock);
        if (microblockEl == null) {
            return;
        }
        Element elementEl = JDomUtility.addUniqueElement(microblockEl, "property", "eikon", prop);
        String unused = MessageFormat.format(TEMPLATE, new Object[] {prop});
        // Points the property at the TEMPLATE path formatted for prop.
        elementEl.setAttribute("webctrl", unused);
        try {
            XMLUtility.write(file, docEl.getDocument());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds, through addUniqueElement, one property element per name in the instance's unused list,
     * keyed by reference-name, then saves rootEl's document to file.
     */
    private void addUnusedProperties(File file, Element rootEl) {
        for (Iterator iterator = unused.iterator(); iterator.hasNext();) {
            String elementStr = (String) iterator.next();
            JDomUtility.addUniqueElement(rootEl, "property", "reference-name", elementStr);
        }
        try {
            XMLUtility.write(file, rootEl.getDocument());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the file cannot be loaded or any of the three reference-name lookups fails.
     * The innermost element has reference-name logic-builder too, so the path passes two elements
     * with that name.
     */
    private static Element getLogicBuilderElement(File file) {
        Element docEl;
        try {
            Document doc = XMLUtility.loadDocument(file);
            docEl = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Element logicBuilderEl = JDomUtility.getChild(docEl, REFERENCE_NAME, LOGIC_BUILDER);
        if (logicBuilderEl == null) {
            return null;
        }
        Element propertiesEl = JDomUtility.getChild(logicBuilderEl, REFERENCE_NAME, PROPERTIES);
        if (propertiesEl == null) {
            return null;
        }
        Element logicBuilderEl2 = JDomUtility.getChild(propertiesEl, REFERENCE_NAME, LOGIC_BUILDER);
        return logicBuilderEl2;
    }

    /**
     * For definition "m$X" this edits source/m$X.xml. Through addUniqueElement it adds an
     * unused-properties DIR under the inner logic-builder element, then a CHRSTR named elementStr
     * inside it, and writes the document back to the same file. Any exception is printed.
     */
    public static void addUnusedProperty(String definitionName, String elementStr) {
        try {
            File file = new File(MAIN_MICROBLOCK_DEFINITION_SOURCE_DIRECTORY, definitionName + ".xml");
            Element logicBuilderEl = getLogicBuilderElement(file);
            Element unusedPropertiesEl = JDomUtility.addUniqueElement(logicBuilderEl, "DIR", REFERENCE_NAME, UNUSED_PROPERTIES);
            JDomUtility.addUniqueElement(unusedPropertiesEl, "CHRSTR", REFERENCE_NAME, elementStr);
            XMLUtility.write(file, logicBuilderEl.getDocument());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUnusedProperty() {
        File[] files = MAIN_MICROBLOCK_DEFINITION_SOURCE_DIRECTORY.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            // Only plain files whose name starts with "m$" are processed, and files without the
            // logic-builder path are skipped.
            if (!file.getName().startsWith("m$")) {
                continue;
            }
            Element logicbuilderPropertiesEl = getLogicBuilderElement(file);
            if (logicbuilderPropertiesEl == null) {
                continue;
            }
            // Removes the unused-properties DIR from the inner logic-builder element, then
            // rewrites the file.
            Element unusedPropertiesEl = JDomUtility.getChild(logicbuilderPropertiesEl, "DIR", REFERENCE_NAME, UNUSED_PROPERTIES);
            logicbuilderPropertiesEl.removeContent(unusedPropertiesEl);
            try {
                XMLUtility.write(file, logicbuilderPropertiesEl.getDocument());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point that runs removeUnusedProperty over the main source directory.
     */
    public static void main(String[] args) {
        List unused = new ArrayList();
        unused.add("CVDNAME");
        unused.add("REFNAME");
        unused.add("SHOWPROP_S");
        unused.add("SHOWPROP_M");
        unused.add("SHOWPROP_L");
        removeUnusedProperty();
    }
}
