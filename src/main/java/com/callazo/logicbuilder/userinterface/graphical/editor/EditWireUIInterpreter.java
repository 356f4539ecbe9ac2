package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.services.WireEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;

/**
 * The EditWireUIInterpreter generates and interprets {@code WireEditor} objects
 * to edit wires within a Logic Builder function or logic blocks.
 */
public class EditWireUIInterpreter extends EditorInterpreterAdapter
{
    private WireEditor editor;
    private JPopupMenu popup;
    /**
     * This holds the most recent press, drag or release point; the popup menu actions add or
     * remove the joint there, so it must still hold the right click point when a menu item is
     * chosen.
     */
    private Point lastPoint = new Point();
    private ControlProgramUI controlProgramUI;
    private InternationalizedAbstractAction addJointAction;
    private InternationalizedAbstractAction removeJointAction;

    /**
     * Create the interpreter for a {@code WireEditor}.
     * @param controlProgramUI owning control program user interface panel
     * @param languageInfo resource bundle
     */
    public EditWireUIInterpreter(ControlProgramUI controlProgramUI, LanguageInfo languageInfo)
    {
        super(languageInfo);
        this.controlProgramUI = controlProgramUI;
    }

    /**
     * Right click user interface.
     */
    private void createPopupMenu()
    {
        // The menu and its actions are built only once, on the first right click, and reused after
        // that; the actions are null until then.
        if ( popup != null )
        {
            return;
        }
        popup = new JPopupMenu();
        addJointAction = new InternationalizedAbstractAction(languageInfo,"add-joint")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                EditWireUIInterpreter.this.addJoint();
            }
        };
        // The action keys are looked up in the languageInfo current when the menu is built; a
        // later language change does not relabel an existing menu.
        removeJointAction = new InternationalizedAbstractAction(languageInfo,"remove-joint")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                EditWireUIInterpreter.this.removeJoint();
            }
        };
        InternationalizedMenuItem addMenuItem = new InternationalizedMenuItem(addJointAction, languageInfo, 1);
        InternationalizedMenuItem removeMenuItem = new InternationalizedMenuItem(removeJointAction, languageInfo, 1);
        popup.add(addMenuItem);
        popup.addSeparator();
        popup.add(removeMenuItem);
    }

    /**
     * Associated the wire editor.
     * @param editor the wire editing Logic Builder logic
     */
    @Override
    public void setEditor(Object editor)
    {
        this.editor = (WireEditor)editor;
    }

    /**
     * Start moving a wire segment if the press is on one, otherwise end editing.
     * Right button presses only record the point.
     * @param mousePoint in control program coordinates the user clicked down at
     * @param buttonNumber true for the right mouse button
     */
    @Override
    public void mousePressed(Point mousePoint, boolean buttonNumber)
    {
        // The point is recorded before the right button check so a right press still updates the
        // target for the popup actions.
        lastPoint = mousePoint;
        if ( buttonNumber )
        {
            return;
        }
        // A non-null resize direction means the press is on a movable segment; a left press
        // anywhere else ends the edit.
        if ( editor.getResizeDirection(lastPoint) != null )
        {
            editor.startSegmentMove(lastPoint);
        }
        else
        {
            editor.endEdit();
        }
    }

    /**
     * Set the cursor appropriately.
     * @param mousePoint in control program coordinates
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mouseMoved(Point mousePoint, boolean modalModifiedInput)
    {
        setCursorAppropriately(mousePoint);
    }

    /**
     * Move to the given point
     * @param mousePoint in control program coordinates
     * @param modalModifiedInput true for the right mouse button
     */
    @Override
    public void mouseDragged(Point mousePoint, boolean modalModifiedInput)
    {
        lastPoint = mousePoint;
        editor.moveTo(mousePoint);
    }

    /**
     * Stop moving the mouse and tell the wire editor to finish the wire edit,
     * or show the pop-up menu for a right click.
     * @param mousePoint in control program coordinates
     * @param buttonNumber true if the user did a right click.
     */
    @Override
    public void mouseReleased(Point mousePoint, boolean buttonNumber)
    {
        lastPoint = mousePoint;
        if ( buttonNumber == false )
        {
            editor.endMove(mousePoint);
        }
        else {
            // The popup opens on release, not press, and only for the right button; a left release
            // finishes any segment move.
            displayPopup(mousePoint);
        }
    }

    /**
     * display a pop-up menu at the given point.
     * @param controlProgramPoint where to display the menu (in terms of the control program coordinates)
     */
    private void displayPopup(Point controlProgramPoint)
    {
        //
        // display the general context (right click) menu here.
        //
        createPopupMenu();
        enableActionsAppropriately(controlProgramPoint);
        // The point is copied so that converting it to screen space leaves the control program
        // point in lastPoint untouched for the joint actions.
        Point screenPoint = new Point(controlProgramPoint);
        controlProgramUI.getLogicBlockCanvas().compensateForScrollingAndZooming(screenPoint);
        // The popup is placed relative to the scroll pane, so the point must already account for
        // scrolling and zoom.
        popup.show(controlProgramUI.getLogicBlockCanvas().getScrollPaneContainingMainComponent(), screenPoint.x, screenPoint.y);
    }


    /**
     * Ask the edit shape editor to paint itself.
     * @param graphics2D the graphics instance to draw with
     * @param logicBlock the block being painted
     * @param zoomFactor zoomFactor, as percent
     * @param dirtyRegion the region marked "dirty"
     * @param languageInfo to get language specific strings.
     * @param valueSetIdentifier used to get dynamic value state values.
     */
    @Override
    public void paintDecorator(Graphics2D graphics2D, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion,
                               LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier )
    {
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Ask the edit shape editor to paint itself.
     * @param graphics2D the graphics instance to draw with
     * @param zoomFactor zoomFactor, as percent
     * @param dirtyRegion the region marked "dirty"
     * @param valueSetIdentifier used to get dynamic value state values.
     */
    @Override
    public void paint(Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier )
    {
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Remove the joint when the user selects this.
     */
    private void removeJoint()
    {
        // lastPoint is the right click release point, as long as no mouse event changed it while
        // the menu was open.
        editor.removeJoint(lastPoint);
    }

    /**
     * Add a joint when the user selects this.
     */
    private void addJoint()
    {
        editor.addJoint(lastPoint);
    }

    /**
     * If the user hits the esc key, then cancel the edit.
     * @param keyCode the key pressed
     * @param modifiers the modifiers down
     */
    @Override
    public void keyPressed(int keyCode, int modifiers)
    {
        if ( keyCode == KeyEvent.VK_ESCAPE )
        {
            editor.cancelEditing();
        }
    }

    /**
     * Set the cursor appropriately.
     * @param mousePoint in control program coordinates
     */
    private void setCursorAppropriately(Point mousePoint)
    {
        // Wires use only horizontal and vertical resize cursors; any other direction falls back to
        // the default cursor.
        ResizeEdge resizeEdge = editor.getResizeDirection(mousePoint);

        if ( resizeEdge == null ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        } else if ( resizeEdge == ResizeEdge.EAST_WEST ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else if ( resizeEdge == ResizeEdge.NORTH_SOUTH ){
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        }else{
            controlProgramUI.getCanvasComponent().setCursor(Cursor.getDefaultCursor());
        }

    }

    /**
     * Determine if add joint and remove joint actions are available.
     * @param clickLocation where the user clicked when the right click displayed the menu
     */
    private void enableActionsAppropriately(Point clickLocation)
    {
        // The checks run in order: a point on a joint can only be removed, and only when the
        // editor allows it; a point on a segment can only take a new joint; anywhere else both
        // actions are disabled.
        if ( editor.isOnJoint(clickLocation) )
        {
            boolean removable = editor.isRemovable(clickLocation);

            removeJointAction.setEnabled(removable);
            addJointAction.setEnabled(false);
        }
        else if ( editor.getResizeDirection(clickLocation) != null )
        {
            removeJointAction.setEnabled(false);
            addJointAction.setEnabled(true);

        }
        else
        {
            removeJointAction.setEnabled(false);
            addJointAction.setEnabled(false);
        }
    }

}
