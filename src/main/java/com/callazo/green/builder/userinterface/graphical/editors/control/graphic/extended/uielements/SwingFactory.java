/*
 * Creates the Swing components and the message dialog used by the editor elements, each through an
 * overridable instance method, so a subclass used in place of the shared instance can return other
 * components.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Makes the Swing pieces of the property editor elements, so that tests can hand the elements
 * other components.
 */
public class SwingFactory
{
    /**
     * Shared default factory; it holds no state, so one instance serves every caller.
     */
    public static final SwingFactory INSTANCE = new SwingFactory();

    public JPanel createPanel()
    {
        return new JPanel();
    }

    /**
     * The layout is bound to the target given here, so it must be set on that same container.
     */
    public BoxLayout createBoxLayout(Container target, int axis)
    {
        return new BoxLayout(target, axis);
    }

    public JLabel createLabel(String text)
    {
        return new JLabel(text);
    }

    public ValidateableTextField createValidateableTextField()
    {
        return new ValidateableTextField();
    }

    public JButton createButton(Action action)
    {
        return new JButton(action);
    }

    /**
     * Blocks until the user closes the dialog; a null parent centres it on a default frame.
     */
    public void showMessageDialog(Component parent, Object message)
    {
        JOptionPane.showMessageDialog(parent, message);
    }
}
