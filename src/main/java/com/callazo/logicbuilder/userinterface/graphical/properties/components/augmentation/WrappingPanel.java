/*
 * Panel used as the row around a wrapped component; it forwards foreground colour changes to that
 * component and does not apply them to itself.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WrappingPanel extends JPanel {
    private JComponent wrappedComponent;

    public WrappingPanel( JComponent wrappedComponent ) {
        this.wrappedComponent = wrappedComponent;
    }

    @Override
    public void setForeground( Color fg ) {
        // Null while the JPanel constructor runs, which can already set a foreground.
        if ( wrappedComponent != null ) {
            wrappedComponent.setForeground( fg );
        }
    }
}
