/*
 * Implements the generator's reporting callbacks by printing one line per event to standard
 * output, with a stack trace when an exception is supplied. Receptacle elements are rendered
 * through MicroblockDefinitionMerger.dumpReceptacle. The reference-name callback throws instead of
 * printing, so a generation run that reaches it stops.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import org.jdom.Element;

/**
 * Reports generator events to standard output.
 */
public class SystemOutMicroblockGeneratorInteraction implements MicroblockGeneratorInteraction {
    @Override
    public void reportFatalError(String string, Exception e) {
        System.out.println(string);
        if (e != null) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportMicroblockMergeError(String microblockDefinitionName, Exception e) {
        System.out.println("Failed to merge definitions for "+microblockDefinitionName);
        if (e != null) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportFakingDefinition(String reference) {
        System.out.println("Faking: '"+reference+"' (missing from CBS.xml)");
    }

    @Override
    public void reportAlteringReferenceNameThatAlreadyExists(String sourceReferenceName, String newReference, String newType) {
        // Throws a RuntimeException instead of printing, so renaming a node that already has a
        // reference name aborts the generation step that made the call.
        throw new RuntimeException("Attempting to alter the reference name ("+sourceReferenceName+") of a node that alread has a reference name! ("+newReference+"). Type: "+newType);
    }

    @Override
    public void reportMissingCoreDefinitionElement(String definitionName, String processingEvent) {
        System.out.println("Unable to locate definition "+definitionName +" for " + processingEvent + ".");
    }
    
    @Override
    public void reportUnableToLocateCoreTargetElement(String definitionName, String targetPath, String processingEvent) {
        System.out.println("For "+definitionName+". Unable to locate target element at '"+targetPath+"'. Task: "+processingEvent);
    }

    @Override
    public void reportUnableToLocateCoreTargetAttribute(String definitionName, String targetPath, String targetAttribute) {
        System.out.println("For "+definitionName+". Unable to locate target attribute '"+targetAttribute+"' on element at '"+targetPath+"'");
    }

    @Override
    public void reportMessageConditionalValueAttribute(String definitionName, String conditionalPath, String conditionalAttribute, Element receptacleElement) {
        // definitionName is not printed; the receptacle dump, the path and the attribute identify
        // the location.
        System.out.println("Missing conditional-value attribute for "+MicroblockDefinitionMerger.dumpReceptacle(receptacleElement) + ". Conditional Path: " + conditionalPath + ". Conditional Attribute: " + conditionalAttribute);
    }

    @Override
    public void reportIncompleteConditional(String definitionName, String conditinonalPath, String conditinonalAttribute, Element receptacleEl) {
        // Only the path is tested. A null path prints the first message; any non-null path prints
        // the second, whatever the attribute holds.
        if (conditinonalPath == null) {
            System.out.println("Null for conditional path but not for conditional attribute ("+conditinonalAttribute+") on receptacle " + MicroblockDefinitionMerger.dumpReceptacle(receptacleEl));
        } else {
            System.out.println("Null for conditional attribute but not for conditional path ("+conditinonalPath+") on receptacle " + MicroblockDefinitionMerger.dumpReceptacle(receptacleEl));
        }
    }

    @Override
    public void reportUnableToGeneratePMTLookupTable(String errorDesc) {
        // errorDesc is appended after a fixed prefix.
        System.out.println("Error generating the PMT Lookup Table. "+errorDesc);
    }
}
