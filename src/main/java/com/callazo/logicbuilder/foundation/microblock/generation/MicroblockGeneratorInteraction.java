/*
 * Declares the callbacks the generator uses to tell whichever process started it about fatal
 * errors, merge failures, faked definitions, target elements or attributes it could not find, and
 * incomplete conditionals. SystemOutMicroblockGeneratorInteraction prints them, and
 * MissingAttributesApplicator is one caller.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import org.jdom.Element;

/**
 * Provides some facilities for the generator to communicate with whatever process started it. 
 * In particular, produce reporting and request information.
 */
public interface MicroblockGeneratorInteraction {
    /**
     * The exception argument may be null; the standard-output implementation checks for that
     * before printing a stack trace.
     */
    public void reportFatalError(String string, Exception e);
    public void reportMicroblockMergeError(String microblockDefinitionName, Exception e);
    public void reportFakingDefinition(String reference);
    /**
     * An implementation may stop processing here: the standard-output implementation throws
     * instead of printing.
     */
    public void reportAlteringReferenceNameThatAlreadyExists(String sourceReferenceName, String newReference, String newType);
    public void reportMissingCoreDefinitionElement(String definitionName, String processingEvent);
    public void reportUnableToLocateCoreTargetElement(String definitionName, String targetPath, String processingEvent);
    public void reportUnableToLocateCoreTargetAttribute(String definitionName, String targetPath, String targetAttribute);
    public void reportMessageConditionalValueAttribute(String definitionName, String conditionalPath, String conditionalAttribute, Element receptacleEl);
    public void reportIncompleteConditional(String definitionName, String conditionalPath, String conditionalAttribute, Element receptacleEl);
    public void reportUnableToGeneratePMTLookupTable(String string);
}
