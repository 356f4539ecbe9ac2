package com.callazo.green.toolscommon.properties.swing.properties;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Layout helpers of the Swing properties editors.
 */
public class PropertiesUtility
{
    /**
     * Protected, so the class is not instantiated from outside the package but can still be
     * subclassed.
     */
    protected PropertiesUtility()
    {
    }

    /**
     * @return a row holding the component at its preferred width on the left
     */
    public static JComponent createLeftJustifiedComponent(Component component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        // The glue takes the spare width on the right, so the component stays at the left edge.
        panel.add(Box.createHorizontalGlue());
        // Lines the row up on the left when it sits in a vertical BoxLayout.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * @return a row holding the component centred
     */
    public static JComponent createCenteredHorizontallyComponent(Component component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // Equal glue on both sides splits the spare width, which centres the component.
        panel.add(Box.createHorizontalGlue());
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * @return a vertical gap of the height that may shrink to nothing when space is short
     */
    public static Component createShrinkingVerticalStrut(int height)
    {
        // Minimum 0x0, preferred height, maximum width Short.MAX_VALUE. For example, a height of
        // 10 asks for 10 px, can be squeezed to 0 and never grows taller than 10.
        return new Box.Filler(new Dimension(0, 0), new Dimension(0, height), new Dimension(Short.MAX_VALUE, height));
    }
}
