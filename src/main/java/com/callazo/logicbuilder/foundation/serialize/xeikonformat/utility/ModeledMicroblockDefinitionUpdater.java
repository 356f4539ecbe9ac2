/*
 * Command-line tool that edits microblock library definitions so they can be used with modeled
 * microblocks. With "-c", it marks read-only and uploaded compiler properties as modeled
 * properties and gives each one an include element. With "-u", it removes the editable and
 * read-only cells from the first editor table and moves column 4 into column 2. Each flag builds a
 * MicroblockDefinitionProcessor around its own ProcessorInteraction, whose processDefinition edits
 * the source JDOM elements in place, and then calls the static publishDefinitions.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * This class has the implementation for updating the property tags of a microblock library definition for use
 * with modeled microblocks
 *
 */
public class ModeledMicroblockDefinitionUpdater
{
    public static void main(String[] args)
    {
        new ModeledMicroblockDefinitionUpdater().process(args);
    }

    private void process(String[] arguments)
    {
        // Each flag must match a whole argument exactly. Both flags can be given, and then the
        // compiler pass runs before the UI pass. With neither flag, nothing is done.
        if (Arrays.asList(arguments).contains("-c"))
        {
            System.out.println("Updating compiler properties...");
            // The new processor is not stored, and publishDefinitions is static. Construction must
            // therefore come right before the publish call.
            new MicroblockDefinitionProcessor(new CompiledPropertiesUpdater());
            MicroblockDefinitionProcessor.publishDefinitions();
        }
        if (Arrays.asList(arguments).contains("-u"))
        {
            System.out.println("Updating UI definition...");
            new MicroblockDefinitionProcessor(new UIDefinitionUpdater());
            MicroblockDefinitionProcessor.publishDefinitions();
        }

    }

    /**
     * Changes only the compiler-properties element of the definitions listed in DEFINITIONS. A
     * definition not in the list is left as it is but still returns true.
     */
    private class CompiledPropertiesUpdater implements MicroblockDefinitionProcessor.ProcessorInteraction
    {
        private final static String READONLY_SUFFIX = "_E";
        private final static String UPLOADED_SUFFIX = "_R";
        private final static String ABSENT_SUFFIX = "_P";
        private final static String MODELED_PROPERTIES = "modeled-properties";
        private final static String COMPILER_OPERATION = "compiler-operation";

        final private String[] DEFINITIONS = new String[]{
                "m$mbai",
                "m$mbacc",
                "m$mbao",
                "m$mbav",
                "m$mbbi",
                "m$mbbo",
                "m$mbbv",
                "m$mbcal",
                "m$mbdev",
                "m$mbee",
                "m$mbfil",
                "m$mbgrp",
                "m$mbloop",
                "m$mbmsi",
                "m$mbmso",
                "m$mbmsv",
                "m$mbnc",
                "m$mbpc",
                "m$mbprg",
                "m$mbsched$binary",
                "m$mbtrend"
        };
        private final List<String> DEFINITION_LIST = Arrays.asList(DEFINITIONS);

        // Reference names that are never marked as modeled properties
        final private String[] EXCLUDED_REFERENCE_NAMES = new String[]
                {
                        "EE_P",
                        "AT_P",
                        "LE_P",
                };

        final private List<String> EXCLUDED_LIST = Arrays.asList(EXCLUDED_REFERENCE_NAMES);

        public boolean processDefinition(String definitionName,
                                         MicroblockDefinitionProcessor.KeyElements sourceKeyElements,
                                         MicroblockDefinitionProcessor.KeyElements mergedKeyElements,
                                         File libraryDirectory)
        {
            if(DEFINITION_LIST.contains(definitionName))
            {
                Element compilerRoot = sourceKeyElements.getCompilerProperties();
                // Each new include element is added to a property, not to compilerRoot, so this
                // child list does not change while the loop runs over it.
                List<Element> properties = compilerRoot.getChildren();
                for (Element property : properties)
                {
                    // A property with no reference-name is skipped.
                    String referenceName = property.getAttributeValue("reference-name");
                    if (referenceName == null)
                    {
                        continue;
                    }
                    // For example, "PV_E" gets compiler-operation="modeled-properties" and an
                    // include child whose target-attribute is is-downloaded and whose target-path
                    // is copied from the property. Names in EXCLUDED_LIST are skipped.
                    if (referenceName.endsWith(READONLY_SUFFIX) && !EXCLUDED_LIST.contains(referenceName))
                    {
                        property.setAttribute(COMPILER_OPERATION, MODELED_PROPERTIES);
                        Element compilerOperationProperty = new Element("compiler-operation-include");
                        compilerOperationProperty.setAttribute("target-attribute", "is-downloaded");
                        compilerOperationProperty.setAttribute("target-path",
                                property.getAttributeValue("target-path"));

                        property.addContent(compilerOperationProperty);
                    } else if(referenceName.endsWith(UPLOADED_SUFFIX) && !EXCLUDED_LIST.contains(referenceName)
                              && propertyHasPresentFlag(referenceName, properties))
                    {
                        // An "_R" property is only marked when a sibling with the same stem and an
                        // "_P" suffix exists. For example, "PV_R" is marked only if "PV_P" is
                        // present, and its include targets is-absent.
                        property.setAttribute(COMPILER_OPERATION, MODELED_PROPERTIES);
                        Element compilerOperationProperty = new Element("compiler-operation-include");
                        compilerOperationProperty.setAttribute("target-attribute", "is-absent");
                        compilerOperationProperty.setAttribute("target-path",
                                property.getAttributeValue("target-path"));

                        property.addContent(compilerOperationProperty);
                    }
                }
            }
            // Returns true for every definition, whether it was changed or not.
            return true;
        }

