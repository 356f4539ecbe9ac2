/*
 * Picks which alarm clip to play, based on a connection-failure flag and the highest priority
 * reported by the alarm list, and enables or disables the silence control to match. Each public
 * trigger stops the current sound and most of them re-evaluate through playActiveAlarms, which
 * gives the connection failure precedence over alarm priorities. loadSoundFiles supplies the
 * clips, and SoundPlayer does the actual playing and stopping.
 */
package com.callazo.green.popup.client;

import com.callazo.green.common.CJProduct;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;

public class SoundManager
{
    /**
     * While true, playActiveAlarms plays the connection-failure clip whatever the alarm priorities
     * are.
     */
    private boolean connectionFailure = false;
    private Boolean continuousSoundEnabled = false;
    private SoundPlayer soundPlayer = new SoundPlayer();
    private AlarmList alarmList;
    private AudioClip normalSound;
    private AudioClip criticalSound;
    private AudioClip noconnectSound;
    SilenceButton button;

    SoundManager(AlarmList alarmList, SilenceButton button)
    {
        this.button = button;
        this.alarmList = alarmList;
    }

    /**
     * If a file's URL is malformed, the clips loaded before it are replaced and the ones after it
     * keep their previous values.
     */
    public void loadSoundFiles(File normalSoundFile, File criticalSoundFile, File noconnectSoundFile)
    {
        try
        {
            normalSound = Applet.newAudioClip(normalSoundFile.toURL());
            criticalSound = Applet.newAudioClip(criticalSoundFile.toURL());
            noconnectSound = Applet.newAudioClip(noconnectSoundFile.toURL());
        }
        catch (MalformedURLException e)
        {
            CJProduct.logFault("Error loading sounds", e);
        }
    }

    /**
     * The new value takes effect on the next play call; a sound already playing is not restarted.
     */
    public void setContinuousSoundEnabled(boolean value)
    {
        continuousSoundEnabled = value;
    }

    public void setConnectionFailure(boolean value)
    {
        connectionFailure = value;
        playActiveAlarms();
    }

    private void playNormalSound()
    {
        play(normalSound, true, false);
    }

    private void playCriticalSound()
    {
        play(criticalSound, true, false);
    }

    private void playConnectionFailureSound()
    {
        connectionFailure = true;
        play(noconnectSound, true, false);
    }

    /**
     * Clearing the flag and replaying lets the sound fall back to the highest active alarm.
     */
    public void stopConnectionFailureSound()
    {
        connectionFailure = false;
        soundPlayer.stop();
        playActiveAlarms();
    }

    private void play(AudioClip clip, boolean isCritical, boolean isConnectionFailure)
    {
        soundPlayer.play(clip, isCritical, isConnectionFailure, continuousSoundEnabled);
    }

    /**
     * Unlike the other triggers, this does not re-evaluate, so nothing plays until the next
     * trigger.
     */
    public void stop()
    {
        connectionFailure = false;
        soundPlayer.stop();
    }

    public void alarmAcknowledged()
    {
        soundPlayer.stop();
        playActiveAlarms();
    }

    /**
     * Example: with no connection failure and a highest priority of 2, the silence control is
     * enabled and the critical clip plays. With priority 0, it is disabled and nothing plays. Any
     * other value leaves the sound stopped and the control unchanged.
     */
    public void playActiveAlarms()
    {
        soundPlayer.stop();
        int highestPriority = alarmList.getHighestPriority();

        if (connectionFailure)
        {
            button.setSilenceEnabled(true);
            playConnectionFailureSound();
        }
        else if (highestPriority == 0)
        {
            button.setSilenceEnabled(false);
        }
        else if (highestPriority == 1)
        {
            button.setSilenceEnabled(true);
            playNormalSound();
        }
        else if (highestPriority == 2)
        {
            button.setSilenceEnabled(true);
            playCriticalSound();
        }
    }
}
