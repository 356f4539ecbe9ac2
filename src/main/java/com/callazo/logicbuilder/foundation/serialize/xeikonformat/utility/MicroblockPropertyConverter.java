/*
 * Builds property_defs.xml from an equipment XML file. create parses the file and takes the first
 * DIR under its root. For each child whose definition attribute starts with "/defs/cbs/M$", it
 * emits a microblock element holding one property per entry of that block's defaults children.
 * Microblocks without properties are dropped, and the properties document is written to defPath in
 * one step at the end.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Microblock Property Converter - generates the property_defs.xml file used by
 * this project.
 */
public class MicroblockPropertyConverter {
    List defs = new LinkedList();

    public void create(String equipmentFile, String defPath) {
        // get a new element called properties
        Element properties = new Element("properties");
        Document propertyDefs = new Document(properties);


        Document equipDoc = createDocFromPath(equipmentFile);
        Element root = equipDoc.getRootElement();

        // Only the first DIR child of the root is read; any DIR siblings are ignored.
        Element blocks = root.getChild("DIR");

        List blkList = blocks.getChildren();// get all of them children..i.e. definition
        Iterator blkIter = blkList.iterator();

        while (blkIter.hasNext()) {
            String prefix = "/defs/cbs/M$";
            Element blk = (Element) blkIter.next();
            String def = blk.getAttributeValue("definition");

            if (def != null && def.startsWith(prefix)) {
                // get the defs name without the path
                String defName = def.substring(def.lastIndexOf("$") + 1, def.length());
                defName = defName.toUpperCase();
                // Names starting with SETPT are shortened to STPT, so "SETPTX" becomes "STPTX".
                if (defName != null && defName.startsWith("SETPT")) {
                    defName = "STPT" + defName.substring(5, defName.length());
                }
                // add it to the properties defs.. like this <microblock definition=CMP/>
                Element microblock = new Element("microblock");
                microblock.setAttribute("definition", defName);
                // now collect the microblock's defaults

                List blkChildren = blk.getChildren();
                Iterator blkChildIter = blkChildren.iterator();
                while (blkChildIter.hasNext()) {
                    Element blkChild = (Element) blkChildIter.next();
                    String blkChildRef = blkChild.getAttributeValue("reference-name");
                    // Matched case-insensitively; several defaults children all feed the same
                    // microblock.
                    if (blkChildRef != null && "defaults".equalsIgnoreCase(blkChildRef)) {
                        List defaults = blkChild.getChildren();
                        Iterator defaultIt = defaults.iterator();
                        while (defaultIt.hasNext()) {
                            // get the elements
                            Element defaultElement = (Element) defaultIt.next();
                            String refName = defaultElement.getAttributeValue("reference-name");
                            String expression = defaultElement.getAttributeValue("expression");
                            // add it to this microblock
                            Element property = new Element("property");
                            // The default's reference-name becomes the eikon attribute and its
                            // expression becomes the webctrl attribute, both copied as they are.
                            property.setAttribute("eikon", refName);
                            property.setAttribute("webctrl", expression);
                            microblock.addContent(property);
                        }
                    }
                }
                // A definition without any defaults entries produces no microblock element.
                if (microblock.getChildren() != null && !microblock.getChildren().isEmpty()) {

                    properties.addContent(microblock);
                }

            }
        }

        write(defPath, propertyDefs);

    }

    /**
     * Returns null, after printing the error, when the file cannot be read or parsed.
     */
    public Document createDocFromPath(String path) {
        SAXBuilder saxBuilder = new SAXBuilder();
        Document document = null;
        try {
            File file = new File(path);
            document = saxBuilder.build(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Overwrites outputPath using the compact default XMLOutputter format; an IOException is only
     * printed.
     */
    private void write(String outputPath, Document document) {
        try {
            File file = new File(outputPath);
            FileOutputStream outFile = new FileOutputStream(file);
            XMLOutputter xmlOut = new XMLOutputter();
            xmlOut.output(document, outFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void main(String args[]) {
        String equipmentFile = "C:\\Workspace\\webctrl\\logicbuilder\\test resources\\many_me_eqpt.xml";
        String outputFile = "C:\\Workspace\\webctrl\\logicbuilder\\resources\\property_defs.xml";
        MicroblockPropertyConverter mbpc = new MicroblockPropertyConverter();
        mbpc.create(equipmentFile, outputFile);
    }
}
