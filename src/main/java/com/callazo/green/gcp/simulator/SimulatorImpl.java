/*
 * Drives simulated control programs one tick at a time and acts as their execution environment,
 * supplying the clock, outdoor-air readings and communications state. Programs made through
 * createControlProgram are kept in a list. step notifies listeners, executes each program against
 * this environment in creation order, notifies again, then advances the simulated clock. start
 * runs step on a java.util.Timer thread at a fixed real-time rate, so the simulated and real
 * intervals are independent: 1000 ms simulated per 500 ms real runs twice as fast as wall time.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;
import com.callazo.green.gcp.executor.ControlProgram;
import com.callazo.green.gcp.executor.ControlProgramExecutionEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SimulatorImpl implements Simulator, ControlProgramExecutionEnvironment {
    /**
     * Wall-clock milliseconds between timer steps. It is read only when start schedules the timer,
     * so a change takes effect after the next stop and start.
     */
    private int realTimeStepInterval = 1000;
    /**
     * Milliseconds added to the simulated clock after each step. It is read on every step, so a
     * change applies from the next step on.
     */
    private int simulatedTimeStepInterval = 1000;
    private List controlPrograms = new ArrayList();
    private List listeners = new ArrayList();
    private Timer stepTimer = null;
    private Calendar time = Calendar.getInstance();
    private float oaTemperature = 65.0f;
    private float oaHumidity = 50.0f;
    private float oaEnthalpy = 23.5f;
    private boolean communicationsOK = true;


    public int getRealTimeStepInterval() {
        return realTimeStepInterval;
    }

    public void setRealTimeStepInterval(int numberOfMilliseconds) {
        this.realTimeStepInterval = numberOfMilliseconds;
    }

    public int getSimulatedTimeStepInterval() {
        return simulatedTimeStepInterval;
    }

    public void setSimulatedTimeStepInterval(int numberOfMilliseconds) {
        this.simulatedTimeStepInterval = numberOfMilliseconds;
    }

    public Calendar getSimulatedDateTime() {
        return getTime();
    }

    public void setSimulatedDateTime(Calendar simulatedDate) {
        setTime(simulatedDate);
    }

    public boolean areCommunicationsOk() {
        return communicationsOK;
    }

    public void setCommunicationsOk(boolean communicationsOK) {
        this.communicationsOK = communicationsOK;
        // Applies the flag to the programs created so far; programs created later are not given it
        // here.
        for (int i = 0; i < controlPrograms.size(); i++) {
            ControlProgram cp = (ControlProgram) controlPrograms.get(i);
            cp.setReadCommIsLost(!communicationsOK);
            cp.setWriteCommIsLost(!communicationsOK);
        }
    }

    public void step() throws Exception {
        notifyListenersAboutToStep();
        // The cast assumes every list entry came from createControlProgram, which adds only
        // SimulatedControlProgramImpl instances.
        for (int i = 0; i < controlPrograms.size(); i++) {
            (
                    (SimulatedControlProgramImpl) controlPrograms.get(i)
            ).execute(this);
        }
        notifyListenersOfStepComplete();
        // The clock advances only after all programs ran and listeners heard stepComplete, so
        // aboutToStep sees the time the step ran at. getTime returns the stored Calendar itself,
        // so add changes it in place and any listener holding that reference sees the change.
        Calendar temp = getTime();
        temp.add(Calendar.MILLISECOND, simulatedTimeStepInterval);
        setTime(temp);
    }

    public void start() {
        // Call stop before calling start again: each call makes a new Timer and overwrites the
        // only reference that stop cancels.
        stepTimer = new Timer();
        stepTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        try {
                            step();
                        }
                        catch (Exception e) {
                            // step runs on the timer thread, so its exceptions go to listeners
                            // instead of a caller, and the schedule carries on.
                            notifyListenersOfException(e);
                        }
                    }
                },
                0,
                realTimeStepInterval
        );
    }

    public void stop() {
        if (stepTimer != null) {
            // A step already running finishes, but no further runs are scheduled.
            stepTimer.cancel();
        }
        stepTimer = null;
    }

    public void removeSimulatorListener(SimulatorListener simulatorListener) {
        listeners.remove(simulatorListener);
    }

    public void addSimulatorListener(SimulatorListener simulatorListener) {
        listeners.add(simulatorListener);
    }

    public SimulatedControlProgram createControlProgram(String filename) throws Exception {
        return createControlProgram(new ControlProgramDescriptorImplFromGCPXML(filename));
    }

    public SimulatedControlProgram createControlProgram(ControlProgramDescriptor controlProgramDescriptor) throws Exception {
        // If construction throws, the program is never added, so a failed load leaves the list
        // unchanged.
        SimulatedControlProgramImpl scp = new SimulatedControlProgramImpl(controlProgramDescriptor);
        controlPrograms.add(scp);
        return scp;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public boolean isSimulation() {
        return true;
    }

    public float getOATemperature() {
        return oaTemperature;
    }

    public void setOATemperature(float oaTemperature) {
        this.oaTemperature = oaTemperature;
    }

    public float getOAHumidity() {
        return oaHumidity;
    }

    public void setOAHumidity(float oaHumidity) {
        this.oaHumidity = oaHumidity;
    }

    public float getOAEnthalpy() {
        return oaEnthalpy;
    }

    public void setOAEnthalpy(float oaEnthalpy) {
        this.oaEnthalpy = oaEnthalpy;
    }

    private void notifyListenersAboutToStep() {
        // Reads the clock once so every listener gets the same Calendar for this step.
        Calendar time = getTime();
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((SimulatorListener) iter.next()).aboutToStep(time);
        }
    }

    private void notifyListenersOfStepComplete() {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((SimulatorListener) iter.next()).stepComplete();
        }
    }

    private void notifyListenersOfException(Exception e) {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((SimulatorListener) iter.next()).reportException(e);
        }
    }
}
