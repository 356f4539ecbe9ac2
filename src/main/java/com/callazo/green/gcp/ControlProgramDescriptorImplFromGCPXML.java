/*
 * Builds a description of a control program from its XML definition. The path constructor opens a
 * zipped archive, parses the XML entry named after the archive's base name and hands the root
 * element to loadFromDOM; the other constructor takes an already parsed element. loadFromDOM reads
 * the execution list, looks up each entry in the blocks group with getChildByAttribute, and fills
 * one MicroblockDescriptorImpl per entry, in that order. Blocks whose exec name is MbOCL also get
 * nib and property descriptors built from their own definition. makeNormalNibDescriptors instead
 * derives the nibs for a type from the registry's descriptor strings.
 */
package com.callazo.green.gcp;

import com.callazo.green.common.ZippedFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ControlProgramDescriptorImplFromGCPXML implements ControlProgramDescriptor {

    /**
     * Holds one entry per child of the execution element, in the same order; loadFromDOM fills it
     * once and never resizes it.
     */
    private MicroblockDescriptorImpl[] blocks;
    private String controlProgramTypeName;

    /**
     * Returns the internal array itself, so a caller that replaces an element changes this
     * descriptor.
     */
    public MicroblockDescriptor[] getBlocksInExecutionOrder() {
        return blocks;
    }

    public String getControlProgramTypeName() {
        return controlProgramTypeName;
    }

    /**
     * The filename may use backslashes or slashes; for a path ending in prog.gcp the archive entry
     * read is prog.xml. The stream and the archive are both closed before the DOM is walked.
     * Failures while closing are swallowed so that they cannot replace an exception thrown by the
     * parse.
     */
    public ControlProgramDescriptorImplFromGCPXML(String filename) throws Exception {
        ZippedFile zipfile = null;
        InputStream istream = null;
        Document document = null;

        try {
            zipfile = new ZippedFile(filename);
            istream = zipfile.getInputStream(getBaseName(filename) + ".xml");
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or load external DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = builder.build(istream);
        }
        finally {
            // Close the stream and zipfile as needed
            if (istream != null)
                try { istream.close(); } catch (IOException e) {}
            if (zipfile != null)
                try { zipfile.close(); } catch (IOException e) {}
        }
        // A build failure has already propagated out of the try, so reaching this line means
        // document was assigned.
        loadFromDOM(document.getRootElement());
    }

    /**
     * Skips the zip and XML parsing; definition must be the element that carries reference-name
     * and the execution and blocks children.
     */
    public ControlProgramDescriptorImplFromGCPXML(Element definition) throws Exception {
        loadFromDOM(definition);
    }

    /**
     * Requires children with reference-name execution and blocks, and an extents child on every
     * block. If one is missing, getChildByAttribute returns null and the next call on it throws
     * NullPointerException. The array length comes from the execution list, so a block that
     * appears under blocks but is not listed in execution is never read.
     */
    private void loadFromDOM(Element definition) throws Exception {

        controlProgramTypeName = definition.getAttributeValue("reference-name");

        // Get list of blocks in execution
        List executionOrder = getChildByAttribute(definition, "reference-name", "execution").getChildren();

        // Create our array of microblocks
        int numberOfBlocks = executionOrder.size();
        // Sizing the array by the execution entries keeps blocks[i] aligned with the i-th
        // execution child.
        blocks = new MicroblockDescriptorImpl[numberOfBlocks];

        // Find enclosing element of blocks
        Element blocksElement = getChildByAttribute(definition, "reference-name", "blocks");

        // Loop for blocks
        for (int i = 0; i < blocks.length; i++) {

            // Create block
            blocks[i] = new MicroblockDescriptorImpl();

            // Get just last part after path divider
            blocks[i].referenceName = lastInPath(((Element)executionOrder.get(i)).getAttributeValue("target"));

            // Get block object
            Element blk = getChildByAttribute(blocksElement, "reference-name", blocks[i].referenceName);
            // Get block type name
            if (blk.getAttributeValue("definition").equals("def"))
            {
                // For a self-defined block the type is fixed to SelfDefined, and the exec name
                // comes from the value attribute of the def/exec child rather than from the
                // registry.
                Element def = getChildByAttribute(blk, "reference-name", "def");
                blocks[i].typeName = "SelfDefined";
                blocks[i].execName = getChildByAttribute(def, "reference-name", "exec").getAttributeValue("value");
            }
            else
            {
                // For a library block, definition is a path whose last segment is the type name
                // (for example lib/Math/Add gives Add), and the registry maps that type to its
                // exec name.
                blocks[i].typeName = lastInPath(blk.getAttributeValue("definition"));
                blocks[i].execName = MicroblockRegistry.getExecName(blocks[i].typeName);
            }

            // Get defaults
            Element defaultsElement = getChildByAttribute(blk, "reference-name", "defaults");
            // The defaults, inputs and xdata elements are optional; when one is absent the block
            // keeps its empty lists or zero-length arrays.
            if (defaultsElement != null) {
                List defaultsSettings = defaultsElement.getChildren();
                for (int j = 0; j < defaultsSettings.size(); j++) {
                    Element defaultElement = (Element)defaultsSettings.get(j);
                    // The expression and the value are appended together, so index j in both lists
                    // refers to the same default.
                    blocks[i].defaultExpressions.add(defaultElement.getAttributeValue("expression"));
                    blocks[i].defaultValues.add(defaultElement.getAttributeValue("value"));
                }
            }

            // Get inputs
            Element inputsElement = getChildByAttribute(blk, "reference-name", "inputs");
            if (inputsElement != null) {
                // A comma-separated list such as 3,0,12 becomes short[]{3, 0, 12}; a non-numeric
                // or out-of-range entry throws NumberFormatException.
                String[] numbers = inputsElement.getAttributeValue("value").split(",");
                blocks[i].inputIndexes = new short[numbers.length];
                for (int j = 0; j < numbers.length; j++) {
                    // Writes through the getter, which returns the same array that was just
                    // assigned.
                    blocks[i].getInputIndexes()[j] = Short.parseShort(numbers[j]);
                }
            }

            // Get xdata by decoding hex digits
            Element xdataElement = getChildByAttribute(blk, "reference-name", "xdata");
            if (xdataElement != null) {
                String hexString = xdataElement.getAttributeValue("value");
                // Each byte takes two hex digits, so 0aff gives two bytes, 0x0a and 0xff; with an
                // odd length, the integer division drops the last digit.
                blocks[i].xdata = new byte[hexString.length() / 2];
                for (int j = 0; j < blocks[i].xdata.length; j++) {
                    // For each byte to decode
                    String hexPair = hexString.substring(j * 2, j * 2 + 2);
                    // Parsing as a short and then narrowing lets values above 127 wrap to negative
                    // bytes; for example ff gives 255 and then -1.
                    blocks[i].getXdata()[j] = (byte)Short.parseShort(hexPair, 16);
                }
            }

            // Get extents
            String[] extents = getChildByAttribute(blk, "reference-name", "extents").getAttributeValue("value").split(",");
            // Extents are read as left, top, right, bottom, so 10,20,110,60 gives left 10, top 20,
            // right 110 and bottom 60; fewer than four numbers throws
            // ArrayIndexOutOfBoundsException.
            blocks[i].left = Integer.parseInt(extents[0]);
            blocks[i].top = Integer.parseInt(extents[1]);
            blocks[i].right = Integer.parseInt(extents[2]);
            blocks[i].bottom = Integer.parseInt(extents[3]);

            // Property descriptors are only set for OCL blocks
            blocks[i].propertyDescriptors = null;

            // Compute nib names if this is an OCL
            if (blocks[i].execName.equals("MbOCL")) {
                // Only OCL blocks get nib descriptors here; all other blocks keep a null list,
                // which getNibDescriptors passes through as null.
                blocks[i].nibDescriptors = makeOCLNibDescriptors(blk);
                blocks[i].propertyDescriptors = makeOCLPropertyDescriptors(blk);
            }

        }
    }

    /**
     * Walks the direct children of def/data/%cb_referencename and keeps only REAL and BOOL
     * elements, in document order; other element names are skipped silently. An access attribute
     * that starts with neither par nor stat aborts the whole block with an exception.
     */
    private static List makeOCLPropertyDescriptors(Element blk) throws Exception {
        List result = new ArrayList();
        Element def = getChildByAttribute(blk, "reference-name", "def");
        Element data = getChildByAttribute(def, "reference-name", "data");
        Element pgrp = getChildByAttribute(data, "reference-name", "%cb_referencename");
        Iterator iter = pgrp.getChildren().iterator();
        while (iter.hasNext()) {
            Element node = (Element)iter.next();
            if (node.getName().equals("REAL") || node.getName().equals("BOOL")) {
                PropertyDescriptorImpl prop = new PropertyDescriptorImpl();
                // path is the element's own reference-name, and value is its value attribute, kept
                // as text.
                prop.path = node.getAttributeValue("reference-name");

                // 1 = parameter, 2 = status
                String access = node.getAttributeValue("access");
                // Only the prefix is checked, so par and parameter both map to 1.
                if (access.startsWith("par"))
                    prop.space = 1;
                else if (access.startsWith("stat"))
                    prop.space = 2;
                else
                    throw new Exception("makeOCLPropertyDescriptors: unsupported space");

                // 1 = REAL, 2 = BOOL
                String type = node.getName();
                if (type.equals("REAL"))
                    prop.type = 1;
                else if (type.equals("BOOL"))
                    prop.type = 2;
                else
                    throw new Exception("makeOCLPropertyDescriptors: unsupported type");

                prop.value = node.getAttributeValue("value");

                result.add(prop);
            }
        }
        return result;
    }

    /**
     * Builds the input nibs first, then the output nibs, each numbered from 1 in child order. Any
     * failure, such as a missing def or data child, is rethrown as one exception whose message
     * carries the block's reference-name attribute and the original exception.
     */
    private static List makeOCLNibDescriptors(Element blk) throws Exception {

        try {
            List result = new ArrayList();

            // Get the Inputs and Outputs pgroups
            Element def = getChildByAttribute(blk, "reference-name", "def");
            Element data = getChildByAttribute(def, "reference-name", "data");
            Element pgrp = getChildByAttribute(data, "reference-name", "%cb_referencename");
            Element inputs = getChildByAttribute(pgrp, "reference-name", "Inputs");
            Element outputs = getChildByAttribute(pgrp, "reference-name", "Outputs");

            // Get input nib descriptors
            if (inputs != null) {
                Iterator iter = inputs.getChildren().iterator();
                int counter = 1;
                while (iter.hasNext()) {
                    Element node = (Element)iter.next();
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = false;
                    // Only BOOL children are digital; every other element name, such as REAL, is
                    // treated as analog.
                    nib.isDigital = node.getName().equals("BOOL");
                    // Positions here are 1-based and equal to the number, unlike in
                    // makeNormalNibDescriptors, where position is the 0-based character index.
                    nib.number = counter++;
                    nib.position = nib.number;  // default for OCL
                    result.add(nib);
                }
            }

            // Get output nib descriptors
            if (outputs != null) {
                Iterator iter = outputs.getChildren().iterator();
                // Output numbering restarts at 1, so input 1 and output 1 differ only in isOutput.
                int counter = 1;
                while (iter.hasNext()) {
                    Element node = (Element)iter.next();
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = true;
                    nib.isDigital = node.getName().equals("BOOL");
                    nib.number = counter++;
                    nib.position = nib.number;  // default for OCL
                    result.add(nib);
                }
            }

            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " + blk.getAttribute("reference-name") + ": " + e);
        }
    }

    /**
     * Each character of the registry's input and output descriptor strings is one slot: - marks an
     * unused slot, D a digital nib, and any other character an analog nib. For AD-A the inputs are
     * number 1 at position 0 (analog), number 2 at position 1 (digital) and number 3 at position 3
     * (analog). So number counts nibs while position keeps the slot index. A null descriptor
     * string adds no nibs for that direction.
     */
    public static List<NibDescriptor> makeNormalNibDescriptors(String typeName) throws Exception {
        List<NibDescriptor> result = new ArrayList<NibDescriptor>();

        String inputs = MicroblockRegistry.getInputDescriptors(typeName);
        String outputs = MicroblockRegistry.getOutputDescriptors(typeName);

        // input nibs
        int counter = 1;
        if (inputs != null)
            for (int i = 0; i < inputs.length(); i++)
                if (inputs.charAt(i) != '-') {
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = false;
                    nib.isDigital = inputs.charAt(i) =='D';
                    nib.number = counter++;
                    nib.position = i;
                    result.add(nib);
                }

        // compute output nib names
        counter = 1;
        // Outputs are numbered from 1 again, independent of how many inputs were found.
        if (outputs != null)
            for (int i = 0; i < outputs.length(); i++)
                if (outputs.charAt(i) != '-') {
                    NibDescriptorImpl nib = new NibDescriptorImpl();
                    nib.isOutput = true;
                    nib.isDigital = outputs.charAt(i) == 'D';
                    nib.number = counter++;
                    nib.position = i;
                    result.add(nib);
                }

        return result;
    }

    /**
     * Returns the text after the last slash, so a/b/c gives c; a path without a slash comes back
     * unchanged, and a trailing slash yields an empty string.
     */
    private static String lastInPath(String path) {
        int index = path.lastIndexOf('/');
        if (index != -1)
            return path.substring(index + 1);
        else
            return path;
    }

    /**
     * Searches only direct children, not deeper descendants, and returns the first child whose
     * attribute equals the value exactly. It returns null when there are no children or no match,
     * and callers use that null to mean an optional element is absent.
     */
    public static Element getChildByAttribute(Element parent, String attributeName, String attributeValue) {
        List list = parent.getChildren();
        if(list == null || list.isEmpty()) {
            return null;
        }
        ListIterator children = list.listIterator();
        while(children.hasNext()) {
            Element child = (Element) children.next();
            String val = child.getAttributeValue(attributeName);
            if(val != null && val.equals(attributeValue)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Strips the directory part for either separator, then only the last extension; for example
     * C:\dir\prog.v2.gcp gives prog.v2, and a name without a dot is kept whole.
     */
    private static String getBaseName(String filepath) {
        String basename = filepath;
        if (basename.lastIndexOf('\\') != -1)
            basename = basename.substring(basename.lastIndexOf('\\') + 1);
        if (basename.lastIndexOf('/') != -1)
            basename = basename.substring(basename.lastIndexOf('/') + 1);
        if (basename.lastIndexOf('.') != -1)
            basename = basename.substring(0, basename.lastIndexOf('.'));
        return basename;
    }

    /**
     * The first child whose expression attribute equals soughtOptionExpression decides the result:
     * its value must be true in any letter case. A first match whose value is false or missing
     * returns false even if a later match says true. No match, or no children, also gives false.
     */
    public static boolean isOptionEnabled(Element parent, String soughtOptionExpression) {
        List list = parent.getChildren();
        if(list == null || list.isEmpty()) {
            return false;
        }
        ListIterator children = list.listIterator();
        while(children.hasNext()) {
            Element child = (Element) children.next();
            String expression = child.getAttributeValue("expression");
            if(soughtOptionExpression.equals(expression)) {
                String value = child.getAttributeValue("value");
                return "true".equalsIgnoreCase(value);
            }
        }
        return false;
    }



}
