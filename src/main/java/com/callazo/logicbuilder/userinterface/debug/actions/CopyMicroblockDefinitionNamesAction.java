/*
 * Copies to the system clipboard the names of the distinct microblock definitions used in the
 * current control program, sorted case-insensitively and one per line. The constructor flag picks
 * both the action's resource key and the source list: the logic block's selection or its whole
 * logic list. getUniqueDefinitions walks that list and recurses into each multiblock's inner logic
 * list, collecting into one shared list. copyDefinitionsToClipboard then joins the sorted result.
 */
package com.callazo.logicbuilder.userinterface.debug.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CopyMicroblockDefinitionNamesAction extends InternationalizedAbstractAction
{
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * When true, only the selection is scanned at the top level, but multiblocks inside it are
     * still scanned in full.
     */
    private boolean selectionOnly;

    public CopyMicroblockDefinitionNamesAction(ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo, boolean selectionOnly)
    {
        super(languageInfo, selectionOnly ? "copy-selected-microblock-definition-names" : "copy-microblock-definition-names");
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.selectionOnly = selectionOnly;
    }

    public void actionPerformed(ActionEvent e)
    {
        List<MicroblockDefinition> definitions = new ArrayList<MicroblockDefinition>();
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        if (controlProgram == null)
        {
            return;
        }

        LogicList logicList;
        if (selectionOnly)
        {
            // Reads the control program's own logic block, not the view's current logic block.
            logicList = controlProgram.getLogicBlock().getSelectionLord();
        }
        else
        {
            logicList = controlProgram.getLogicBlock().getLogicList();
        }
        getUniqueDefinitions(logicList, definitions);
        Collections.sort(definitions, new Comparator<MicroblockDefinition>()
        {
            public int compare(MicroblockDefinition microblockDefinition, MicroblockDefinition microblockDefinition1)
            {
                return microblockDefinition.getDefinitionName().compareToIgnoreCase(microblockDefinition1.getDefinitionName());
            }
        });
        copyDefinitionsToClipboard(definitions);
    }

    /**
     * Adds to the caller's list instead of returning a new one, so the recursion shares one list
     * and a definition found at any depth is added once; duplicates are detected with
     * List.contains, which uses equals.
     */
    private void getUniqueDefinitions(LogicList logicList, List<MicroblockDefinition> definitions)
    {
        Iterator<Microblock> microblocks = logicList.getMicroblocks().iterator();
        while (microblocks.hasNext())
        {
            Microblock microblock = microblocks.next();
            if (!definitions.contains(microblock.getMicroblockDefinition()))
            {
                definitions.add(microblock.getMicroblockDefinition());
            }
        }
        Iterator<Multiblock> multiblocks = logicList.getMultiblocks().iterator();
        while (multiblocks.hasNext())
        {
            Multiblock multiblock = multiblocks.next();
            // Each multiblock contributes every definition in its inner logic list; for example, a
            // block of definition A plus a multiblock holding A and B yields A and B.
            getUniqueDefinitions(multiblock.getLogicBlock().getLogicList(), definitions);
        }
    }

    private void copyDefinitionsToClipboard(List<MicroblockDefinition> definitions)
    {
        // Puts newlines only between entries, so three names give two newlines and an empty list
        // copies an empty string.
        StringBuffer buffer = new StringBuffer();
        Iterator<MicroblockDefinition> iterator = definitions.iterator();
        while (iterator.hasNext())
        {
            MicroblockDefinition microblockDefinition = iterator.next();
            buffer.append(microblockDefinition.getDefinitionName());
            if (iterator.hasNext())
            {
                buffer.append('\n');
            }
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(buffer.toString());
        clipboard.setContents(selection, null);
    }

}
