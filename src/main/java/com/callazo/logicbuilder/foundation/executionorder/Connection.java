/*
 * Per-receptacle entry in the connection table: connectionId is shared by every receptacle on the
 * same wired connection, while the flags record whether its value is known for certain or only
 * assumed during a trial.
 */
package com.callazo.logicbuilder.foundation.executionorder;

class Connection {
    private final int connectionId;
    private boolean isDefined;
    /**
     * Holds a FlagOptimizer stamp that reads as set only while it equals the current true value,
     * so resetTrueValue clears every such flag at once.
     */
    private int isExperimentallyDefined;

    public Connection(int connectionId) {
        this.connectionId = connectionId;
    }

    public boolean isDefined() {
        return isDefined;
    }

    public void markDefined() {
        this.isDefined = true;
    }

    public boolean isExperimentallyDefined(FlagOptimizer flagOptimizer) {
        return this.isExperimentallyDefined == flagOptimizer.getTrueValue();
    }

    public void markExperimentallyDefined(FlagOptimizer flagOptimizer) {
        this.isExperimentallyDefined = flagOptimizer.getTrueValue();
    }

    public int getConnectionId() {
        return connectionId;
    }
}
