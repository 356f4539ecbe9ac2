package com.callazo.cprunner;

/**
 * An observer of events produced by the microblocks.
 */

public interface ControlProgramRunnerObserver
{
    /**
     * Called by the ControlProgramRunner when one or more Link
     * values have changed. The microblocks use the Link class
     * to record outputs.  Don't query Links for new values every few milliseconds, it's better
     * to use this call-back method to get a set of values (in aggregate) when something has changed.
     */
    void valuesChanged();

    /**
     * Called by the ControlProgramRunner when a Link is created that needs
     * to be presented to this microblock. Microblock outputs that are used by other
     * microblocks have a Link that associates the output to the inputs that
     * use it.
     *
     * @param link a Link that has been newly created
     */
    void linkCreated(Link link);
}