        /**
         * Worked example: "PV_R" has length 4, and cutting the 2 suffix characters leaves "PV",
         * which becomes "PV_P". The method then scans the whole property list, including the
         * property itself, and stops at the first exact match.
         */
        private boolean propertyHasPresentFlag(String referenceName, List<Element> properties)
        {
            // Strip the UPLOADED_SUFFIX
            String targetRefName = referenceName.substring(0, referenceName.length() -
                    UPLOADED_SUFFIX.length());
            targetRefName = targetRefName.concat(ABSENT_SUFFIX);
            // Prints every lookup and every name it checks to standard output.
            System.out.println("Target refName: " + targetRefName);

            // Search to see if the targetRefName is found in the list
            for (Element propertyToSearch : properties)
            {
                String foundRefName = propertyToSearch.getAttributeValue("reference-name");
                System.out.println("Found refName: " + foundRefName);
                if(foundRefName != null && foundRefName.equals(targetRefName))
                    return true;
            }
            return false;
        }

        /**
         * Errors are only printed to standard output; nothing is thrown.
         */
        public void reportError(String errorMessage)
        {
            System.out.println(errorMessage);
        }

    }
    /**
     * Changes the editor definition of the listed microblocks. It deletes the cells for the
     * editable and uploaded properties, shifts column 4 into column 2, and sets the table to three
     * columns.
     */
    private class UIDefinitionUpdater implements MicroblockDefinitionProcessor.ProcessorInteraction
    {
        private final static String COLUMN = "column";

        final private String[] DEFINITIONS = new String[]{
                "m$mbai",
                "m$mbacc",
                "m$mbao",
                "m$mbav",
                "m$mbbi",
                "m$mbbo",
                "m$mbbv",
                "m$mbcal",
                "m$mbdev",
                "m$mbee",
                "m$mbfil",
                "m$mbgrp",
                "m$mbloop",
                "m$mbmsi",
                "m$mbmso",
                "m$mbmsv",
                "m$mbnc",
                "m$mbpc",
                "m$mbprg",
                "m$mbsched$binary",
                "m$mbtrend"
        };

        private final List<String> DEFINITION_LIST = Arrays.asList(DEFINITIONS);


        public boolean processDefinition(String definitionName,
                                         MicroblockDefinitionProcessor.KeyElements sourceKeyElements,
                                         MicroblockDefinitionProcessor.KeyElements mergedKeyElements,
                                         File libraryDirectory)
        {
            if(DEFINITION_LIST.contains(definitionName))
            {
                Element uiRoot = sourceKeyElements.getEditorDefinition();
                System.out.println(uiRoot);
                // Only the first table in document order is edited. getTable returns the first
                // non-null item from this iterator.
                Iterator ui = uiRoot.getDescendants(new ElementFilter("table"));
                Element table = getTable(ui);
                System.out.println(table);
                Iterator children = table.getDescendants(new ElementFilter("table-cell"));
                // Matching cells are collected first and removed after the walk. Removing content
                // while the descendant iterator is still running would invalidate that iterator.
                List<Element> elementsToRemove = new ArrayList<Element>();
                while(children.hasNext())
                {
                    Element tableCell = (Element) children.next();
                    // A cell that is not removed keeps its column unless the column is 4.
                    if (matchingTableCell(tableCell))
                    {
                        elementsToRemove.add(tableCell);
                    }
                    else
                    {
                        updateColumnValue(tableCell);
                    }
                }
                // Now remove the elements
                for(Element element : elementsToRemove)
                {
                    // Removal goes through the table element itself, after the iteration has
                    // finished.
                    table.removeContent(element);
                    System.out.println("Removed: " + element.toString());
                }

                // Update the column count
                table.getAttribute("number-of-columns").setValue("3");
            }
            return true;
        }

        /**
         * Returns true when a text child has the display-name-key "editable" or "read-from-field",
         * or when an include child has the target-attribute "is-readonly" or "is-uploaded". A null
         * cell returns false.
         */
        private boolean matchingTableCell(Element tableCell)
        {
            boolean shouldRemove = false;
            if (tableCell != null)
            {
                Element property = tableCell.getChild("text");
                String displayNameKey = "";
                if (property != null)
                {
                    displayNameKey = property.getAttributeValue("display-name-key");
                    // Cells labelled editable or read-from-field are marked to remove
                    shouldRemove = displayNameKey.equals("editable") || displayNameKey.equals("read-from-field");
                }
                property = tableCell.getChild("include");
                if (property != null)
                {
                    String attributeValue;
                    attributeValue = property.getAttributeValue("target-attribute");
                    // The result is ORed with the text check, so either child alone is enough to
                    // mark the cell for removal.
                    shouldRemove = shouldRemove || attributeValue.equals("is-readonly") || attributeValue.equals
                            ("is-uploaded");
                }
                return shouldRemove;
            }
            return false;
        }

        /**
         * Returns the first non-null element from the iterator, or null once the iterator runs
         * out.
         */
        private Element getTable(Iterator descendants)
        {
            while (descendants.hasNext())
            {
                Object element = descendants.next();
                if (element != null)
                    return (Element) element;
            }
            return null;
        }

        /**
         * Only a column value of exactly 4 changes, and it becomes "2". A missing or non-numeric
         * column makes parseInt throw NumberFormatException.
         */
        private void updateColumnValue(Element tableCell)
        {
            String columnValue = tableCell.getAttributeValue(COLUMN);
            int columnInt = Integer.parseInt(columnValue);
            if (columnInt == 4)
            {
                columnInt = 2;
                tableCell.setAttribute(COLUMN, new Integer(columnInt).toString());
            }
        }
        /**
         * Like the compiler updater, errors are only printed.
         */
        public void reportError(String errorMessage)
        {
            System.out.println(errorMessage);
        }
    }

}
