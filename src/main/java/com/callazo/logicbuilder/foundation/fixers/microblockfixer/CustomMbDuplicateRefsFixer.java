/*
 * Gives every multiblock's inner logic unique reference names, checked against all top-level
 * microblocks and their meta microblocks, using ReferenceNameMangler. A single shared instance is
 * handed out by create. fix reports TRUE whenever at least one multiblock was processed.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;

import java.util.ArrayList;
import java.util.List;

public class CustomMbDuplicateRefsFixer implements ControlProgramFixer
{
    private static final CustomMbDuplicateRefsFixer INSTANCE = new CustomMbDuplicateRefsFixer();

    public static CustomMbDuplicateRefsFixer create() {
        return INSTANCE;
    }
    /**
     * Kept on the shared instance and reset at the start of each fix call.
     */
    private Boolean didFix = false;

    private CustomMbDuplicateRefsFixer() {}

    public String id() {
        return "CustomMbDuplicateRefNamesFixer";
    }

    public Boolean fix(ControlProgram controlProgram)
    {
        try
        {
            didFix = Boolean.FALSE;
            LogicList logicList = controlProgram.getLogicBlock().getLogicList();
            // Names to avoid are the flat microblock list plus each microblock's meta microblocks,
            // all gathered before any multiblock is renamed.
            final List<Microblock> allMicroblocksList = new ArrayList<Microblock>();
            allMicroblocksList.addAll(logicList.getMicroblocksAsFlatList());
            allMicroblocksList.addAll(getAllMetaMicroblocks(logicList.getMicroblocksAsFlatList()));
            List<Multiblock> multiblocks = logicList.getMultiblocks();
            for (Multiblock multiblock : multiblocks)
            {
                ReferenceNameMangler.generateUniqueReferenceNames(multiblock.getLogicBlock().getLogicList(), allMicroblocksList, true);
                // Set for each multiblock visited, not for each name that actually changed, so any
                // program with a multiblock reports a fix.
                didFix = Boolean.TRUE;
            }
            return didFix;
        }
        catch (Exception e)
        {
            // Any exception abandons the pass and reports no change, even if some multiblocks were
            // already renamed.
            return Boolean.FALSE;
        }
    }

    private List<Microblock> getAllMetaMicroblocks(List<Microblock> allMicroblocks) {
        List<Microblock> metaMicroblocks = new ArrayList<Microblock>();
        for (Microblock microblock : allMicroblocks) {
            metaMicroblocks.addAll(microblock.getMetaMicroblocks());
        }
        return metaMicroblocks;
    }
}
