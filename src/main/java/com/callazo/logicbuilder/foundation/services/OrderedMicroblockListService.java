/*
 * Keeps the edit order and menu order lists of microblocks in step when microblocks are removed
 * and restored. A removal records each microblock with the index it had, sorted by that index, and
 * then removes it. A reset looks each recorded microblock up again by id and moves it back to its
 * recorded index, so the records must be replayed in that ascending order. A null menu order
 * container is treated as having no menu order. The class also creates the edit order editor.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OrderedMicroblockListService {
    public EditOrderEditor createEditor(EditOrderContainer editOrderContainer, ServiceDirector serviceDirector,
                                        ValueSetIdentifier valueSetIdentifier, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                        ControlProgram controlProgram) {
        return new EditOrderEditor(editOrderContainer, serviceDirector, valueSetIdentifier, displayedFieldEditorInfo, controlProgram);
    }

    /**
     * Microblocks are appended in the given order, with no check for duplicates.
     */
    void appendToEndOfEditOrder(EditOrderContainer editOrderContainer, List<Microblock> microblocks) {
        for (Microblock microblock : microblocks) {
            editOrderContainer.getEditOrder().add(microblock);
        }
    }

    List<RemovedMicroblockIndex> removeFromEditOrder(EditOrderContainer editOrderContainer, List<Microblock> microblocks) {
        return removeFromOrderedList(editOrderContainer.getEditOrder(), microblocks);
    }

    List<RemovedMicroblockIndex> removeFromRnetMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, List<Microblock> microblocks) {
        // A missing container yields an empty record list, so the matching reset has nothing to
        // replay.
        if (rnetMenuOrderContainer ==  null) return Collections.emptyList();
        return removeFromOrderedList(rnetMenuOrderContainer.getRnetMenuOrder(), microblocks);
    }

    private List<RemovedMicroblockIndex> removeFromOrderedList(List<Microblock> storedMicroblocks, List<Microblock> microblocksToRemove) {
        List<RemovedMicroblockIndex> removedIndices = new ArrayList<RemovedMicroblockIndex>();
        for (Object microblock1 : microblocksToRemove) {
            Microblock microblock = (Microblock) microblock1;
            // indexOf gives the first occurrence, or -1 for a microblock that is not in the list;
            // -1 is recorded as is.
            int index = storedMicroblocks.indexOf(microblock);
            removedIndices.add(new RemovedMicroblockIndex(microblock, index));
        }

        // Ascending order makes the reinsertion land correctly. For example, removing B at 1 and E
        // at 4 from [A,B,C,D,E] and appending them back gives [A,C,D,B,E]. Moving B to 1 then
        // gives [A,B,C,D,E], and moving E to 4 keeps it.
        Collections.sort(removedIndices, new Comparator<RemovedMicroblockIndex>() {
            public int compare(RemovedMicroblockIndex r1, RemovedMicroblockIndex r2) {
                if (r1.getIndex() < r2.getIndex()) return -1;
                if (r1.getIndex() > r2.getIndex()) return 1;
                return 0;
            }
        });

        // removeAll takes out every occurrence of each listed microblock, not just the first.
        storedMicroblocks.removeAll(microblocksToRemove);
        return removedIndices;
    }

    void resetEditOrder(final EditOrderContainer editOrderContainer, List<RemovedMicroblockIndex> editOrderRemovalIndices) {
        // Edit order entries are looked up directly in the container by id.
        resetOrderedList(editOrderContainer.getEditOrder(), editOrderRemovalIndices, new MicroblockFinder() {
            public Microblock findMicroblock(long id) {
                return editOrderContainer.getMicroblock(id);
            }
        });
    }

    void resetRnetMenuOrder(final RnetMenuOrderContainer rnetMenuOrderContainer, final LogicList logicList, List<RemovedMicroblockIndex> orderRemovalIndices) {
        // This mirrors removeFromRnetMenuOrder, which records nothing for a null container.
        if (rnetMenuOrderContainer == null) return;

        resetOrderedList(rnetMenuOrderContainer.getRnetMenuOrder(), orderRemovalIndices, new MicroblockFinder() {
            public Microblock findMicroblock(long id) {
                // Menu entries may sit inside nested multiblocks, so the lookup searches
                // recursively.
                return findCorrespondingMicroblock(logicList, id);
            }
        });
    }

    /**
     * Each recorded microblock is looked up by id, taken out of wherever it currently sits, and
     * put back at its recorded index; one recorded with index -1 was not in the list and stays
     * out. The records must be in ascending index order, as removeFromOrderedList returns them.
     */
    private void resetOrderedList(List<Microblock> sourceList, List<RemovedMicroblockIndex> orderRemovalIndices, MicroblockFinder microblockFinder) {
        for (RemovedMicroblockIndex removedMicroblockIndex : orderRemovalIndices) {
            Microblock microblock = microblockFinder.findMicroblock(removedMicroblockIndex.getUniqueID());
            // Each microblock must be present in the list again, for example appended back, before
            // it can be moved into place.
            int index = sourceList.indexOf(microblock);
            sourceList.remove(index);
            // A microblock recorded at -1 is taken out and not put back.
            if (removedMicroblockIndex.getIndex() < 0) continue;
            sourceList.add(removedMicroblockIndex.getIndex(), microblock);
        }
    }

    /**
     * IDs with no match are dropped, so the result can be shorter than the input and follows the
     * ID order.
     */
    private List<Microblock> findMicroblocks(ControlProgram otherControlProgram, List<Long> soughtMicroblocksIDs) {
        List<Microblock> correspondingMicroblocks = new ArrayList<Microblock>();
        for (Long soughtMicroblockID : soughtMicroblocksIDs) {
            Microblock correspondingMicroblock = findCorrespondingMicroblock(otherControlProgram.getLogicBlock().getLogicList(), soughtMicroblockID);
            if (correspondingMicroblock != null) correspondingMicroblocks.add(correspondingMicroblock);
        }
        return correspondingMicroblocks;
    }

    /**
     * The search is depth first: the list itself, then each nested multiblock in order. The first
     * match wins, and the result is null when no list holds the ID.
     */
    private Microblock findCorrespondingMicroblock(LogicList logicList, Long soughtMicroblockID) {
        Microblock correspondingMicroblock = logicList.getMicroblock(soughtMicroblockID);
        if (correspondingMicroblock == null) {
            List<Multiblock> subMultiblocks = logicList.getMultiblocks();
            Iterator<Multiblock> multiblockIterator = subMultiblocks.iterator();
            while(multiblockIterator.hasNext() && correspondingMicroblock == null) {
                Multiblock multiblock = multiblockIterator.next();
                correspondingMicroblock = findCorrespondingMicroblock(multiblock.getLogicBlock().getLogicList(), soughtMicroblockID);
            }
        }
        return correspondingMicroblock;
    }

    /**
     * Lets resetOrderedList look microblocks up by ID without knowing which container or list
     * holds them.
     */
    private static interface MicroblockFinder {
        Microblock findMicroblock(long id);
    }
}
