package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;

import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Keeps the tool this panel edits, which is null until setTool is called.
 */
public abstract class ToolPropertiesPanelAbstract implements ToolPropertiesPanel {

    protected Tool tool;

    public void setTool(Tool theTool)
    {
        tool = theTool;
    }

    // if there is something that needs to get updated occasionally in the properties panel, do it here
    // by default, do nothing
    public void refresh() { }


    // static utility for adding a button to a JPanel given the two icons (normal & pushed) and alt text
    public static JButton addButton(JPanel jpanel, ImageIcon image, ImageIcon pushedImage, String altText, ActionListener listener)
    {
        return addButton(jpanel, image, pushedImage, null, altText, listener);
    }

    // static utility for adding a button to a JPanel given the two/three icons (normal, pushed, disabled) and alt text
    // disabledImage can be null, and there will be no disabledIcon displayed
    public static JButton addButton(JPanel jpanel, ImageIcon image, ImageIcon pushedImage, ImageIcon disabledImage, String altText, ActionListener listener)
    {
        // A null disabledImage means no disabled icon is shown.
        JButton button = BasicEditor.createIconButton(image, pushedImage, disabledImage, altText, listener);
        // A 5-pixel spacer goes only between buttons, never before the first one.
        if (jpanel.getComponentCount() > 0)
            jpanel.add(Box.createHorizontalStrut(5));
        jpanel.add(button);
        return button;
    }
}
