package com.callazo.green.builder.userinterface.graphical.tools;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that reports no minimum size, so an enclosing layout can shrink it freely.
 */
public class NegateMyMinimumSizeEffectPanel extends JPanel {
    /**
     * Creates a new <code>JPanel</code> with a double buffer
     * and a flow layout.
     */
    public NegateMyMinimumSizeEffectPanel() {
    }

    /**
     * Create a new buffered JPanel with the specified layout manager
     *
     * @param layout the LayoutManager to use
     */
    public NegateMyMinimumSizeEffectPanel(LayoutManager layout) {
        super(layout);
    }

    // No minimum size, so layouts don't reserve space for this panel
    @Override
    public Dimension getMinimumSize() {
        // Returning a zero size is what removes the minimum size.
        return new Dimension(0, 0);
    }
}
