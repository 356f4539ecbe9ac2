/*
 * Supplies the common base for the graphical tools. It registers with the view director, keeps
 * currentView in step with the active or newly opened view, and holds the property panel, tool
 * assistant and toolbox handed to it. Most input handlers do nothing, so subclasses override only
 * what they need. Releasing Shift or Escape reverts to the toolbox's default tool. turnOn and
 * turnOff switch the isOn flag and install or remove the event fixer, so they should be called in
 * pairs.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.toolscommon.utility.swing.RepeatingReleasedEventsFixer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;

public abstract class ToolAbstract<T> implements Tool<T> {
    protected View currentView = null;
    protected PropertyPanel propertyPanel = null;
    protected ToolAssistant toolAssistant = null;
    protected ToolBox toolBox = null;
    protected boolean isOn = false;

    /**
     * Installed only while the tool is on, and removed again by turnOff.
     */
    protected RepeatingReleasedEventsFixer eventsFixer = new RepeatingReleasedEventsFixer();

    public ToolAbstract(ViewDirector viewDirector, ToolBox toolBox) {
        viewDirector.addViewObserver(this);
        // This call runs before toolBox is assigned and, for a subclass, before that subclass's
        // own field initialisers. An override of activeViewChanged must therefore not rely on
        // those fields.
        activeViewChanged(viewDirector.getActiveView());
        this.toolBox = toolBox;
    }

    public void releaseAllKeys() {
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Losing focus treats every key as released. releaseAllKeys does nothing here, so subclasses
     * that track keys override it.
     */
    public void focusLost(FocusEvent e) {
        releaseAllKeys();
    }

    public abstract void paint(Graphics g);

    public abstract String getResourceKey();

    public abstract ImageIcon getIcon();

    public abstract String getToolTipResourceKey();

    public PropertyPanel getPropertiesDisplay() {
        return propertyPanel;
    }

    public void setPropertiesDisplay(PropertyPanel panel) {
        propertyPanel = panel;
    }

    public void setToolAssistant(ToolAssistant toolAssistant) {
        this.toolAssistant = toolAssistant;
    }

    public void mouseMoved(MouseEvent e, Point relativePoint) {
    }

    public void mouseDragged(MouseEvent e, Point relativePoint) {
    }

    public void mouseReleased(MouseEvent e, Point relativePoint) {

    }

    public void mousePressed(MouseEvent e, Point relativePoint) {
    }

    public void mouseClicked(MouseEvent event, Point relativePoint) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
            // Releasing Shift ends the Shift-held repeat mode that SymbolTool relies on, returning
            // to the default tool.
            case KeyEvent.VK_SHIFT:
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;

            case KeyEvent.VK_ESCAPE:
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;
        }
    }

    public void paintSelectedEntities(Graphics2D graphics) {
    }

    public void activeViewChanged(View view) {
        currentView = view;
    }

    public void viewOpened(View view) {
        activeViewChanged(view);
    }

    public void viewClosed(View view) {
    }

    public void viewSaved(View view) {
    }

    public void turnOn() {
        isOn = true;
        eventsFixer.install();
    }

    public void turnOff() {
        isOn = false;
        eventsFixer.remove();
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * Each element must be an Entity, or the cast throws. The result is the smallest rectangle
     * enclosing every entity's bounds.
     */
    protected Rectangle getBoundingRectangle(List entities) {
        SmallestRectangle boundingRectangle = new SmallestRectangle();
        for (Object element : entities) {
            Entity entity = (Entity) element;
            boundingRectangle.sizeToAccomodate(entity.getBounds());
        }

        return boundingRectangle.getRectangle();
    }

    protected void tabToNextControl() {
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Focus does not move when there is no view or when an entity properties window is active.
        // Shift reverses the direction.
        if (currentView != null && !(activeWindow instanceof EntityPropertiesWindow)) {
            if (GlobalKeyManager.getInstance().isShiftKeyPressed()) {
                currentView.changeFocusToPreviousControl();
            } else {
                currentView.changeFocusToNextControl();
            }
            toolAssistant.repaint();
        }
    }

    /**
     * Assumes any properties display set on the tool is also a ToolPropertiesPanel.
     */
    public void refresh() {
        if (getPropertiesDisplay() != null) {
            ((ToolPropertiesPanel) getPropertiesDisplay()).refresh();
        }
    }

}
