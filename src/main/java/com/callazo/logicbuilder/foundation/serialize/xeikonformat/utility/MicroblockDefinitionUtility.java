/*
 * Adds path translations to microblock definitions: main hands a ProcessorInteraction to a
 * MicroblockDefinitionProcessor. When processDefinition is given a definition's source key
 * elements, it builds a path-translations DIR of include elements. Each include maps a
 * gql-expression name (simVal, simVal1, ... or object_identifier) to a target path and attribute,
 * and the DIR is attached to the logic builder main root. reportError only prints the message.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionProcessor;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

public class MicroblockDefinitionUtility {

    public static void main(String[] args) {
        MicroblockDefinitionUtility mdu = new MicroblockDefinitionUtility();
        mdu.go();
    }


    /**
     * The processor is constructed with the interaction and is not stored here.
     */
    private void go() {
        ProcessorInteraction interaction = new ProcessorInteraction();
        new MicroblockDefinitionProcessor(interaction);
    }
    /**
     * Process definitions by creating a path translation element in our logic
     * builder properties.
     */
    private class ProcessorInteraction implements MicroblockDefinitionProcessor.ProcessorInteraction {
        /**
         * Add a gql-expression to the path-translation element for each simulation value
         */
        public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, MicroblockDefinitionProcessor.KeyElements mergedKeyElements, File libraryDirectory) {

            Element logicBuilderRoot = sourceKeyElements.getLogicBuilderMainRoot();
            Element wellKnown = sourceKeyElements.getWellKnownProperties();
            // Used only as a flag: when it is present, an object-identifier translation follows
            // the simulation values.
            Element objectID = wellKnown == null ? null : JDomUtility.getChild(wellKnown, "name", "object-id");

            Element logicBuilderProps = sourceKeyElements.getLogicBuilderProperties();
            // A new DIR is built on every call and stays detached unless one of the attach steps
            // below runs.
            Element pathTranslationsElement = new Element("DIR");
            pathTranslationsElement.setAttribute("reference-name", "path-translations");

            // When JDomUtility finds an existing path-translations DIR under logicBuilderProps,
            // the new DIR is appended there too. That gives it a parent, so the later getParent
            // checks do not add it to logicBuilderRoot.
            if (JDomUtility.getChild(logicBuilderProps, "DIR", "reference-name", "path-translations") != null) {
                logicBuilderProps.addContent(pathTranslationsElement);
            }


            // find all media under Simulation_Values
            Element simulationValues = JDomUtility.getChild(logicBuilderProps, "DIR", "reference-name", "simulation-values");
            // Numbers the simulation values so that the first, second and third children get
            // simVal, simVal1 and simVal2.
            int simDex = 0;
            if(simulationValues !=null) {
                Iterator iterator = simulationValues.getChildren().iterator();
                while( iterator.hasNext()) {
                    Element simVal = (Element) iterator.next();

                    // Target path of simVal within the logic builder properties, as generated by
                    // XPathPropertyHeritage.
                    String pathToSimVal = XPathPropertyHeritage.generateXPath(sourceKeyElements.getLogicBuilderProperties(), simVal);
                    Element translation = new Element("include");

                    String simValName = "simVal";
                    if(simDex>0) // later values are numbered
                        simValName += simDex;
                    translation.setAttribute("gql-expression", simValName);
                    translation.setAttribute("target-path", pathToSimVal);
                    translation.setAttribute("target-attribute", "value");

                    pathTranslationsElement.addContent(translation);

                    simDex++;
                }
                // Added once, after all the numbered simulation values.
                if(objectID != null){
                    pathTranslationsElement.addContent(makeObjectIDTranslationElement());
                }
                // The same translations element is added to the logic builder root in both
                // branches. A JDOM element cannot have two parents, so it is added only while
                // it has none.
                if (pathTranslationsElement.getParent() == null)
                    logicBuilderRoot.addContent(pathTranslationsElement);
            }

            // A single simulation-value is also named simVal. So when both forms exist, the DIR
            // holds two simVal entries and, with an object-id, two object_identifier entries.
            Element simulationValue = JDomUtility.getChild(logicBuilderProps, "reference-name", "simulation-value");
            if(simulationValue != null) {
                String pathToSimVal = XPathPropertyHeritage.generateXPath(sourceKeyElements.getLogicBuilderProperties(), simulationValue);
                Element translation = new Element("include");
                String simValName = "simVal";
                translation.setAttribute("gql-expression", simValName);
                translation.setAttribute("target-path", pathToSimVal);
                translation.setAttribute("target-attribute", "value");

                pathTranslationsElement.addContent(translation);
                if (objectID != null)
                    pathTranslationsElement.addContent(makeObjectIDTranslationElement());
                if (pathTranslationsElement.getParent() == null)
                    logicBuilderRoot.addContent(pathTranslationsElement);
             }

            // Always reports success to the processor.
            return true;
        }

        /**
         * A fresh element is built for each use because a JDOM element can have only one parent.
         */
        private Element makeObjectIDTranslationElement(){
            Element objectID = new Element("include");
            objectID.setAttribute("gql-expression", "object_identifier");
            objectID.setAttribute("target-path", "DIR[@reference-name='logic-builder']/OBJID[@reference-name='object-identifer']");
            objectID.setAttribute("target-attribute", "object-instance-number");

            return objectID;
        }
        public void reportError(String errorMessage) {
            System.out.println(errorMessage);
        }
    }
}
