/*
 * Runs MicroblockDefinitionProcessor with a callback that copies reference names from the merged
 * definition's core ispace and ospace sections onto the input and output nibs of the source shape
 * definition, matching them by position. Definitions whose names start with "m$mb" are skipped.
 * Errors are dropped by an empty reportError, and saved results go to the processed-results
 * directory.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import com.callazo.green.common.foundation.JDomUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ReceptacleProcessor {
    public void process() {
        MyProcessInteraction interaction = new MyProcessInteraction();

        // Constructing the processor does all the work and first clears earlier results.
        new MicroblockDefinitionProcessor(interaction);
    }

    public static void main(String[] args) {
        ReceptacleProcessor processor = new ReceptacleProcessor();
        processor.process();
    }

    private class MyProcessInteraction implements MicroblockDefinitionProcessor.ProcessorInteraction {
        @Override
        public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceElements, MicroblockDefinitionProcessor.KeyElements mergedElements, File libraryDirectory) {
            if (definitionName.startsWith("m$mb"))
                return false;
            Element shapeDefinition = sourceElements.getShapeDefinition();
            // The shape definition comes from the source document, which is edited and may be
            // saved. Core properties come from the merged document and are only read.
            return setInputsAndOutputs(definitionName, shapeDefinition, mergedElements.getCoreProperties());
        }

        @Override
        public void reportError(String errorMessage) {

        }
    }

    /**
     * Starts from the first child of the core properties, then finds "data", then "structure". Any
     * exception, such as an empty child list or a null shape definition, returns false, so that
     * definition is not saved. It returns true when either side was paired, so a definition is
     * saved even if the other side had mismatched counts.
     */
    private boolean setInputsAndOutputs(String definitionName, Element shapeDefinition, Element coresDefinitionElement) {
        try {
            if (coresDefinitionElement == null || coresDefinitionElement.getChildren() == null) {
                return false;
            }

            Element defRoot = (Element) coresDefinitionElement.getChildren().get(0);
            Element dataElement = JDomUtility.getChild(defRoot, "reference-name", "data");
            if (dataElement == null) {
                return false;
            }

            Element structureElement = JDomUtility.getChild(dataElement, "reference-name", "structure");
            if (structureElement == null) {
                return false;
            }

            List<Element> inputs = JDomUtility.getChildren(structureElement, "section", "ispace");
            String inputsStr = "inputs";
            List<Element> nibInputs = getShapeNibs(shapeDefinition, inputsStr);
            boolean setInputs = setPath(nibInputs, inputs, definitionName, inputsStr);


            List<Element> outputs = JDomUtility.getChildren(structureElement, "section", "ospace");
            String outputsStr = "outputs";
            List<Element> nibOutputs = getShapeNibs(shapeDefinition, outputsStr);
            boolean setOutputs = setPath(nibOutputs, outputs, definitionName, outputsStr);

            return setInputs || setOutputs;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pairs the lists by position: nib i gets the reference-name of source element i. For example,
     * nibs [n0, n1] and sources named a and b give n0=a and n1=b. If the counts differ, nothing is
     * changed. Two empty lists count as a success, with no change made.
     */
    private boolean setPath(List<Element> nibElements, List<Element> sourceElements, String definitionName, String nibTypes) {
        if (nibElements.size() != sourceElements.size()) {
            System.out.println("Inconsistent number of " + nibTypes + " nibs and inOuts for mb " + definitionName);
            return false;
        }

        for (int i = 0; i < nibElements.size(); i++) {
            Element nib = nibElements.get(i);
            Element source = sourceElements.get(i);
            String refName = "reference-name";
            String refValue = source.getAttributeValue(refName);
            nib.setAttribute(refName, refValue);
        }
        return true;
    }

    /**
     * Collects the children of each shape's <inputs> or <outputs> child, in document order, across
     * all children of the shape definition. That order decides the pairing in setPath. The
     * parameter holds either "inputs" or "outputs".
     */
    private List<Element> getShapeNibs(Element shapeDefinition, String inputs) {
        List<Element> result = new ArrayList<>();
        List children = shapeDefinition.getChildren();
        for (Object obj: children) {
            Element shape = (Element) obj;
            Element nibParent = shape.getChild(inputs);
            if (nibParent == null) {
                continue;
            }

            List nibs = nibParent.getChildren();
            if (nibs == null || nibs.isEmpty()) {
                continue;
            }

            for (Object nib: nibs) {
                result.add((Element) nib);
            }
        }

        return result;
    }
}
