/*
 * Keeps blocks in two singly linked MBlock chains sharing the next field: firstUndefined holds
 * unordered blocks and firstDefined the execution order, and moveToExecutionOrder shifts one block
 * at a time onto the tail of the second. Blocks refer to connections by table index, and
 * connectionMap groups entries with equal ids so that marking one marks the whole wired
 * connection. Definite flags are never cleared, while trial flags are dropped in one step through
 * flagOptimizer.
 */
package com.callazo.logicbuilder.foundation.executionorder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Moves a set of microblocks into an execution order based upon what connections are available
 * <p>
 * Basic algorithm one pass
 * iterate microblocks and determine how many defined inputs exist
 * when microblock has 0 undefined inputs then it has completed
 * <p>
 * when no microblocks have 0 undefined inputs then select the microblock with the lowest remaining to complete
 * defined its inputs as experimentally defined
 * check how many microblocks still have undefined inputs resulting from that selection
 */
public class ExecutionOrderAnalyzer {
    private MBlock firstUndefined;
    private MBlock firstDefined = null;
    private final List<Connection> connections;
    private final FlagOptimizer flagOptimizer = new FlagOptimizer();
    /**
     * Filled once in the constructor; the mark methods silently skip an id that has no group here.
     */
    private final Map<Integer, List<Connection>> connectionMap = new HashMap<>();

    public ExecutionOrderAnalyzer(MBlock firstUndefined, List<Connection> connections) {
        this.firstUndefined = firstUndefined;
        this.connections = connections;
        buildConnectionIdMap();
    }

    private void buildConnectionIdMap() {
        for (Connection connection : connections) {
            List<Connection> connections = connectionMap.computeIfAbsent(connection.getConnectionId(), i -> new LinkedList<>());
            connections.add(connection);
        }
    }

    public MBlock analyze() {
        MBlock mostImpactfulBlock = null;
        processMicroblocksWithNoInputs();
        // Each round forces one block once the fixed point still leaves blocks waiting, as in a
        // feedback loop. Example: A and B each take their only input from the other; the minimum
        // is 1, and the trial on A marks B's output connection as experimental, which lets A and
        // then B pass, leaving 0. A is chosen, its input is marked defined, and the next
        // analyzeBlocks orders A then B.
        while (analyzeBlocks() != 0) {
            int minimumUndefinedInputs = Integer.MAX_VALUE;
            for (MBlock block = firstUndefined; block != null; block = block.getNext()) {
                minimumUndefinedInputs = Math.min(minimumUndefinedInputs, block.getNumberOfUndefinedInputs());
            }
            int microblocksWithUndefinedInputs = Integer.MAX_VALUE;
            for (MBlock block = firstUndefined; block != null; block = block.getNext()) {
                if (block.getNumberOfUndefinedInputs() == minimumUndefinedInputs) {
                    markAsExperimentallyDefined(block);
                    int microblocksWithUndefinedInputsResulting = analyzeBlocks();
                    // Strict less-than keeps the earliest block in chain order on ties.
                    if (microblocksWithUndefinedInputsResulting < microblocksWithUndefinedInputs) {
                        microblocksWithUndefinedInputs = microblocksWithUndefinedInputsResulting;
                        mostImpactfulBlock = block;
                    }
                    // Required after every trial, or this block's marks would distort the next
                    // candidate's count.
                    clearExperimentallyDefinedFlags();
                }
            }

            // Forcing every input of the chosen block to defined makes the next analyzeBlocks move
            // it, so each round orders at least one block.
            markBlockDefined(mostImpactfulBlock);
        }
        return firstDefined;
    }

    private void processMicroblocksWithNoInputs() {
        MBlock next;
        for (MBlock block = firstUndefined; block != null; block = next) {
            // Saved first because moveToExecutionOrder clears block's next.
            next = block.getNext();
            if (block.getNumberOfInputs() == 0) {
                for (int i = 0; i < block.getNumberOfOutputs(); i++) {
                    markConnectionDefined(block.indexForOutputs(i));
                }
                moveToExecutionOrder(block);
            }
        }
    }

