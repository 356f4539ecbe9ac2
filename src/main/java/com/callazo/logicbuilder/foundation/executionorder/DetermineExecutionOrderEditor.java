/*
 * Turns a LogicBlock into execution-ordered MicroblockLink records. ConnectionInitializer builds a
 * table of Connection entries and a chain of MBlock nodes, ExecutionOrderAnalyzer relinks that
 * chain into execution order, and the chain is copied into a ReorderableList where long runs of
 * PID_RA blocks are spread out. Each input receptacle is then resolved to its single source
 * receptacle. Wiring problems are reported through SerializeErrorInteraction rather than thrown,
 * so every microblock still gets a link.
 */
package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.LinkService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DetermineExecutionOrderEditor {
    /**
     * Definition name compared case-insensitively to pick out the blocks whose consecutive runs
     * get broken up.
     */
    private static final String PID_RA = "m$pid2ra";

    /**
     * generateExecutionOrder
     * determines an execution order for the microblocks of the logic block from the connections between them,
     * then builds the links from each microblock's inputs to their sources in that order
     */
    public List<MicroblockLink> generateExecutionOrder(LogicBlock microblocksInDisplayOrder, SerializeErrorInteraction errorInteraction, ControlProgram controlProgram) {
        List<Connection> hpTable = new ArrayList<>();
        ConnectionInitializer connectionInitializer = new ConnectionInitializer();
        // hpTable starts empty and is filled with one Connection per receptacle; MBlock nodes hold
        // indexes into it, so the analyzer must receive this same list.
        MBlock firstUndefined = connectionInitializer.buildConnections(microblocksInDisplayOrder, hpTable);
        // Head of the execution-order chain; for a logic block with no microblocks it is null, and
        // the lists built below come out empty.
        MBlock firstDefined = new ExecutionOrderAnalyzer(firstUndefined, hpTable).analyze();
        List<Microblock> executionOrderList = createExecutionOrderList(firstDefined);
        List<MicroblockLink> microblockLinks = createMicroblockLinks(executionOrderList, errorInteraction, controlProgram);
        return microblockLinks;
    }

    private List<Microblock> createExecutionOrderList(MBlock firstDefined) {
        ReorderableList<Microblock> executionOrder = new ReorderableList<>();
        MBlock block = firstDefined;
        while (block != null) {
            executionOrder.add(block.getMicroblock());
            block = block.getNext();
        }
        correctIfFourReversePidsInARow(executionOrder);
        return executionOrder;
    }

    // breaks up a run of more than three consecutive reverse-acting PIDs by moving other microblocks in between them
    private void correctIfFourReversePidsInARow(ReorderableList<Microblock> microblocks) {
        Iterator<Microblock> iterator = microblocks.iterator();
        List<Microblock> consecutiveReversePids = new ArrayList<>();
        // -99 means no PID_RA block has been seen yet, so the first match always starts a run.
        int lastIndex = -99;
        while (iterator.hasNext()) {
            Microblock microblock = iterator.next();
            if (PID_RA.equalsIgnoreCase(microblock.getDefinitionName())) {
                int index = microblocks.indexOf(microblock);
                if (index == lastIndex + 1 || lastIndex == -99) {
                    consecutiveReversePids.add(microblock);
                    lastIndex = index;
                } else if (consecutiveReversePids.size() > 3) {
                    break;
                } else {
                    consecutiveReversePids.clear();
                    consecutiveReversePids.add(microblock);
                    lastIndex = index;
                }
            }
        }
        if (consecutiveReversePids.size() <= 3) {
            return;
        }

        // One filler block per three PIDs: a run of 4 or 5 needs 1, a run of 7 needs 2.
        int numberNeeded = consecutiveReversePids.size() / 3;
        int firstPidIndex = microblocks.indexOf(consecutiveReversePids.get(0));
        int lastPidIndex = microblocks.indexOf(consecutiveReversePids.get(consecutiveReversePids.size() - 1));
        // Fillers come from before the run when enough exist, otherwise from after it; an empty
        // result leaves the list unchanged and ends the recursion.
        List<Microblock> mergeMicroblocks = getMicroblocksToMerge(microblocks, numberNeeded, firstPidIndex, lastPidIndex);
        if (mergeMicroblocks.isEmpty()) {
            return;
        }
        // merge in from a progressively lower point
        for (int index = consecutiveReversePids.size() - 3; index >= 0; index = index - 3) {
            // index steps down from size-3 by three, giving exactly numberNeeded iterations (run
            // positions 4 and 1 for a run of 7). Each step moves the last remaining candidate, the
            // one nearest the run, to that PID's current index.
            Microblock pid = consecutiveReversePids.get(index);
            int indexOfPid = microblocks.indexOf(pid);
            Microblock microblockToMove = mergeMicroblocks.remove(mergeMicroblocks.size() - 1);
            List<Microblock> addList = new ArrayList<>();
            addList.add(microblockToMove);
            microblocks.moveTo(addList, indexOfPid);
        }
        // Rescans the reordered list so a later run, or one still longer than three, gets another
        // pass.
        correctIfFourReversePidsInARow(microblocks);
    }

    private List<Microblock> getMicroblocksToMerge(List<Microblock> microblocks, int numberNeeded, int firstPidIndex, int lastPidIndex) {
        List<Microblock> mergeMicroblocks = new ArrayList<>();
        // Strict comparison needs more blocks before the run than required; e.g. numberNeeded 2
        // with the run starting at index 5 takes indexes 3 and 4, in list order.
        if (numberNeeded < firstPidIndex) {
            int start = firstPidIndex - numberNeeded;
            for (int index = start; index < firstPidIndex; index++) {
                mergeMicroblocks.add(microblocks.get(index));
            }
        } else {
            // size - lastPidIndex counts the last PID itself, so this needs at least numberNeeded
            // blocks after the run. The loop collects every trailing block from the list end
            // backwards; the caller uses only the last numberNeeded collected, which are those
            // right after the run.
            if (numberNeeded < microblocks.size() - lastPidIndex) {
                int start = microblocks.size() - 1;
                for (int index = start; index > lastPidIndex; index--) {
                    mergeMicroblocks.add(microblocks.get(index));
                }
            }
        }
        return mergeMicroblocks;

    }

    private List<MicroblockLink> createMicroblockLinks(List<Microblock> microblocksList, SerializeErrorInteraction errorInteraction, ControlProgram controlProgram) {
        List<MicroblockLink> microblockLinks = new ArrayList<>();
        for (Microblock microblock : microblocksList) {
            MicroblockLink link = new MicroblockLink();
            link.microblock = microblock;
            List<Receptacle> inputs = microblock.getInputReceptacles();
            for (Receptacle destinationReceptacle : inputs) {
                // A correctly wired input has exactly one source.
                List<Receptacle> inputReceptacles = LinkService.findReceptacleSourceOfLink(destinationReceptacle);
                int numberOfInputs = inputReceptacles.size();
                if (numberOfInputs == 1) {
                    Receptacle sourceReceptacle = inputReceptacles.get(0);
                    link.add(sourceReceptacle, destinationReceptacle);
                } else if (numberOfInputs == 0) {
                    if (link.microblock.getInputReceptacles().size() != 0) {
                        ErrorHolder error = new ErrorHolder(errorInteraction.getLanguageInfo().getText("error-no-inputs"), ErrorLevel.FATAL);
                        MultiblockHeritageStack multiblockHeritageStack = ErrorHolder.getMultiblockHeritageStack(link.microblock, controlProgram);
                        error.addSource(link.microblock, multiblockHeritageStack);
                        errorInteraction.reportSerializationError(error);
                    }
                } else {
                    // Several sources are FATAL too; none is recorded, so getSourceReceptacle
                    // returns null for this input.
                    ErrorHolder error = new ErrorHolder(errorInteraction.getLanguageInfo().getText("error-too-many-inputs"), ErrorLevel.FATAL);
                    MultiblockHeritageStack multiblockHeritageStack = ErrorHolder.getMultiblockHeritageStack(link.microblock, controlProgram);
                    error.addSource(link.microblock, multiblockHeritageStack);
                    errorInteraction.reportSerializationError(error);
                }
            }
            // Added even after errors, keeping one link per microblock in execution order.
            microblockLinks.add(link);
        }
        return microblockLinks;
    }

    public class MicroblockLink {
        private Microblock microblock;
        private List<ReceptacleLink> receptacleLinks = new ArrayList<>();
        /**
         * Parallel to receptacleLinks, one entry per recorded input, so a block feeding two inputs
         * appears twice.
         */
        private List<Microblock> inputMicroblocks = new ArrayList<>();

        public MicroblockLink() {
        }

        public void add(Receptacle sourceReceptacle, Receptacle destinationReceptacle) {
            receptacleLinks.add(new ReceptacleLink(sourceReceptacle, destinationReceptacle));
            inputMicroblocks.add(sourceReceptacle.getMicroblock());
        }

        public Microblock getMicroblock() {
            return microblock;
        }

        /**
         * Linear search comparing destinations by identity; returns null for an input that was
         * never linked.
         */
        public Receptacle getSourceReceptacle(Receptacle destinationReceptacle) {
            ReceptacleLink receptacleLink = null;
            Iterator<ReceptacleLink> iterator = receptacleLinks.iterator();
            while (iterator.hasNext() && receptacleLink == null) {
                receptacleLink = iterator.next();
                if (receptacleLink.destinationReceptacle != destinationReceptacle) {
                    receptacleLink = null;
                }
            }
            if (receptacleLink != null) {
                return receptacleLink.sourceReceptacle;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            // Returns null rather than a placeholder when no microblock is set.
            if (microblock == null) {
                return null;
            } else {
                return microblock.toString();
            }
        }
    }

    /**
     * receptacle links is a simple link mapping from an output to an input
     */
    public class ReceptacleLink {
        public Receptacle sourceReceptacle;
        public Receptacle destinationReceptacle;

        public ReceptacleLink(Receptacle sourceReceptacle, Receptacle destinationReceptacle) {
            this.sourceReceptacle = sourceReceptacle;
            this.destinationReceptacle = destinationReceptacle;
        }
    }
}
