package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewObserver;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * A drawing tool driven by the view canvas; T is the type of value passed to activateTool.
 */
public interface Tool<T> extends ViewObserver {
    public void paint(Graphics g);

    public void keyPressed(KeyEvent e);

    public void keyReleased(KeyEvent e);

    public void keyTyped(KeyEvent e);

    public void mouseMoved(MouseEvent e, Point relativePoint);

    public void mouseDragged(MouseEvent e, Point relativePoint);

    public void mouseReleased(MouseEvent e, Point relativePoint);

    public void mousePressed(MouseEvent e, Point relativePoint);

    public void mouseClicked(MouseEvent event, Point relativePoint);

    public void focusLost(FocusEvent e);

    public void focusGained(FocusEvent e);

    public void setPropertiesDisplay(PropertyPanel panel);

    public PropertyPanel getPropertiesDisplay();

    public void setToolAssistant(ToolAssistant toolAssistant);

    /**
     * Returns this tool's resource key.
     *
     * @return this tool's resource key.
     */
    public String getResourceKey();

    /**
     * Returns this tool's icon.
     *
     * @return this tool's icon.
     */
    public ImageIcon getIcon();

    /**
     * Returns the resource key through which the tool tip string can be obtained.
     *
     * @return the resource key through which the tool tip string can be obtained.
     */
    public String getToolTipResourceKey();

    public void refresh();

    /**
     * Makes this the active tool and passes it a value, such as a file for the symbol tool.
     */
    public void activateTool(T newValue);

    /**
     * turnOn and turnOff set the state that isOn reports.
     */
    public void turnOn();

    public void turnOff();

    public boolean isOn();

    public void releaseAllKeys();
}
