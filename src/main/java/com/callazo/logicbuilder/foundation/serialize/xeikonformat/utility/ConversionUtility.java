/*
 * Batch-edits the XML files that map eikon microblock properties to webctrl paths: conversion.xml
 * in the resources directory, defaults.xml in the microblock definitions directory, and each
 * microblock's source XML. The no-argument entry points load one of these files with
 * loadXMLDocument, walk its microblock elements and their property children, and change attributes
 * in place. Except for whosGotTrend, they then write the whole document back over the same file
 * through writeOutXML. addPropertyToDefinitions also adds an element to a microblock's source file
 * through addPropertyToSource and records the new webctrl path in conversion.xml. loadXMLDocument,
 * writeOutXML and findLogicBuilderPropertiesRoot print failures instead of throwing, returning
 * null or leaving the file unwritten.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * A utility program meant to support serialization using xeikon.
 */
public class ConversionUtility {
    /**
     * Resolved once from Foundation.WORKING_DIRECTORY as microblock-definitions/main/source;
     * getMicroblockSourceFile looks up each microblock's source XML here.
     */
    public static final File MICROBLOCK_SOURCE_DIR = new File(Foundation.WORKING_DIRECTORY, "microblock-definitions" + File.separator + "main" + File.separator + "source");
    /**
     * Same path as MICROBLOCK_SOURCE_DIR, built separately.
     */
    public static final File XMLFiles = new File(Foundation.WORKING_DIRECTORY, "microblock-definitions" + File.separator + "main" + File.separator + "source");
    private static final String EIKON = "eikon";

    private static final String WEBCTRL = "webctrl";
    /**
     * Static count of bit defaults rewritten by changeDefaultBitValues; it keeps counting across
     * calls, so changeDefaultValues zeroes it before each pass.
     */
    private static int numberChanged = 0;
    private static final String TINTUNIT = "TINTUNIT";
    public static final String TINTERVL = "TINTERVL";
    public static final String LOGIC_BUILDER = "logic-builder"; // reference name for logicbuilder directory
    public static final String COMPILER = "compiler";

    public static final String REFERENCE_NAME = "reference-name";
    public static final String PROPERTIES = "properties";
    public static final String BLOCKS = "blocks";

    public static final String EIKON_EXPRESSION = "eikon-expression";
    public static final String TARGET_ATTRIBUTE = "target-attribute";
    public static final String TARGET_PATH = "target-path";
    public static final String VALUE = "value";


    /**
     * For each property whose eikon attribute equals propertyToAdd, adds an element of type
     * propertyType named ourNameForProperty to that microblock's source file and points the
     * property's webctrl attribute at it. Every match adds its own element, so a repeated call
     * adds duplicates.
     */
    public static void addPropertyToDefinitions(String propertyToAdd, String ourNameForProperty, String propertyType) {

        // Null arguments stop the method before any file is read or written; propertyType is not
        // checked here.
        if (propertyToAdd == null || ourNameForProperty == null) {
            return;
        }

        File conversionXML = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element root = loadXMLDocument(conversionXML);

        // Each direct child of the root is taken as a microblock, as in addTypeInfo;
        // addAttributeInfo, addUnitsInfo and whosGotTrend start from the root's microblocks child
        // instead.
        Iterator microblocks = root.getChildren().iterator();

        while (microblocks.hasNext()) {
            Element microblock = (Element) microblocks.next();

            List children = microblock.getChildren();
            if (children == null || children.isEmpty())
                continue;

            Iterator properties = children.iterator();
            while (properties.hasNext()) {
                Element property = (Element) properties.next();
                String eikonName = property.getAttributeValue("eikon");

                if (propertyToAdd.equals(eikonName)) {
                    addPropertyToSource(microblock, property, ourNameForProperty, propertyType);
                }
            }
        }

        // Written once after the walk, so the webctrl attributes set by addPropertyToSource reach
        // conversion.xml only here.
        writeOutXML(root, conversionXML.getAbsolutePath());
    }

    /**
     * Adds a type attribute, taken from the webctrl path, to each property in conversion.xml that has none.
     */
    public static void addAttributeInfo() {
        File conversionXML = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element root = loadXMLDocument(conversionXML);

        Element mbRoot = root.getChild("microblocks");
        Iterator microblocks = mbRoot.getChildren().iterator();

        while (microblocks.hasNext()) {
            Element microblock = (Element) microblocks.next();

            List children = microblock.getChildren();
            if (children == null || children.isEmpty())
                continue;

            Iterator properties = children.iterator();
            while (properties.hasNext()) {
                Element property = (Element) properties.next();

                String path = property.getAttributeValue("webctrl");


                // Example: "DIR[@reference-name='a']/AI[@reference-name='b']" puts start just past
                // the last '/' and end at the last '[', so type becomes "AI".
                int start = path.lastIndexOf('/') + 1;
                int end = path.lastIndexOf('[');

                // After the +1, start is at least 0, so only a path with no '[' is skipped.
                if (start == -1 || end == -1) continue;

                String type = path.substring(start, end);

                // An existing type is kept; addTypeInfo overwrites it instead.
                if (property.getAttributeValue("type") == null)
                    property.setAttribute("type", type);
            }
        }


        writeOutXML(root, conversionXML.getAbsolutePath());
    }