    /**
     * Repeats passes until a pass moves no block and the count of waiting blocks stops changing,
     * then returns that count.
     */
    private int analyzeBlocks() {
        int numberOfUndefinedInputs = countMicroblocksWithUndefinedInputs();
        boolean redo;
        do {
            redo = false;
            for (MBlock block = firstUndefined; block != null; block = block.getNext()) {
                updateBlockInputs(block);
                if (block.areAllInputsDefinedOrExperimentallyDefined()) {
                    // A block with any trial-only input passes only trial marks downstream, so
                    // trial state never leaks into the permanent defined flags.
                    Consumer<Integer> marker = block.hasExperimentallyDefinedInputs() ? this::markConnectionExperimentallyDefined : this::markConnectionDefined;
                    for (int i = 0; i < block.getNumberOfOutputs(); i++) {
                        marker.accept(block.indexForOutputs(i));
                    }
                }
                if (block.areAllInputsSatisfied()) {
                    moveToExecutionOrder(block);
                    redo = true;
                    // Restart from the head: the moved block's next is now null, and its newly
                    // defined outputs may satisfy earlier blocks.
                    break;
                }
            }
            int newNumberOfUndefinedInputs = countMicroblocksWithUndefinedInputs();
            if (newNumberOfUndefinedInputs != numberOfUndefinedInputs) {
                redo = true;
            }
            numberOfUndefinedInputs = newNumberOfUndefinedInputs;
        } while (redo);
        return numberOfUndefinedInputs;
    }

    private void updateBlockInputs(MBlock block) {
        // Tallies are rebuilt from connection flags, so clearing the trial stamp needs no
        // per-block reset.
        block.resetAllInputCounts();
        for (int i = 0; i < block.getNumberOfInputs(); i++) {
            int connectionIndex = block.indexForInputs(i);
            Connection connection = connections.get(connectionIndex);
            if (connection.isDefined()) {
                block.incrementNumberOfDefinedInputs();
            }
            if (connection.isExperimentallyDefined(flagOptimizer)) {
                block.incrementNumberOfExperimentallyDefinedInputs();
            }
        }
    }

    private void markAsExperimentallyDefined(MBlock block) {
        for (int i = 0; i < block.getNumberOfInputs(); i++) {
            int connectionId = block.indexForInputs(i);
            if (!isDefined(connectionId)) {
                markConnectionExperimentallyDefined(connectionId);
            }
        }
    }

    private void clearExperimentallyDefinedFlags() {
        flagOptimizer.resetTrueValue();
    }

    private void markBlockDefined(MBlock block) {
        for (int i = 0; i < block.getNumberOfInputs(); i++) {
            int connectionId = block.indexForInputs(i);
            markConnectionDefined(connectionId);
        }
    }

    private void markConnectionDefined(int connectionIndex) {
        int connectionId = getConnectionId(connectionIndex);
        List<Connection> connections = connectionMap.get(connectionId);
        if (connections != null) {
            for (Connection connection : connections) {
                connection.markDefined();
            }
        }
    }

    private void markConnectionExperimentallyDefined(int connectionIndex) {
        int connectionId = getConnectionId(connectionIndex);
        List<Connection> connections = connectionMap.get(connectionId);
        if (connections != null) {
            for (Connection connection : connections) {
                connection.markExperimentallyDefined(flagOptimizer);
            }
        }
    }

    private int countMicroblocksWithUndefinedInputs() {
        int count = 0;
        for (MBlock block = firstUndefined; block != null; block = block.getNext()) {
            if (!block.areAllInputsDefinedOrExperimentallyDefined()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing if block is not in the undefined chain; appending walks the defined chain from
     * its head each time.
     */
    private void moveToExecutionOrder(MBlock block) {
        MBlock previous = null;
        MBlock current = firstUndefined;
        while (current != null) {
            if (current == block) {
                if (previous != null) {
                    previous.setNext(block.getNext());
                } else {
                    // Block is at the start of the list
                    if (block == firstUndefined) {
                        firstUndefined = block.getNext();
                    }
                }
                block.setNext(null);

                MBlock definedBlock = this.firstDefined;
                if (this.firstDefined == null) {
                    this.firstDefined = block;
                } else {
                    while (definedBlock.getNext() != null) {
                        definedBlock = definedBlock.getNext();
                    }
                    definedBlock.setNext(block);
                }
                break;
            }
            previous = current;
            current = current.getNext();
        }
    }

    private boolean isDefined(int connectionIndex) {
        final Connection connection = connections.get(connectionIndex);
        return connection.isDefined();
    }

    private int getConnectionId(int connectionIndex) {
        final Connection connection = connections.get(connectionIndex);
        return connection.getConnectionId();
    }
}
