/*
 * Holds one fixed zoom factor and, when fired, hands itself to the owning ZoomUserInterface, which
 * reads the factor and rescales the display. The same instance serves both as a combo box entry
 * and as a radio menu item action.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions.zoom;

import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Base class for Actions that change the zoom level for an image association editor.
 */
public class ZoomBaseAction extends AbstractBuilderAction {

    private ZoomUserInterface zoomInterface;
    private double scaleFactor;

    public ZoomBaseAction(ZoomUserInterface zoomInterface, String key, double scaleFactor, LanguageInfo textLookup) {
        super(key, textLookup);
        this.zoomInterface = zoomInterface;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Returns the action's NAME value, so a combo box that renders entries by toString shows the
     * action's label rather than the default object string.
     */
    public String toString() {
        return (String) getValue(Action.NAME);
    }

    public void actionPerformed(ActionEvent e) {
        zoomInterface.zoom(this);
    }

    public double getScaleFactor() {
        return scaleFactor;
    }
}
