/*
 * Wraps one microblock for ordering. Input and output counts come from its receptacle lists at
 * construction, and ConnectionInitializer must add exactly that many table indexes, in receptacle
 * order, to inputConnections and outputConnections. The defined and experimental tallies are
 * per-pass values that the analyzer rebuilds, and next links the block into whichever chain
 * currently holds it.
 */
package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

class MBlock {
    private final Microblock microblock;
    private final int numberOfOutputs;
    private final int numberOfInputs;
    private int numberOfDefinedInputs;
    private int numberOfExperimentallyDefinedInputs;
    private MBlock next;
    private final List<Integer> outputConnections = new ArrayList<>();
    private final List<Integer> inputConnections = new ArrayList<>();

    public MBlock(Microblock microblock) {
        this.microblock = microblock;
        numberOfInputs = microblock.getInputReceptacles().size();
        numberOfOutputs = microblock.getOutputReceptacles().size();
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public int getNumberOfOutputs() {
        return numberOfOutputs;
    }

    public int getNumberOfInputs() {
        return numberOfInputs;
    }

    public void addInputConnection(int index) {
        inputConnections.add(index);
    }

    public void addOutputConnection(int index) {
        outputConnections.add(index);
    }

    public void resetAllInputCounts() {
        numberOfDefinedInputs = 0;
        numberOfExperimentallyDefinedInputs = 0;
    }

    /**
     * Trial inputs still count as undefined: 3 inputs with 1 defined and 1 experimental gives 2.
     */
    public int getNumberOfUndefinedInputs() {
        return numberOfInputs - numberOfDefinedInputs;
    }

    public int getNumberOfDefinedInputs() {
        return numberOfDefinedInputs;
    }

    public void incrementNumberOfDefinedInputs() {
        numberOfDefinedInputs++;
    }

    public boolean hasExperimentallyDefinedInputs() {
        return numberOfExperimentallyDefinedInputs != 0;
    }

    public void incrementNumberOfExperimentallyDefinedInputs() {
        numberOfExperimentallyDefinedInputs++;
    }

    public boolean areAllInputsDefinedOrExperimentallyDefined() {
        // The same 3 inputs pass here only when defined plus experimental reaches 3, whereas
        // areAllInputsSatisfied needs all 3 defined.
        return numberOfInputs == (numberOfDefinedInputs + numberOfExperimentallyDefinedInputs);
    }

    public boolean areAllInputsSatisfied() {
        return numberOfInputs == numberOfDefinedInputs;
    }

    public int indexForOutputs(int i) {
        return outputConnections.get(i);
    }

    /**
     * i must be below getNumberOfInputs, and the result is an index into the shared Connection
     * table, not a connection id.
     */
    public int indexForInputs(int i) {
        return inputConnections.get(i);
    }

    public MBlock getNext() {
        return next;
    }

    public void setNext(MBlock next) {
        this.next = next;
    }
}
