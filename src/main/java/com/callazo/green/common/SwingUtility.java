package com.callazo.green.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Small Swing layout helpers.
 */
public class SwingUtility
{
    private SwingUtility()
    {
    }

    /**
     * A row with the label on the left and the component taking the rest of the width.
     *
     * @param gap    space between label and component
     * @param top    space above the row
     * @param bottom space below the row
     */
    public static JPanel createLabelComponentPanel(JComponent label, JComponent component, int gap, int top, int bottom)
    {
        JPanel panel = new JPanel(new BorderLayout(gap, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(top, 0, bottom, 0));
        panel.add(label, BorderLayout.WEST);
        panel.add(component, BorderLayout.CENTER);
        // Height is capped at the preferred height taken now, so a vertical BoxLayout cannot
        // stretch the row. The cap is not updated if the content changes later.
        panel.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
        // Keeps rows lined up on the left in a vertical BoxLayout.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /** Places the window over the middle of its parent (of the screen without a parent). */
    public static void centerOnParent(Component parent, Window window)
    {
        // A null parent centres the window on the screen.
        window.setLocationRelativeTo(parent);
    }
}
