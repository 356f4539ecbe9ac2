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

/**
 * Adds default values to the defaults.xml file in the microblock definition directory.  It only
 * adds a value if the property is of type bit and the current value is not 0 or 1.
 */
public class BitDefaultValuesProcessor implements MicroblockDefinitionLinkProcessor.ProcessorInteraction {
    /**
     * The file lives under the working directory at logicbuilder/microblock-definitions; saveFile
     * writes back to this same path, overwriting it.
     */
    private  File defaultsFile = new File(Foundation.WORKING_DIRECTORY + File.separator + "logicbuilder"
            + File.separator + "microblock-definitions", "defaults.xml");
    private  File conversionFile = new File(Foundation.WORKING_DIRECTORY + File.separator + "logicbuilder"
            + File.separator + "resources", "conversion.xml");
    private Element defaultsRoot;
    private Element conversionRoot;
    private Document defaultsDocument;
    private Document conversionDocument;
    private List<String> errors = new ArrayList<String>();
    private int numberFixed = 0;
    public static final String EIKON_EXPRESSION = "eikon-expression";

    /**
     * Loads the defaults.xml and conversion.xml documents into memory.
     */
    public void initialize() {
        // A load failure is only printed, so defaultsRoot stays null and processLink will fail
        // when it reaches a BIT target.
        try {
            defaultsDocument = XMLUtility.loadDocument(defaultsFile);
            defaultsRoot = defaultsDocument.getRootElement();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            conversionDocument = XMLUtility.loadDocument(conversionFile);
            Element root = conversionDocument.getRootElement();
            // Only the first child of the conversion document's root is searched for microblock
            // mappings; a root with no children makes get(0) throw, which the catch below absorbs,
            // leaving conversionRoot null.
            conversionRoot = (Element) root.getChildren().get(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the xml in defaultsRoot to disk.
     */
    public void saveFile() {
        try {
            XMLUtility.write(defaultsFile, defaultsDocument);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is called for every defined link in a microblock definition file.
     *
     * @param sourceElement    the element in the source file for this definition
     * @param linkType         the type of link being processed
     * @param linkPath         the path to the link
     * @param linkAttribute    the current value of the attribute value that's being linked to
     * @param targetElement    the current value of the target element
     * @return true if processing should continue and false if traversal through the file should stop.
     */
    public boolean processLink(String microblockDefinition, Element sourceElement,
                               MicroblockDefinitionLinkProcessor.LinkType linkType,
                               String linkPath, String linkAttribute, String linkPathName, String linkAttributeName,
                               Element targetElement) {

        // Only BIT targets are handled; every other link returns true so traversal continues past
        // it.
        if (targetElement != null && "BIT".equalsIgnoreCase(targetElement.getName())) {

            Element microblockDefault = JDomUtility.getChild(defaultsRoot, "microblock", "definition", microblockDefinition);
            Element microblockConversion = JDomUtility.getChild(conversionRoot, "microblock", "webctrl", microblockDefinition);
            String targetValue = targetElement.getAttributeValue("value");
            // A value already 0 or 1 returns false, which per the contract stops traversal through
            // the current file.
            if (("1".equals(targetValue) || "0".equals(targetValue))) {
                //already has default set
                return false;
            }

            // Without a conversion entry there is no eikon name to write, so nothing is added, not
            // even the microblock element.
            if (microblockConversion == null) {
                System.out.println("no conversion value for " + microblockDefinition + ", " + linkPath);
                return false;
            }

            // The microblock element is created only after the conversion check passes, so
            // defaults.xml never gains empty entries for unmapped definitions.
            if (microblockDefault == null) {
                microblockDefault = new Element("microblock");
                microblockDefault.setAttribute("definition", microblockDefinition);
                defaultsRoot.addContent(microblockDefault);
            }

            // An existing default for this target path is left untouched, so a rerun adds no
            // duplicates.
            Element target = JDomUtility.getChild(microblockDefault, "default", "target-path", linkPath);
            if (target != null) {
                //already has a default defined
                return false;
            }

            Element conversion = JDomUtility.getChild(microblockConversion, "property", "webctrl", linkPath);
            if (conversion == null) {
                System.out.println("no eikon name :: " + microblockDefinition + " :: " + linkPath);
                return false;
            }

            Element newDefault = new Element("default");
            newDefault.setAttribute("target-path", linkPath);
            newDefault.setAttribute(EIKON_EXPRESSION, conversion.getAttributeValue("eikon"));
            newDefault.setAttribute("target-attribute", "value");

            // The null check comes after newDefault is built but before it is attached, so a null
            // value leaves no partial element in the document.
            String value = targetElement.getAttributeValue("value");
            if (value == null) {
                System.out.println("value is null " + microblockDefinition + ", " + linkPath);
                return false;
            }
            // Any value other than "true" (case ignored), such as "false" or "yes", becomes "0";
            // for example "TRUE" gives "1".
            value = ("true".equalsIgnoreCase(value) ? "1" : "0");
            newDefault.setAttribute("value", value);
            microblockDefault.addContent(newDefault);

            // Counts only defaults actually added; it is printed at the end of processAll.
            numberFixed++;

        }

        return true;    //continue traversing the document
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
        // The constructor performs the whole traversal and calls back into processLink and
        // reportError before it returns.
        new MicroblockDefinitionLinkProcessor(this);
        // Saving comes after traversal so every default added during the walk is written in one
        // pass.
        saveFile();
        showErrors();
        System.out.println("Number fixed = " + numberFixed);
    }

    /**
     * Writes error message to the console.
     */
    private void showErrors() {
        Iterator<String> iterator = errors.iterator();
        while (iterator.hasNext()) {
            String error =  iterator.next();
            System.out.println(error);
        }
    }

    /**
     * Is called by the command line and does all the work to fix the bit defaults.
     *
     * @param args are not used.
     */
    public static void main(String[] args) {
        BitDefaultValuesProcessor processor = new BitDefaultValuesProcessor();
        processor.processAll();

    }

}
