/*
 * Enables or disables every descendant of a container by walking its children recursively; the
 * container passed in keeps its own enabled state.
 */
package com.callazo.green.popup.client;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

public class DisablablePanel extends JPanel {

    public static void disableComponents(Container parent, boolean isEnabled) {
        Component[] component = parent.getComponents();
        for(Component c : component) {
            c.setEnabled(isEnabled);
            // Every Swing component is a Container, so the walk reaches each nested level.
            if(c instanceof Container) {
                disableComponents((Container) c, isEnabled);
            }
        }
    }

    public void setComponentsEnabled(boolean isEnabled) {
        disableComponents(this, isEnabled);
    }
}
