package com.callazo.green.popup.client;

import java.applet.AudioClip;

/**
 * Thread which plays sounds. These sounds are played serially.
 *
 */
public class SoundPlayer implements Runnable {

    private AudioClip activeSound;
    private boolean activeIsCritical;
    private boolean playFlag = true; // true when sound should play; false while it should be stopped
    private boolean isSoundPlaying = false;
    private boolean continuousSound = true;
    private Object notificationObject = new Object(); // object used to communicate between play(..) and run()
    private boolean justPlayed = false;

    /**
     * Each instance starts its own thread named "SoundPlayer", which never ends, so create one
     * player and reuse it.
     */
    public SoundPlayer() {
        new Thread(this, "SoundPlayer").start();
    }

    /**
     * Stops whatever is playing first. A non-critical sound is ignored while a critical one is
     * pending, until run() picks the critical one up.
     */
    public void play(AudioClip sound, boolean isCritical, boolean connectionLost, boolean continuousSound) {
        //notify the run method to play another sound
        stop();
        activeSound = null;
        this.continuousSound = continuousSound;

        playFlag = true;
        synchronized (notificationObject) {
            // don't override an active critical sound with a non-critical one
            if (!activeIsCritical || isCritical) {
                activeSound = sound;
                activeIsCritical = isCritical;
                notificationObject.notifyAll();
            }
        }
    }

    /**
     * Plays sounds in a separate thread.
     */
    public void run() {
        while (true) {
            AudioClip sound;
            synchronized (notificationObject) {
                // Waiting in a loop covers spurious wakeups and ignored interrupts; run()
                // continues only once play() has set a sound.
                while (activeSound == null) {
                    try {
                        notificationObject.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                // In one-shot mode a sound that has already played is cleared, so the same clip is
                // not played again on the next pass.
                if (!continuousSound && justPlayed) {
                    activeSound = null;
                    justPlayed = false;
                }
                activeIsCritical = false;
                sound = activeSound;
            }
            // loop() is called only once per play(); isSoundPlaying blocks repeats until stop()
            // resets it.
            if (!isSoundPlaying && continuousSound && playFlag && sound != null) {
                sound.loop();
                isSoundPlaying = true;
            } else if (!continuousSound && sound != null) {
                sound.play();
                justPlayed = true;
            }
        }
    }

    public void stop() {
        isSoundPlaying = false;
        playFlag = false;
        if (activeSound != null)
            activeSound.stop();
        activeSound = null;
    }
}
