/*
 * Callback for MicroblockDefinitionProcessor that looks in the source editor definition's first
 * tab-set, first tab and first table. It gives every include cell that targets the attribute
 * "is-absent" or "is-readonly" the editor-hint "reverse". It returns true only when at least one
 * cell was marked, so only changed definitions are saved. Creating an instance runs the whole
 * pass.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ReversePerwEditors implements MicroblockDefinitionProcessor.ProcessorInteraction {
    public ReversePerwEditors() {
        new MicroblockDefinitionProcessor(this);
    }

    public static final String TABSET = "tab-set";
    public static final String TAB = "tab";
    public static final String TABLE = "table";
    public static final String TABLE_CELL = "table-cell";
    public static final String INCLUDE = "include";
    public static final String TARGET = "target-attribute";
    public static final String PRESENT = "is-absent";
    public static final String EDITABLE = "is-readonly";
    public static final String HINT = "editor-hint";

    @Override
    public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceElements, MicroblockDefinitionProcessor.KeyElements mergedElements, File libraryDirectory) {

        // A missing editor definition throws here. The processor catches the exception and passes
        // it to the empty reportError, and the file is not saved.
        Element editorDef = sourceElements.getEditorDefinition();
        // getChild returns only the first match, so later tab-sets, tabs and tables are not
        // examined.
        Element tabSet = editorDef.getChild(TABSET);
        if (tabSet == null) {
            return false;
        }

        Element tab = tabSet.getChild(TAB);
        if (tab == null) {
            return false;
        }

        Element table = tab.getChild(TABLE);
        if (table == null) {
            return false;
        }

        List tableCells = table.getChildren(TABLE_CELL);
        if (tableCells == null || tableCells.isEmpty()) {
            return false;
        }

        boolean changed = false;
        Iterator iterator = tableCells.iterator();
        while (iterator.hasNext()) {
            Element cellContent = (Element) iterator.next();
            // Only the first child of each cell is checked. A cell with no children throws, which
            // ends processing of the whole definition without saving it.
            Element tableCellChild = (Element) cellContent.getChildren().get(0);
            if (!INCLUDE.equalsIgnoreCase(tableCellChild.getName())) {
                continue;
            }

            String editorName = tableCellChild.getAttributeValue(TARGET);
            // The comparison uses the constants' values and ignores case; a missing target
            // attribute matches neither and is skipped.
            if (!PRESENT.equalsIgnoreCase(editorName) && !EDITABLE.equalsIgnoreCase(editorName)) {
                continue;
            }

            // A cell that already has this hint is set again and still counts as a change.
            tableCellChild.setAttribute(HINT, "reverse");
            changed = true;
        }

        return changed;
    }

    /**
     * Errors are discarded; only the stack traces printed by the processor show failures.
     */
    @Override
    public void reportError(String errorMessage) {

    }

    public static void main(String[] args) {
        new ReversePerwEditors();
    }
}
