package com.callazo.cprunner;

/**
 * Executes the microblocks contained in a Control Program.
 * 
 */
public interface ControlProgramRunner
{
    /**
     * Initializes this control program.
     * 
     * @param microblocks an array of microblocks to execute
     * @param runnerObserver an observer of this runner's events
     */
    public void initialize(MicroblockData[] microblocks, ControlProgramRunnerObserver runnerObserver);

    /**
     * Starts the runner.
     */
    public void start();

    /**
     * Stops the runner.
     */
    public void stop();

    /**
     * Executes one cycle of the microblocks.
     */
    public void step();

    /**
     * Updates the inputs of the given microblock.
     * 
     * @param microblockData microblock change containing the new values of the microblock's fields
     */
    public void update(MicroblockData microblockData);
}
