package com.callazo.green.gcp.executor;

import java.util.Calendar;

/**
 * What a control program needs from the host that runs it: the current time and the outside air
 * conditions, and whether the run is a simulation.
 */
public interface ControlProgramExecutionEnvironment {

    public boolean isSimulation();

    /**
     * The host's time. While simulating it is the simulated time.
     */
    public Calendar getTime();

    /**
     * Outside air values, given by the host.
     */
    public float getOATemperature();

    public float getOAHumidity();

    public float getOAEnthalpy();
}
