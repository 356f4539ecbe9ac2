package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Satisfies the tool, view observer, properties panel and tool assistant interfaces with empty
 * methods that return null or 0. Its only behaviour is the isOn flag, set by turnOn and turnOff,
 * plus a bounding-rectangle helper that delegates to the parent class.
 */
public class DynamicTool extends ToolAbstract implements ViewObserver, ToolPropertiesPanel, ToolAssistant
{
    public DynamicTool(ViewDirector viewDirector, ToolBox toolBox)
    {
        super(viewDirector, toolBox);
    }

    public void paint(Graphics g)
    {
    }

    public String getResourceKey()
    {
        // Callers get null here, and likewise for the icon and tooltip key, the panel, the title,
        // the cursor and the parent component.
        return null;
    }

    public ImageIcon getIcon()
    {
        return null;
    }

    public String getToolTipResourceKey()
    {
        return null;
    }

    public void activateTool(Object argument)
    {
    }

    public JPanel getPanel()
    {
        return null;
    }

    public String getTitle()
    {
        return null;
    }

    public void scroll(Point scrollPoint)
    {
    }

    /**
     * No scrolling happens here; the result is always 0.
     */
    public int scrollViewport(Rectangle contentRectangle)
    {
        return 0;
    }

    public void resetViewScrollPosition(View view)
    {
    }

    public void setCursor(Cursor cursor)
    {
    }

    public Cursor getCursor()
    {
        return null;
    }

    public void requestFocus()
    {
    }

    public void repaint()
    {
    }

    public void repaint(Rectangle r)
    {
    }

    public Component getParentComponent()
    {
        return null;
    }

    public void setTool(Tool tool)
    {
    }

    public void turnOn()
    {
        isOn = true;
    }

    public void turnOff()
    {
        isOn = false;
    }

    public boolean isOn()
    {
        return isOn;
    }

    /**
     * Forwards the list unchanged to the inherited implementation.
     */
    protected Rectangle getBoundingRectangle(List entities)
    {
        return super.getBoundingRectangle(entities);
    }

    public void refresh()
    {
    }
}
