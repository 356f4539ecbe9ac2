/*
 * A side panel that supplies its Swing component and a title.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import javax.swing.JPanel;

public interface PropertyPanel {
    public JPanel getPanel();

    public String getTitle();
}
