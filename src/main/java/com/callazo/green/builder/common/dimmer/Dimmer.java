/*
 * Fades a window down to a target opacity after a delay and restores it to full opacity on
 * request. Each dim call on a visible window starts a SwingWorker that sleeps for the delay, then
 * lowers opacity step by step on its background thread while the event thread repaints. Workers
 * are kept per window in a shared static table: brighten and cleanUp stop them by flag and drop
 * their entries, and a finished worker removes its own entry.
 */
package com.callazo.green.builder.common.dimmer;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingWorker;

public class Dimmer {
    private static final float dimValueDefault = 0.5f;
    private static final float opaqueValueDefault = 1.0f;
    /**
     * Opacity removed per tick of the fade loop; with the loop's 30 ms sleep, fading from 1.0 to
     * 0.5 takes 50 steps, about 1.5 seconds after the delay.
     */
    private static final float decrementBy = 0.01f; //How much to decrement opacity time until transparent is reached by.

    private static Hashtable<Window, DimmingWorker> threadMap = new Hashtable<Window, DimmingWorker>();

    public static final int millisecondsDelayDefault = 6000;  //ms

    private static synchronized void addDimmingThread(Window target, DimmingWorker worker) {
        threadMap.put(target, worker);
    }

    private static synchronized void removeDimmingThread(Window target) {
        threadMap.remove(target);
    }

    private static synchronized boolean containsDimmingThread(Window target) {
        return threadMap.containsKey(target);
    }

    private static synchronized DimmingWorker getDimmingThread(Window target) {
        return threadMap.get(target);
    }

    private Dimmer() {
    }

    /**
     * Stops any registered worker first, so its fade loop does not lower the opacity again after
     * it is reset to 1.0.
     */
    public static void brighten(Window target) {
        interuptExistingThread(target);
        target.setOpacity(opaqueValueDefault);
    }

    /**
     * Only sets the worker's stop flag; the loop sees it at its next condition check rather than
     * at once.
     */
    public static void interuptExistingThread(Window target) {
        if (containsDimmingThread(target)) {
            DimmingWorker thread = getDimmingThread(target);
            if (thread != null) {
                thread.stop();
                removeDimmingThread(target);
            }
        }
    }

    public static void cleanUp() {
        Enumeration<DimmingWorker> threads = threadMap.elements();
        while (threads.hasMoreElements()) {
            DimmingWorker thread = threads.nextElement();
            thread.stop();
        }
        threadMap.clear();
    }

    /**
     * Hidden windows are skipped, so no worker is created or registered for them; the worker
     * registers itself in its constructor, before execute schedules it.
     */
    public static void dim(Window toDim, float dimToOpacity, int millsecondsToWaitBeforeDimming) {
        if (toDim.isVisible()) {
            DimmingWorker dimmingWorker = new DimmingWorker(toDim, dimToOpacity, millsecondsToWaitBeforeDimming);
            dimmingWorker.execute();
        }
    }

    public static void dim(Window toDim, int millsecondsToWaitBeforeDimming) {
        dim(toDim, dimValueDefault, millsecondsToWaitBeforeDimming);
    }

    public static void dim(Window toDim, float opacityPercent) {
        dim(toDim, opacityPercent, millisecondsDelayDefault);
    }

    public static void dim(Window toDim) {
        dim(toDim, dimValueDefault, millisecondsDelayDefault);
    }

    private static class DimmingWorker extends SwingWorker<Void, Float> {

        DimmingWorker(Window toChange, float dimToOpacity, int milliSecondsDelay) {
            window = toChange;
            dimValue = dimToOpacity;
            this.milliSecondsDelay = milliSecondsDelay;
            Dimmer.addDimmingThread(toChange, this);
        }

        DimmingWorker(Window toChange, float dimToOpacity) {
            this(toChange, dimToOpacity, millisecondsDelayDefault);
        }

        DimmingWorker(Window toChange) {
            this(toChange, dimValueDefault, millisecondsDelayDefault);
        }

        private int milliSecondsDelay = millisecondsDelayDefault;
        private float dimValue = millisecondsDelayDefault;  //Between 0 and 1
        private Window window = null;
        boolean stopped = false;

        public synchronized void stop() {
            stopped = true;
        }

        public synchronized boolean isStopped() {
            return stopped;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // A zero or negative delay starts fading at once; an interrupt cuts the wait short.
            if (milliSecondsDelay > 0) {
                try {
                    Thread.sleep(milliSecondsDelay);
                } catch (InterruptedException e) {
                    //intended
                }
            }//Wait {milliSecondsDelay}
            float currentWindowOpacity = window.getOpacity();
            float newWindowOpacity = 0;
            // A worker stopped during the delay exits here without touching opacity, as does one
            // whose window is already at or below the target.
            while ((!stopped) && (currentWindowOpacity > dimValue)) {
                float differenceToDestination = currentWindowOpacity - dimValue;
                // Subtracts the smaller of the step and the remaining gap, so the last step lands
                // on dimValue: going from 0.505 to 0.5 subtracts 0.005 instead of 0.01.
                newWindowOpacity = currentWindowOpacity - ((differenceToDestination > decrementBy) ? decrementBy : differenceToDestination);
                window.setOpacity(newWindowOpacity);
                publish(newWindowOpacity);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    //intended
                }
                currentWindowOpacity = window.getOpacity();
            }
            Dimmer.removeDimmingThread(window);
            return null;
        }

        @Override
        protected void process(List<Float> opacityList) {
            // Runs on the event thread with the published values batched; they are ignored and
            // only a repaint is done.
            window.repaint();
        }
    }

    /**
     * Window.setOpacity throws UnsupportedOperationException when uniform translucency is
     * unsupported, so callers can check this before dim or brighten.
     */
    public static boolean isSupported() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = env.getDefaultScreenDevice();
        return gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
    }
}
