package com.callazo.logicbuilder.foundation.pmt.editors;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the SNVT editors mapped for one control program and keeps their nv_index values in one
 * contiguous run that begins at the starting network variable number.
 */
public class SnvtMetaMicroblockContainer
{

    private FilterableList<SnvtMetaPropertiesEditor> snvtList;
    private Foundation foundation;
    private ControlProgram controlProgram;
    private DisplayedFieldEditorInfo editorInfo;
    private UndoLord localUndoLord;
    private ValueSetIdentifier valueSetIdentifier;
    private ControlProgramMetaMicroblocks programMetaMicroblocks;
    private boolean initialzed;
    /**
     * Base value for the nv_index run. mapSnvt numbers new entries from it, and initialize may
     * raise it to the lowest positive nv_index it finds.
     */
    private int startingNetworkVariableNumber = 0;
    private boolean controlProgramModified;
    private int modifiedType;

    public SnvtMetaMicroblockContainer(Foundation foundation, ControlProgram controlProgram,
                                       DisplayedFieldEditorInfo editorInfo, UndoLord localUndoLord,
                                       ValueSetIdentifier valueSetIdentifier)
    {
        this.foundation = foundation;
        this.controlProgram = controlProgram;
        this.editorInfo = editorInfo;
        this.localUndoLord = localUndoLord;
        this.valueSetIdentifier = valueSetIdentifier;
        this.initialzed = false;
    }

    /**
     * Builds the list once from the control program's LON_SNVT meta microblocks. It returns early
     * until postProcess clears the flag. Only assigned entries are kept, and the modified state is
     * saved first and restored last so that loading does not mark the program as changed.
     */
    public void initialize()
    {
        if (initialzed)
        {
            return;
        }
        // This must run before ensureContiguousNetworkVariableNumbers, which can rewrite nv_index
        // values and would otherwise leave the program flagged as modified.
        storeModifiedState();

        programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();

        snvtList = new FilterableList<>();

        List<MetaMicroblockInstance> lonSnvts = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);

        int lowestNetworkVariableNumberFound = Integer.MAX_VALUE;
        if (lonSnvts != null && !lonSnvts.isEmpty())
        {
            for (MetaMicroblockInstance metaMicroblock : lonSnvts)
            {
                SnvtMetaPropertiesEditor snvtMetaPropertiesEditor = new SnvtMetaPropertiesEditor(metaMicroblock,
                        foundation, controlProgram, editorInfo, localUndoLord);

                // loadMappedSnvts returns -1 for a duplicate editor, so the minimum can end up at
                // -1. The guard below then leaves the starting number untouched.
                if (snvtMetaPropertiesEditor.isAssigned()) // filter out any incomplete SNVT mappings
                {
                    int index = loadMappedSnvts(snvtMetaPropertiesEditor);
                    lowestNetworkVariableNumberFound = Math.min(lowestNetworkVariableNumberFound, index);
                }
            }

            // Undoing a 'remove all' can cause some descrepencies in SNVT start values that will render them again invalid.
            // This section will detect any descrepencies between the actual first value found and the one retained in this
            // object and adjust it. The rest will be adjusted if necessary with a subsequiont call to ensureContiguousNetworkVariableNumbers
            if (lowestNetworkVariableNumberFound > 0 && lowestNetworkVariableNumberFound != Integer.MAX_VALUE)
            {
                startingNetworkVariableNumber = lowestNetworkVariableNumberFound;
            }

            ensureContiguousNetworkVariableNumbers();
        }

