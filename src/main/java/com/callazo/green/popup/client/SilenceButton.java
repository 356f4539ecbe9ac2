/*
 * Callback that SoundManager uses to enable or disable a silence control.
 */
package com.callazo.green.popup.client;

public interface SilenceButton
{
    void setSilenceEnabled(boolean enabled);
}
