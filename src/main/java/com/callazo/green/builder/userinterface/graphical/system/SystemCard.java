/*
 * Contract for each navigation step: validate before moving forward, clear its error state,
 * refresh from the active view, and report whether going back onto it closes the session.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.view.View;

import java.awt.Dimension;

public interface SystemCard
{
    static final Dimension STANDARD_DIMENSION = new Dimension(Integer.MAX_VALUE, 25);

    boolean validateCard();

    void resetValidity();

    void initialize(View view);

    boolean shouldCloseSession();

    public static interface CardChangeRequestListener
    {
        public void nextCardRequest();

        public void previousCardRequest();
    }
}
