/*
 * Prints every BIT target element whose linked attribute holds "true" or "false" in any letter
 * case, by passing itself to MicroblockDefinitionLinkProcessor, which calls back processLink.
 * Nothing is written back to any file.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import org.jdom.Element;

/**
 * Prints the BIT data type links whose linked attribute holds a boolean value instead of an
 * Eikon expression.
 */
public class BitTypeLinkProcessor implements MicroblockDefinitionLinkProcessor.ProcessorInteraction{

    public static void main(String[] args) {

        BitTypeLinkProcessor processor = new BitTypeLinkProcessor();
        processor.processAll();
    }

    public boolean processLink(String microblockDefinition, Element sourceElement, MicroblockDefinitionLinkProcessor.LinkType linkType, String targetPath, String targetAttribute, String targetPathName, String targetAttributeName, Element targetElement) {

        if ( targetElement != null && "BIT".equalsIgnoreCase(targetElement.getName()) ) {

            // The attribute name comes from the link itself, not a fixed "value"; a missing
            // attribute gives null, which both constant-first comparisons reject.
            String value = targetElement.getAttributeValue(targetAttribute);
            if ( "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {

                System.out.println(microblockDefinition + " :: " + targetPathName + " :: " + linkType + " :: " + targetAttributeName + " :: " + targetAttribute + " :: " + value);
                System.out.println(targetPath);
                System.out.println("----------------------------------------------------------------------------------------------------------------------");

            }

        }
        // Returns true even for non-matching links, so traversal never stops early.
        return true;
    }

    /**
     * Errors are discarded, so only matches appear in the output.
     */
    public void reportError(String errorMessage) {
    }

    public void processAll() {
        // The instance is not kept, so all work happens inside this constructor call.
        new MicroblockDefinitionLinkProcessor(this);
    }
}