        // restore the initial state of the ControlProgram modification bits
        restoreModifiedState();
        initialzed = true;
    }

    private void restoreModifiedState()
    {
        // Puts back the flag and type saved by storeModifiedState, which cancels any change made
        // by the loading step.
        controlProgram.setModified(controlProgramModified, modifiedType);
    }

    private void storeModifiedState()
    {
        controlProgramModified = controlProgram.isModified();
        modifiedType = controlProgram.getModifiedType();
    }

    /**
     * Creates a fresh, unmapped LON_SNVT editor from the root library definition. It is not added
     * to the list until mapSnvt is called.
     */
    public SnvtMetaPropertiesEditor createSnvtMetaProperty()
    {
        MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(
                MetaContextID.LON_SNVT.getName());
        MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(
                controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        return new SnvtMetaPropertiesEditor(metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord);
    }

    /**
     * Creates a LON_ELEMENT editor under the parent of the given BACnet editor, using this
     * container's value set instead of the program default.
     */
    public SnvtElementPropertiesEditor createSnvtElementProperty(
            BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor)
    {
        MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(
                MetaContextID.LON_ELEMENT.getName());
        MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(valueSetIdentifier);
        return new SnvtElementPropertiesEditor(baCnetMetaPropertiesEditor.getParent(), metaMicroblock, foundation,
                controlProgram, editorInfo, localUndoLord);
    }

    /**
     * Searches only the entries the current filter lets through, so an entry hidden by
     * getEnabledMappedSnvts is not found. Returns null when there is no match.
     */
    public SnvtMetaPropertiesEditor getSnvtMetaProperty(long searchId)
    {
        for (SnvtMetaPropertiesEditor editor : snvtList)
        {
            if (searchId == editor.getMetaMicroblock().getUniqueID())
            {
                return editor;
            }
        }
        return null;
    }

    /**
     * Returns true only when the parent SNVT was eligible for removal and removal was requested.
     * It does not report whether unmapSnvt actually removed anything.
     */
    public boolean clearElementMapping(SnvtElementPropertiesEditor snvtElementPropertiesEditor,
                                       boolean removeOrphanedSnvt)
    {
        //clear metaproperty from SnvtElementPropertiesEditor try to remove corresponding snvt if there are no more snvt elements left.
        SnvtMetaPropertiesEditor parentSnvtEditor = snvtElementPropertiesEditor.getParentSnvtEditor();
        parentSnvtEditor.removeElementEditor(snvtElementPropertiesEditor);
        // assume no mapped children
        List<SnvtElementPropertiesEditor> elementPropertiesEditors = parentSnvtEditor.getElementPropertiesEditors();
        boolean hasNoMappedChildren = true;
        for (SnvtElementPropertiesEditor elementPropertiesEditor : elementPropertiesEditors)
        {
            if (elementPropertiesEditor.isAssigned())
            {
                // at least one assigned child keeps the SNVT
                hasNoMappedChildren = false;
            }
        }
        hasNoMappedChildren |= (elementPropertiesEditors.isEmpty());

        if (removeOrphanedSnvt && hasNoMappedChildren)
        {
            removeOrphanedSnvt(parentSnvtEditor);
        }

        return hasNoMappedChildren && removeOrphanedSnvt;
    }

    private boolean removeOrphanedSnvt(SnvtMetaPropertiesEditor editor)
    {
        return unmapSnvt(editor);
    }

    /**
     * Writes back only the assigned SNVTs, all stamped with the program's current metric setting,
     * and drops the unassigned ones. Clearing the flag makes the next initialize rebuild the list
     * from the program.
     */
    public void postProcess()
    {
        if (!initialzed)
        {
            return;
        }
        Boolean isMetric = controlProgram.getValueSetLord().getDefaultValueSetIdentifier().isMetric();
        List<SnvtMetaPropertiesEditor> toBeRemoved = new ArrayList<>();
        // All LON_SNVT entries are removed first so that entries unmapped in the editor do not
        // survive. Only assigned ones are added back.
        programMetaMicroblocks.removeAll(MetaContextID.LON_SNVT);
        snvtList.clearFilters();
        for (SnvtMetaPropertiesEditor snvtMetaPropertiesEditor : snvtList)
        {
            if (snvtMetaPropertiesEditor.isAssigned())
            {
                snvtMetaPropertiesEditor.getMetric().setValue(isMetric.toString());
                programMetaMicroblocks.add(snvtMetaPropertiesEditor.getMetaMicroblock());
            }
            else
            {
                // there is not point in retaining non mapped SNVTs since those to be retained have been stored in the control program
                toBeRemoved.add(snvtMetaPropertiesEditor);
            }
        }
        // remove the unassigned SNVTs from our internal list
        snvtList.removeAll(toBeRemoved);
        ensureContiguousNetworkVariableNumbers();
        initialzed = false;
    }


    /**
     * This is utility method can be used to re-sequence the nv_index property value
     * for a contiguous numeric sequence. The algorithm will find the start of the
     * sequence and use that as the starting point for each mapped SNVT object.
     */
    public void ensureContiguousNetworkVariableNumbers()
    {
        // temporary list that keeps the SNVT entries in nv_index order
        List<SnvtMetaPropertiesEditor> sortedSnvts = new ArrayList<>();

        // Without this, an earlier getEnabledMappedSnvts filter would hide disabled entries, and
        // they would be lost when the list is cleared and refilled.
        snvtList.clearFilters();
        for (SnvtMetaPropertiesEditor mappedSnvt : snvtList)
        {
            sortedSnvts.add(mappedSnvt);
        }
        sortedSnvts.sort(Comparator.comparingInt(
                (SnvtMetaPropertiesEditor s) -> Integer.parseInt(s.getNetworkVariableNumber().getValue())));
        // Check to see if we have anything to sequence
        if (!sortedSnvts.isEmpty())
        {
            // remove the unsequenced nv_index values and re-inject them with the
            // new sequence when we re-add the SNVTs.
            snvtList.clear();

            // Check the value of the first SNVT and resequence all items that follow it.
            Integer next = Integer.parseInt(sortedSnvts.get(0).getNetworkVariableNumber().getValue());
            // Start from the lower of the first value and the retained starting value
            next = Math.min(next, startingNetworkVariableNumber);

            for (SnvtMetaPropertiesEditor sortedSnvt : sortedSnvts)
            {
                sortedSnvt.getNetworkVariableNumber().setValue(Integer.toString(next++));
            }

            // add the SNVTs back to our list with the new nv_index values
            snvtList.addAll(sortedSnvts);
        }
    }

    /**
     * Returns a new list of the entries whose context ID matches. The input list is not changed.
     */
    public List<MetaMicroblockInstance> getMetaMicroblocks(List<MetaMicroblockInstance> metaMicroblockInstanceList,
                                                           MetaContextID contextID)
    {
        List<MetaMicroblockInstance> list = new ArrayList<>();
        for (MetaMicroblockInstance metaMicroblock : metaMicroblockInstanceList)
        {
            if (metaMicroblock.getMetaContextID() == contextID)
            {
                list.add(metaMicroblock);
            }
        }
        return list;
    }

    /**
     * Adds the editor only if it is not already present and numbers it at the end of the run.
     * Example: a start of 5 with the new entry making four entries gives nv_index 8. The numbering
     * depends on the run already being contiguous.
     */
    public boolean mapSnvt(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor)
    {
        boolean wasAdded = ListUtil.addIfUnique(this.snvtList, snvtMetaPropertiesEditor);
        if (wasAdded)
        {
            PropertyDisplayedField networkVariableNumberField = snvtMetaPropertiesEditor.getNetworkVariableNumber();
            int newNetworkVariableNumber = startingNetworkVariableNumber + snvtList.getSize() - 1;
            networkVariableNumberField.setValue(Integer.toString(newNetworkVariableNumber));
            programMetaMicroblocks.add(snvtMetaPropertiesEditor.getMetaMicroblock());
        }
        return wasAdded;
    }

    /**
     * Keeps the stored nv_index unchanged and reports it so initialize can find the lowest value.
     * A duplicate returns -1.
     */
    private int loadMappedSnvts(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor)
    {
        boolean wasAdded = ListUtil.addIfUnique(this.snvtList, snvtMetaPropertiesEditor);
        int index = -1;
        // We have to retain the SNVT starting number. This has to be inferred from the first mapped SNVT that is
        // auto-sequenced. Normal values read from the control program are left as they are avoiding any premature
        // override. The real value of the first mapped SNVT can be determined after all of them have been processed.
        if (wasAdded)
        {
            PropertyDisplayedField networkVariableNumberField = snvtMetaPropertiesEditor.getNetworkVariableNumber();
            index = Integer.parseInt(networkVariableNumberField.getValue());
        }
        return index;
    }

    /**
     * Element metadata is cleared even when the editor was not in the list. The program's meta
     * microblock is removed only for a listed entry, and the remaining entries are then
     * renumbered.
     */
    public boolean unmapSnvt(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor)
    {
        boolean removed = snvtList.remove(snvtMetaPropertiesEditor);

        for (SnvtElementPropertiesEditor elementPropertiesEditor : snvtMetaPropertiesEditor.getElementPropertiesEditors())
        {
            elementPropertiesEditor.removeMetaProperty();
        }
        // only remove the meta microblock if the SNVT was in our list
        if (removed)
        {
            programMetaMicroblocks.remove(snvtMetaPropertiesEditor.getMetaMicroblock());
        }
        ensureContiguousNetworkVariableNumbers();
        return removed;
    }

    // removes the SNVT but retains all children.
    public boolean unmapSnvtPreservingChildren(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor)
    {
        boolean removed = snvtList.remove(snvtMetaPropertiesEditor);
        ensureContiguousNetworkVariableNumbers();
        return removed;
    }

    // the version of unmapSnvt that is used in the context of cleanups where elements maps have been pre-computed
    private boolean unmapSnvt(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor, Map<Long,
            Map<Integer, MetaMicroblockInstance>> elements)
    {
        boolean wasUnmapped = unmapSnvt(snvtMetaPropertiesEditor);
        if (wasUnmapped)
        {
            long uniqueID = snvtMetaPropertiesEditor.getMetaMicroblock().getUniqueID();
            Map<Integer, MetaMicroblockInstance> elementMap = elements.get(uniqueID);

            if (elementMap != null)
            {
                for (MetaMicroblockInstance elementMeta : elementMap.values())
                {
                    Microblock parent = elementMeta.getParent();
                    if (parent != null)
                    {
                        parent.removeMetaMicroblock(elementMeta);
                    }
                }
            }
        }
        return wasUnmapped;
    }

    public boolean isMapped(SnvtMetaPropertiesEditor snvtMetaPropertiesEditor)
    {
        return snvtList.contains(snvtMetaPropertiesEditor);
    }

    /**
     * Leaves the filter in place on the shared list, which affects later iteration such as
     * getSnvtMetaProperty until clearFilters is called. The returned list is the live internal
     * list, not a copy.
     */
    public List<SnvtMetaPropertiesEditor> getEnabledMappedSnvts()
    {
        snvtList.applyFilter(new FilterableList.Filter<SnvtMetaPropertiesEditor>()
        {

            @Override
            public boolean include(SnvtMetaPropertiesEditor editor)
            {
                PropertyDisplayedField enabled = editor.getEnabled();
                String enabledString = enabled.getValue();
                return "1".equals(enabledString);
            }
        });
        return snvtList;
    }

    /**
     * Maps each snvt_identifier to its LON_ELEMENT meta microblocks, keyed by element index. A
     * later element with the same pair replaces an earlier one. Non-numeric values throw
     * NumberFormatException.
     */
    public Map<Long, Map<Integer, MetaMicroblockInstance>> createSNVTElementMap(List<MicroblockWithLogicList> microblockList)
    {
        Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap = new HashMap<>();
        Librarian librarian = controlProgram.getLibrarian();
        ValueSetIdentifier valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        MicroblockDefinition lonElementDef = (MicroblockDefinition) librarian.getDefinition(MetaContextID.LON_ELEMENT.getName());
        ComparableProperties comparableProperties = lonElementDef.getComparableProperties();

        for (MicroblockWithLogicList microblockWithLogicList : microblockList)
        {
            Microblock microblock = microblockWithLogicList.getMicroblock();

            // element instances are keyed by their element index within each SNVT
            for (MetaMicroblockInstance lonElementMetaMb : microblock.getMetaMicroblocks(MetaContextID.LON_ELEMENT))
            {
                String snvtIdentifierStr = lonElementMetaMb.getPropertyValue(
                        (Path) comparableProperties.get("snvt_identifier").get(0), valueSetIdentifier);

                Long snvtIdentifier = Long.valueOf(snvtIdentifierStr);
                Map<Integer, MetaMicroblockInstance> metaMicroblockInstances = snvtElementMap.get(snvtIdentifier);

                if (metaMicroblockInstances == null)
                {
                    metaMicroblockInstances = new HashMap<>();
                }
                String elementValue = lonElementMetaMb.getPropertyValue(
                        (Path) comparableProperties.get(SnvtMetaPropertiesEditor.Names.ELEMENT_INDEX.key()).get(0), valueSetIdentifier);
                Integer elementIndex = Integer.valueOf(elementValue);
                metaMicroblockInstances.put(elementIndex, lonElementMetaMb);

                snvtElementMap.put(snvtIdentifier, metaMicroblockInstances);
            }
        }
        return snvtElementMap;
    }

    public void setStartingNetworkVariableNumber(int startingNetworkVariableNumber)
    {
        this.startingNetworkVariableNumber = startingNetworkVariableNumber;
    }

    public int getStartingNetworkVariableNumber()
    {
        return this.startingNetworkVariableNumber;
    }

    /**
     * Iterates over a copy because unmapSnvt removes entries from snvtList and renumbers it.
     */
    public void clearAll()
    {
        List<SnvtMetaPropertiesEditor> editors = new ArrayList<>(snvtList);
        for (SnvtMetaPropertiesEditor editor : editors)
        {
            unmapSnvt(editor);
        }
    }

    public void clearAll(List<MicroblockWithLogicList> microblockList)
    {
        List<SnvtMetaPropertiesEditor> editors = new ArrayList<>(snvtList);
        Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap = createSNVTElementMap(microblockList);
        for (SnvtMetaPropertiesEditor editor : editors)
        {
            unmapSnvt(editor, snvtElementMap);
        }
    }

}
