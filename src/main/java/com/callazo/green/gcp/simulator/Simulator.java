package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;

import java.util.Calendar;

/**
 * Runs control programs off line: each step executes every program once and then advances the
 * simulated time. Steps are made one at a time by step, or by a timer between start and stop.
 */
public interface Simulator {

    public int getRealTimeStepInterval();

    /**
     * Real milliseconds between the steps made by the timer between start and stop.
     */
    public void setRealTimeStepInterval(int numberOfMilliseconds);

    public int getSimulatedTimeStepInterval();

    /**
     * Simulated milliseconds added after each step.
     */
    public void setSimulatedTimeStepInterval(int numberOfMilliseconds);

    public Calendar getSimulatedDateTime();

    public void setSimulatedDateTime(Calendar simulatedDate);

    public boolean areCommunicationsOk();

    /**
     * The communications state the simulation runs under.
     */
    public void setCommunicationsOk(boolean communicationsOK);

    /**
     * One step: every program runs once, then the simulated time advances.
     */
    public void step() throws Exception;

    public void start();

    public void stop();

    public void addSimulatorListener(SimulatorListener simulatorListener);

    public void removeSimulatorListener(SimulatorListener simulatorListener);

    /**
     * Creates a program from a zipped control program file holding "&lt;base name&gt;.xml".
     */
    public SimulatedControlProgram createControlProgram(String filename) throws Exception;

    public SimulatedControlProgram createControlProgram(ControlProgramDescriptor controlProgramDescriptor) throws Exception;

    public float getOATemperature();

    public void setOATemperature(float oaTemperature);

    public float getOAHumidity();

    public void setOAHumidity(float oaHumidity);

    public float getOAEnthalpy();

    public void setOAEnthalpy(float oaEnthalpy);
}
