package com.callazo.green.common.ui.languages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Layout helpers of the add-resource forms: a one-line input under its header label, and two
 * inputs side by side (a field and its button) under a header. The panels stack left-aligned in a
 * vertical box.
 */
public class AddResourcePanel
{
    /**
     * Height in pixels of one input line. Inputs and the side-by-side row are capped to it, so a
     * vertical box does not stretch them into extra space.
     */
    private static final int LINE_HEIGHT = 25;

    private AddResourcePanel()
    {
    }

    /**
     * @return a panel with the header above the component, which is kept to one line high
     */
    public static JPanel getComponentWithHeaderPanel(JComponent component, String headerText)
    {
        JPanel panel = new JPanel();
        JLabel header = new JLabel(headerText);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(header);
        panel.add(component);

        // BoxLayout grows a component up to its maximum size. The width is left unlimited so the
        // input fills the row, while the height is held to one line.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, LINE_HEIGHT));
        // In a Y-axis BoxLayout, children with different alignmentX are offset against each other,
        // so the label, the input and the panel all use the left edge.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * @return a panel with the header above the left component, which takes the width, and the
     *         right component beside it
     */
    public static JPanel getSideBySideComponentsWithHeaderPanel(String headerText, JComponent leftComponent, JComponent rightComponent)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel header = new JLabel(headerText);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, LINE_HEIGHT));

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.X_AXIS));
        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        rightPanel.add(rightComponent);

        // In the BorderLayout centre the left component gets the spare width, at least 200 pixels.
        // The right one keeps its preferred width in the east, after a 15 pixel gap.
        leftComponent.setMinimumSize(new Dimension(200, LINE_HEIGHT));
        leftComponent.setPreferredSize(new Dimension(200, LINE_HEIGHT));
        leftComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, LINE_HEIGHT));
        rightComponent.setMinimumSize(new Dimension(10, LINE_HEIGHT));
        rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, LINE_HEIGHT));

        innerPanel.add(leftComponent, BorderLayout.CENTER);
        innerPanel.add(rightPanel, BorderLayout.EAST);
        panel.add(header);
        panel.add(innerPanel);
        return panel;
    }
}
