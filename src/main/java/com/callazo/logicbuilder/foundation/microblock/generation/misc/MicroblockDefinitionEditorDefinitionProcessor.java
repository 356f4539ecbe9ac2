package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * This class processes elements in a microblock definition file and visits the displayed field
 * editor definition pieces.  For each piece the target element is looked up in the merged properties
 * and handed to the interaction.
 */
public class MicroblockDefinitionEditorDefinitionProcessor implements MicroblockDefinitionProcessor.ProcessorInteraction {
    private ProcessorInteraction interaction;

    /**
     * Creates an instance of this class and traverses all microblocks.
     * @param interaction the interaction to interact with
     */
    public MicroblockDefinitionEditorDefinitionProcessor(ProcessorInteraction interaction) {
        this.interaction = interaction;
        // The constructor runs the full traversal over all microblock definitions, so building
        // this object does all the work.
        new MicroblockDefinitionProcessor(this);

    }

    /**
     * Processes the specified microblock definition.
     *
     *
     * @param definitionName the name of the definition.
     * @param sourceKeyElements the key elements of the original syntax source definition file
     * @param mergedKeyElements the key elements of the source file merged with the base definition file.
     * @param libraryDirectory the directory in which this definition lives.
     * @return true if work was done and the file was marked as dirty and should be saved.
     */
    public boolean processDefinition(String definitionName,
                               MicroblockDefinitionProcessor.KeyElements sourceKeyElements,
                               MicroblockDefinitionProcessor.KeyElements mergedKeyElements,
                               File libraryDirectory) {
        // Definitions without an editor definition are skipped and reported unchanged, so they are
        // not saved.
        if (sourceKeyElements.getEditorDefinition() == null) {
            return false;
        }
        return visitDisplayedFieldElements(definitionName, sourceKeyElements.getEditorDefinition(),
                mergedKeyElements.getPropertiesRoot(), libraryDirectory);
    }

    /**
     * Reports an error that occurred during processing of the file.
     * @param errorMessage the error message.
     */
    public void reportError(String errorMessage) {
        interaction.reportError(errorMessage);
    }

    /**
     * Recursively visits all child elements and processes each of them as a displayed field.
     *
     *
     *
     * @param parentElement       the element whose children need to be visited.
     * @param mergedPropertiesElement the properties element from the merged xml file.
     * @param libraryDirectory    the directory in which this defn lives
     * @return true if work was done and the file needs to be marked as dirty.
     */
    private boolean visitDisplayedFieldElements(String definitionName,
                                               Element parentElement,
                                               Element mergedPropertiesElement,
                                               File libraryDirectory) {
        boolean changesMade = false;
        // Depth first: each child is processed before its own children, so a parent piece is
        // always handed over ahead of its nested pieces.
        Iterator iterator = parentElement.getChildren().iterator();
        while (iterator.hasNext()) {
            Element editorDefinitionPieceElement = (Element)iterator.next();
            // Both calls are made even once changesMade is true, so a change early on never cuts
            // the walk short.
            if (processDisplayedField(definitionName, editorDefinitionPieceElement, mergedPropertiesElement, libraryDirectory)) {
                changesMade = true;
            }
            if (visitDisplayedFieldElements(definitionName, editorDefinitionPieceElement, mergedPropertiesElement, libraryDirectory)) {
                changesMade = true;

            }
        }
        return changesMade;
    }

        /**
         * Processes the target element in the microblock definition file.
         *
         *
         * @param definitionName the name of the microblock definition being processed.
         * @param displayedFieldEditorDefinitionPieceElement the source element in <editor-definition-piece> current being processed.
         * @param mergedPropertiesElement the element that is currently under the <properties> element in the merged document.
         *
         *@param libraryDirectory the directory within logicbuilder/microblock-definitions/<directory>
         * @return true if work was done and the file needs to be marked as dirty.       
         */
        private boolean processDisplayedField(String definitionName,
                                              Element displayedFieldEditorDefinitionPieceElement,
                                              Element mergedPropertiesElement, File libraryDirectory) {

            // Any of these attributes may be null; pieces without a target-path still reach the
            // interaction, with a null target element.
            String targetXPath = displayedFieldEditorDefinitionPieceElement.getAttributeValue("target-path");
            String targetAttribute = displayedFieldEditorDefinitionPieceElement.getAttributeValue("target-attribute");
            String displayName = displayedFieldEditorDefinitionPieceElement.getAttributeValue("display-name-key");
            String editorType = displayedFieldEditorDefinitionPieceElement.getAttributeValue("editor-type");
            // The XPath runs against the merged properties, not the source, so inherited base
            // properties resolve too.
            Element targetElement = getElement(definitionName, targetXPath, mergedPropertiesElement);
            return interaction.processDisplayedField(definitionName,
                    displayedFieldEditorDefinitionPieceElement,
                    displayedFieldEditorDefinitionPieceElement.getName(),
                    targetXPath,
                    targetAttribute,
                    targetElement,
                    displayName,
                    editorType,
                    libraryDirectory);
        }

    /**
     * Tries to find the element at the x path, starting from the given node.
     * @param xPathExpression the x path expression.
     * @param startingNode the node to start looking for the x path.
     * @return the found element, or null if none was found.
     */
     private Element getElement(String definitionName, String xPathExpression, Element startingNode) {
        try {
            // A missing path returns null without reporting an error, unlike a path that matches
            // nothing.
            if (xPathExpression == null) {
                return null;
            }
            // A new XPath is compiled for every piece; syntax errors land in the catch and are
            // reported along with the definition name.
            org.jdom.xpath.XPath xPath = XPath.newInstance(xPathExpression);
            // Only the first match is used; further matches are ignored.
            Object o = xPath.selectSingleNode(startingNode);
            if (o == null) {
                interaction.reportError("cannot find node at xpath: " + xPathExpression + " for definition " + definitionName);
                return null;
            }
            else if (o instanceof  Element) {
                return (Element)o;
            }
            // A matching attribute or text node is reported and treated as not found.
            interaction.reportError("XPath '" + xPathExpression + "' didn't evaluate to an element for definition " + definitionName + "We only expect objects of type Element. Found " + o.getClass());
        }
        catch (Exception e) {
            interaction.reportError("For '" + definitionName + "' " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Defines the interface for the processing of the displayed field elements of the microblock definition file.
     */
    public interface ProcessorInteraction {

        /**
         * Processes the current displayed field editor definition.
         *
         * @param definitionName the name of the microblock definition.
         * @param defaultPieceElement the element representing the current displayed field editor definition being processed.
         * @param targetElementName the name (tag value) of the defaultPieceElement.
         * @param targetPath the value of the xpath which is returned by defaultPieceElement.getAttributeValue("target-path");
         * @param targetAttribute the value of the attribute which is returned by defaultPieceElement.getAttributeValue("target-attribute");
         * @param targetElement the targetElement identified in the merged document.
         *
         * @param libraryDirectory the microblock definition library directory in which this block lives
         * @return true if work was done and the document needs to be saved out
         */
        boolean processDisplayedField(String definitionName,
                                      Element defaultPieceElement,
                                      String targetElementName, String targetPath, String targetAttribute,
                                      Element targetElement, String displayName, String editorType, File libraryDirectory);

        /**
         * Reports a processing error.
         * @param errorMessage the error message.
         */
        void reportError(String errorMessage);

    }

}