    /** Changes true/false values of bit defaults to 1/0 in the microblock defaults. */
    public static void changeDefaultValues() {
        File defaultsXML = new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, "defaults.xml");
        Element defaultsRoot = loadXMLDocument(defaultsXML);

        // Reset first because changeDefaultBitValues only increments the static counter.
        numberChanged = 0;
        changeDefaultBitValues(defaultsRoot);
        System.out.println("Number changed = " + numberChanged);

        writeOutXML(defaultsRoot, defaultsXML.getAbsolutePath());


    }

    /**
     * Every default whose target-path ends in a segment starting with "BIT" and whose
     * target-attribute is "value" gets "1" for "true", in any case, or "1", and "0" for any other non-null
     * value. Values that are already "1" or "0" are counted as changed too.
     */
    public static void changeDefaultBitValues(Element defaultsRoot) {
        List microblockDefs = defaultsRoot.getChildren();
        Iterator microblockDefinitionIterator = microblockDefs.iterator();

        // iterate through each <microblock>
        while (microblockDefinitionIterator.hasNext()) {
            Element microblockElement = (Element) microblockDefinitionIterator.next();

            Iterator defaultsIterator = microblockElement.getChildren().iterator();
            // one iteration for each given default
            while (defaultsIterator.hasNext()) {
                Element defaultElement = (Element) defaultsIterator.next();

                // Are we targeting a bit
                String targetPath = defaultElement.getAttributeValue(TARGET_PATH);
                // The substring keeps the leading slash: for
                // "DIR[@reference-name='x']/BIT[@reference-name='y']", target is
                // "/BIT[@reference-name='y']", which is why the check below tests "/BIT".
                String target = targetPath.substring(targetPath.lastIndexOf("/"),targetPath.length());

                if (target.startsWith("/BIT") && VALUE.equalsIgnoreCase(defaultElement.getAttributeValue(TARGET_ATTRIBUTE))) {
                    String value = defaultElement.getAttributeValue(VALUE);
                        if(value != null) {
                            String newValue;
                            // Example: "TRUE" and "1" give "1"; "false", "0" and "yes" give "0".
                            if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
                                newValue = "1";
                            } else
                                newValue = "0";

                            defaultElement.setAttribute(VALUE, newValue);
                            numberChanged++;

                        }

                }


            }
        }
    }

    /** Adds a new default for the given target path of a microblock, taking its value from the equipment definitions. */

    public static void addNewValueToDefaults(Element defaultsRoot, String mbName, Element compileElement, Element root, Element equipRoot) {
        // does this defs have a def. element?
        Element mbElement = JDomUtility.getChild(defaultsRoot,  "definition", mbName);
        // create a new def element to be added if needed..
        Element newElement = new Element("default");

        // first we need to know the eikon expression of each child
        // get the webctrl expression (will now be the eiw target-path)
        String target = compileElement.getAttributeValue("target-path");
        // Looks up target under the mbName entry of the conversion root; null means no eikon
        // property maps to this path, so the new default is never attached.
        String eikonExpression = findEikonXpression(mbName, target, root);
        if (eikonExpression != null) {

            // Uses the same attribute names that changeDefaultBitValues reads from each default.
            newElement.setAttribute("eikon-expression", eikonExpression);
            newElement.setAttribute("target-path", target);
            newElement.setAttribute("target-attribute", "value");

            // now find the value of this attribute, falling back to 100

            String value = findValue(equipRoot, mbName, eikonExpression);
            if (value == null) {
                System.out.println("No value for: " + mbName + ", " + eikonExpression);
                value = "100";
            }
            newElement.setAttribute("value", value);
            // The new default goes under the definition entry found for mbName, not directly under
            // defaultsRoot.
            mbElement.addContent(newElement);
        } else
            System.out.println("No eikon value for:" + target);
    }


    /**
     * Walks the equipment definitions in this order: the blocks entry, the definition "/defs/cbs/"
     * plus the upper-cased name, its defaults entry, and then the entry named by the eikon
     * expression. For example, mbName "cmp" looks for "/defs/cbs/CMP". A missing definition
     * returns null, which triggers the caller's fallback value.
     */
    private static String findValue(Element root, String mbName, String eikonExpression) {
        Element blocks = JDomUtility.getChild(root, REFERENCE_NAME, BLOCKS);
        String defName = "/defs/cbs/" + mbName.toUpperCase();
        Element mbElement = JDomUtility.getChild(blocks, "definition", defName);
        if (mbElement == null) return null;
        Element defaults = JDomUtility.getChild(mbElement, REFERENCE_NAME, "defaults");
        Element value = JDomUtility.getChild(defaults, REFERENCE_NAME, eikonExpression);
        return value.getAttributeValue("value");
    }

    /**
     * Makes two lookups on the webctrl attribute, first for the microblock name and then for the
     * target path inside it, and returns that element's eikon attribute, or null when the path is
     * not found.
     */
    private static String findEikonXpression(String name, String target, Element root) {
        Element mbRoot = JDomUtility.getChild(root, WEBCTRL, name);
        Element element = JDomUtility.getChild(mbRoot, WEBCTRL, target);
        if (element == null) return null;
        return element.getAttributeValue("eikon");
    }

    /** Go through conversion.xml adding the post process instruction to the trend units property. */
    public static void addUnitsInfo() {
        File conversionXML = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element root = loadXMLDocument(conversionXML);

        Element microblocksElement = root.getChild("microblocks");

        Iterator microblocks = microblocksElement.getChildren().iterator();
        // iterate through each <microblock> within <microblocks>
        while (microblocks.hasNext()) {
            Element microblock = (Element) microblocks.next();

            Element units = null;
            Element trend = null;
            // units and trend are never assigned in this method, so found stays false and the
            // inner loop visits every property.
            boolean found = false;

            List children = microblock.getChildren();
            if (children == null || children.isEmpty())
                continue;

            Iterator properties = children.iterator();
            while (properties.hasNext() && !found) {
                Element property = (Element) properties.next();
                String attribute = property.getAttributeValue(EIKON);

                // trend units get the post process, the trend interval loses it
                if (TINTUNIT.equals(attribute)) {
                    // setAttribute replaces any existing post-process value, so running this pass
                    // again leaves the file the same.
                    property.setAttribute("post-process", "trend-interval");
                } else if (TINTERVL.equals(attribute)) {
                    property.removeAttribute("post-process");
                }

                if (units != null && trend != null) {
                    found = true;
                }
            }
        }

        writeOutXML(root, conversionXML.getAbsolutePath());
    }


    /** Prints the microblocks in conversion.xml that have a trend units property. */
    public static void whosGotTrend() {

        File conversionXML = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element root = loadXMLDocument(conversionXML);

        Element microblocksElement = root.getChild("microblocks");

        Iterator microblocks = microblocksElement.getChildren().iterator();
        // iterate through each <microblock> within <microblocks>
        while (microblocks.hasNext()) {
            Element microblock = (Element) microblocks.next();

            Element units = null;
            Element trend = null;
            boolean found = false;

            List children = microblock.getChildren();
            if (children == null || children.isEmpty()) {
                continue;
            }

            Iterator properties = children.iterator();
            while (properties.hasNext() && !found) {
                Element property = (Element) properties.next();
                String attribute = property.getAttributeValue(EIKON);

                // trend units found
                if (TINTUNIT.equals(attribute)) {
                    // Prints once for each TINTUNIT property, so a microblock with two of them is
                    // printed twice; nothing is written back.
                    System.out.println(microblock.getAttributeValue("webctrl"));

                }
            }
        }
    }

    /**
     * Add type info to the xml file. The value comes from the webctrl path.
     */
    public static void addTypeInfo() {
        File conversionXML = new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml");
        Element root = loadXMLDocument(conversionXML);

        Iterator microblocks = root.getChildren().iterator();
        // iterate through each <microblock> within <microblocks>
        while (microblocks.hasNext()) {
            Element microblock = (Element) microblocks.next();

            List children = microblock.getChildren();
            if (children == null || children.isEmpty())
                continue;

            Iterator properties = children.iterator();
            while (properties.hasNext()) {
                Element property = (Element) properties.next();
                String webCtrlPath = property.getAttributeValue("webctrl");
                int startIndex = webCtrlPath.lastIndexOf('/');// look to start at the last /
                // Example: ".../FIXEDBOOLSET[@reference-name='s']/BIT[@reference-name='b0']" gives
                // "BIT", which the next check turns into "BOOL" because FIXEDBOOLSET occurs after
                // position 0.
                int endIndex = webCtrlPath.lastIndexOf("[@");// look to end at last [@
                if (startIndex > -1 && endIndex > -1) {
                    String type = webCtrlPath.substring(startIndex + 1, endIndex);
                    if ("BIT".equalsIgnoreCase(type) && webCtrlPath.indexOf("FIXEDBOOLSET") > 0)// bits in a bool set are bools
                        type = "BOOL";
                    // Unlike addAttributeInfo, this overwrites any existing type attribute.
                    property.setAttribute("type", type);
                }
            }
        }
        writeOutXML(root, conversionXML.getAbsolutePath());
    }

    private static void addPropertyToSource(Element microblock, Element property, String ourNameForProperty, String propertyType) {
        // Each early return below leaves both the source file and the conversion property
        // unchanged.
        String microblockName = getMicroblockName(microblock);
        if (microblockName == null) {
            return;
        }

        // Example: microblock name "CMP" maps to cmp.xml in MICROBLOCK_SOURCE_DIR.
        File microblockSource = getMicroblockSourceFile(microblockName);
        if (microblockSource == null) {
            return;
        }

        Element sourceRoot = loadXMLDocument(microblockSource);
        if (sourceRoot == null) {
            return;
        }

        Element logicProperties = findLogicBuilderPropertiesRoot(sourceRoot);
        if (logicProperties == null) {
            return;
        }

        // propertyType becomes the element name, so "FLOAT" with name "gain" gives <FLOAT
        // reference-name="gain" value=""/>.
        Element newProperty = new Element(propertyType);
        newProperty.setAttribute(REFERENCE_NAME, ourNameForProperty);
        newProperty.setAttribute(VALUE, "");

        logicProperties.addContent(newProperty);
        // The source file is rewritten at once, and writeOutXML only prints a failure, so the
        // webctrl attribute below is set either way.
        writeOutXML(sourceRoot, microblockSource.getAbsolutePath());

        // Example: "FLOAT" and "gain" give
        // "DIR[@reference-name='logic-builder']/FLOAT[@reference-name='gain']", which names the
        // logic-builder DIR and the element just added.
        String webctrl = "DIR[@reference-name='logic-builder']/" + propertyType + "[@reference-name='" + ourNameForProperty + "']";
        property.setAttribute(WEBCTRL, webctrl);
    }


    /**
     * A missing properties or logic-builder DIR throws a RuntimeException, which is caught
     * here. It is printed like an XPath failure, and then null is returned.
     */
    private static Element findLogicBuilderPropertiesRoot(Element sourceRoot) {
        Element element = null;
        try {
            // The properties DIR may sit at any depth, because of "//", but the logic-builder DIR
            // must be its direct child.
            Element properties = (Element) XPath.selectSingleNode(sourceRoot, "//DIR[@" + REFERENCE_NAME + "=\"" + PROPERTIES + "\"]");
            if (properties == null) { throw new RuntimeException("Couldn't find properties for " + sourceRoot.getAttributeValue(REFERENCE_NAME)); }

            element = (Element) XPath.selectSingleNode(properties, "child::DIR[@" + REFERENCE_NAME + "=\"" + LOGIC_BUILDER + "\"]");
            if (element == null) { throw new RuntimeException("Couldn't find logic-builder element for " + sourceRoot.getAttributeValue(REFERENCE_NAME)); }
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return element;
    }

    /**
     * Returns the root of the parsed file, or null after printing any parse or I/O failure.
     */
    private static Element loadXMLDocument(File xmlFile) {
        Element root = null;

        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            Document doc = saxBuilder.build(xmlFile);
            root = doc.getRootElement();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return root;
    }

    private static void writeOutXML(Element root, String path) {
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

        try {
            // Outputs the whole document that owns root, pretty-printed, over the file at path.
            Document doc = root.getDocument();

            System.out.println("write out for " + path);

            FileOutputStream fileOutputStream = new FileOutputStream(path);
            outputter.output(doc, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File getMicroblockSourceFile(String microblockName) {
        String fileName = microblockName.toLowerCase() + ".xml";
        return new File(MICROBLOCK_SOURCE_DIR, fileName);
    }

    /**
     * Prefers the webctrl attribute and falls back to eikon; when both are absent it returns null,
     * which addPropertyToSource treats as nothing to do.
     */
    private static String getMicroblockName(Element microblock) {
        String name = microblock.getAttributeValue(WEBCTRL);
        if (name == null) {
            name = microblock.getAttributeValue(EIKON);
        }

        return name;
    }

    /**
     * Runs only the bit-default pass; none of the other public passes is reached from here.
     */
    public static void main(String args[]) {
        changeDefaultValues();
    }
}
