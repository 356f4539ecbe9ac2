package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.DeleteActuator;
import com.callazo.green.builder.foundation.actuators.GraphicDeleteActuator;
import com.callazo.green.builder.foundation.actuators.control.DrawingControlActuator;
import com.callazo.green.builder.foundation.edit.EditHandlesManager;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Edit drawing control canvas manipulation tool
 */
public class EditDrawingTool extends ToolAbstract
{
    /**
     * Tool for editing a drawing control's points. It works on a copy of the control while the
     * original stays hidden, and only writes back through the actuator when the edit ends.
     */
    public EditDrawingTool(ViewDirector viewDirector, ActuatorsDirector director, ToolBox toolBox)
    {
        super(viewDirector, toolBox);

        drawingControlActuator = (DrawingControlActuator) director.getActuator(DrawingControlActuator.class);
        deleteActuator = (GraphicDeleteActuator) director.getActuator(GraphicDeleteActuator.class);

        // Every modification this tool reports is tagged as a location change.
        modificationHint.addHint(Hint.LocationChanged);
    }

    public String getResourceKey()
    {
        return "actions.tools.selection";
    }

    public ImageIcon getIcon()
    {
        return VbImage.IMAGE_SELECTION.getIcon();
    }

    public String getToolTipResourceKey()
    {
        return "actions.tools.selection.tooltip";
    }

    private EditHandlesManager editHandlesManager = null;
    private EntityModificationHint modificationHint = new EntityModificationHint();
    /**
     * A fully transparent 1x1 image. It backs the blank cursor that hides the pointer while a
     * handle is being dragged.
     */
    private static Image BLANK_CURSOR_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static Cursor BLANK_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(BLANK_CURSOR_IMAGE, new Point(0, 0), "BLANK_CURSOR");
    private DrawingControl workingDrawingControl = null;   // Working control being edited
    private DrawingControl originalDrawingControl = null;
    
    /**
     * Carries the point where a right-click adds a new vertex. The getter returns a copy, so the
     * control cannot alter the stored point.
     */
    private class AddPointEventInteraction implements DrawingControl.AddPointEventInteraction
    {
        private AddPointEventInteraction(Point addPoint)
        {
            setAddPoint(addPoint);
        }

        public Point getAddPoint()
        {
            return new Point(addPoint);
        }

        public void setAddPoint(Point addPoint)
        {
            this.addPoint = addPoint;
        }

        private Point addPoint;
    }

    /**
     * Carries the vertex chosen for removal. The getter returns a copy, just as the add
     * interaction's does.
     */
    private class RemovePointEventInteraction implements DrawingControl.RemovePointEventInteraction
    {
        private RemovePointEventInteraction(Point removePoint)
        {
            setRemovePoint(removePoint);
        }

        public Point getRemovePoint()
        {
            return new Point(removePoint);
        }

        public void setRemovePoint(Point removePoint)
        {
            this.removePoint = removePoint;
        }

        private Point removePoint;
    }

    /**
     * This is non-null only while a handle drag is in progress. Mouse and Ctrl key handlers use it
     * to tell whether a move is underway.
     */
    private DrawingControl.MovePointEventInteraction movePointEventInteraction = null;
    private DrawingControlActuator drawingControlActuator;
    private DeleteActuator deleteActuator;

    /**
     * Activate the specified drawing control.
     * @param drawingControl passed in association to EditDrawingTool
     */
    public void activateTool(Object drawingControl)
    {
        toolBox.toolChanged(this);
        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // The argument must be a DrawingControl, or the cast throws ClassCastException.
        originalDrawingControl = (DrawingControl) drawingControl;
        // hide original drawing control from view canvas while editing.
        originalDrawingControl.setIsHidden(true);
        // Edits go to this copy. The original stays untouched until endEdit either commits the
        // points or deletes the control.
        workingDrawingControl = originalDrawingControl.copy();
        movePointEventInteraction = null;
        // The handles are built on the copy, so they follow the preview rather than the hidden
        // original.
        editHandlesManager = new EditHandlesManager(workingDrawingControl);
        toolAssistant.requestFocus();
    }

    /**
     * Method allows tools to accomplish painting
     * @param g - Java Graphics reference for painting
     */
    public void paint(final Graphics g)
    {
        final Graphics2D g2 = (Graphics2D)g;

        super.paintSelectedEntities(g2);

        // This is null before the first activation and after endEdit has deleted a control whose
        // point count was too low.
        if (workingDrawingControl != null)
        {
            // The preview is rendered against the current view before it is painted, so the copy
            // shows its latest point positions.
            workingDrawingControl.renderPreview(currentView);
            workingDrawingControl.paint(g2);
            editHandlesManager.paint(g2);
        }
    }

    /**
     * Method allows tools to accomplish mouse movement
     * @param event - Java mouse event
     * @param relativePoint - active screen point
     */
    public void mouseMoved(MouseEvent event, Point relativePoint)
    {
        setCursor(relativePoint);
    }


    /**
     * The cursor type chosen here is a mode flag, not just feedback. mousePressed and mouseClicked
     * read it back to decide between move, resize, add-point and leaving the tool.
     */
    private void setCursor(Point relativePoint)
    {
        if (workingDrawingControl instanceof LineDrawingControl)
        {
            // Handle hits are checked before line hits, so a vertex lying on the line still gives
            // the move cursor.
            if (editHandlesManager.isPointOnAHandle(relativePoint))
            {
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                return;
            }
            else if (workingDrawingControl.isPointOnLine(relativePoint))
            {
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                return;
            }
        }
        else if (workingDrawingControl instanceof RectangleDrawingControl)
        {
            if (editHandlesManager.isPointOnAHandle(relativePoint))
            {
                // Corner indexes run clockwise from the top-left: 0=NW, 1=NE, 2=SE, 3=SW. For any
                // other value the cursor is left unchanged, and the method still returns here.
                switch (editHandlesManager.getCorner(relativePoint))
                {
                    case 0:
                        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                        break;
                    case 1:
                        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                        break;
                    case 2:
                        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                        break;
                    case 3:
                        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                        break;
                }
                return;
            }
        }

        // This is also reached for other control types, and for line points that are neither on a
        // handle nor on the line.
        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Method allows tools to accomplish mouse dragging
     * @param event - Java mouse event
     * @param relativePoint - active screen point
     */
   @Override
    public void mouseDragged(MouseEvent event, Point relativePoint)
    {
        if (movePointEventInteraction != null)
        {
            // Holding Ctrl marks the move as a modified move. It is re-read on every drag step, so
            // pressing or releasing Ctrl mid-drag takes effect.
            movePointEventInteraction.setIsModifiedEvent(GlobalKeyManager.getInstance().isControlKeyPressed());
            // The previous new location becomes the old one before the new one is set, so each
            // step moves by the delta since the last drag event.
            movePointEventInteraction.updateOldLocation(movePointEventInteraction.getNewLocation());
            movePointEventInteraction.updateNewLocation(relativePoint);
            // The control may return a different point from the mouse point, and the handle
            // manager follows that returned point.
            Point eventPoint = workingDrawingControl.movePointEvent(movePointEventInteraction);
            editHandlesManager.setMovementPoint(eventPoint);
            editHandlesManager.loadHandles();
        }
    }

    /**
     * Method allows tools to accomplish mouse releases
     * @param event - Java mouse event
     * @param relativePoint - active screen point
     */
    public void mouseReleased(MouseEvent event, Point relativePoint)
    {
        if (event.getButton() == MouseEvent.BUTTON1)
        {
            if (movePointEventInteraction != null)
            {
                // A drag that leaves only one point deletes the whole control, using the original,
                // not the working copy.
                if (workingDrawingControl.getPointCount() > 1)
                {
                    movePointEventInteraction = null;
                }
                else  // there is only a single point. Remove the control.
                {
                    ArrayList drawingList = new ArrayList();
                    drawingList.add(originalDrawingControl);
                    deleteActuator.delete(drawingList, currentView, this, true);
                    movePointEventInteraction = null;
                    workingDrawingControl = null;
                    toolBox.toolChanged(toolBox.getDefaultTool());
                }
                // The blank drag cursor has to be replaced here, or the pointer would stay
                // invisible after the drag.
                setCursor(relativePoint);
            }
            editHandlesManager.setMovementPoint(null);
        }
    }

    /**
     * Method allows tools to accomplish mouse presses
     * @param event - Java mouse event
     * @param relativePoint - active screen point
     */
    public void mousePressed(MouseEvent event, Point relativePoint)
    {
        // Any press cancels a previous move, including presses with other buttons.
        movePointEventInteraction = null;
        if (event.getButton() == MouseEvent.BUTTON1)
        {
            // A press on a handle starts a move. The handle is recognised only through the cursor
            // type that setCursor chose during the last mouse move.
            if (toolAssistant.getCursor().getType() == Cursor.MOVE_CURSOR
             || toolAssistant.getCursor().getType() == Cursor.NW_RESIZE_CURSOR
             || toolAssistant.getCursor().getType() == Cursor.SW_RESIZE_CURSOR
             || toolAssistant.getCursor().getType() == Cursor.SE_RESIZE_CURSOR
             || toolAssistant.getCursor().getType() == Cursor.NE_RESIZE_CURSOR)
            {
                movePointEventInteraction = workingDrawingControl.getMovePointEventInteraction(relativePoint);
                // The pointer is hidden while dragging. mouseReleased restores it through
                // setCursor.
                toolAssistant.setCursor(BLANK_CURSOR);
            }
            else
            {
                // A press anywhere else ends the edit and hands the same press to the default
                // tool, so that click is not lost.
                endEdit();
                toolBox.toolChanged(toolBox.getDefaultTool());
                // forward unused event to default tool
                toolBox.getActiveTool().mousePressed(event, relativePoint);
            }
        }
    }

    /**
     * Method allows tools to accomplish focus loss
     * @param e - Java focus event
     */
    public void focusLost(FocusEvent e)
    {
        // Losing focus commits the edit the same way a click outside does.
        endEdit();
        toolBox.toolChanged(toolBox.getDefaultTool());
    }

    /**
     * Method allows tools to accomplish finalizing the current edit container and controls.
     */
    private void endEdit()
    {
        // A valid copy commits its points to the original. An invalid one deletes the original
        // control.
        if (workingDrawingControl.isMinimumPointCountMet())
        {
            // The type must be converted before updatePoints, so the committed copy already has
            // the right class.
            changeControlTypeExceptions(); // Changes types if exceptions apply.
            drawingControlActuator.updatePoints(workingDrawingControl, originalDrawingControl, this, currentView);
        }
        else
        {
            ArrayList controlList = new ArrayList();
            controlList.add(originalDrawingControl);
            deleteActuator.delete(controlList, currentView, this, true);
            workingDrawingControl = null;
        }

        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // The original is un-hidden after both commit and delete.
        if (originalDrawingControl != null)
        {
            originalDrawingControl.setIsHidden(false);
        }
    }

    /*
     * The Polygon control is derived from the line drawing control. When you use
     * the Drawing Tool Tray to make a poly, it comes out as a polygon. But if you
     * then edit that poly after it's done, it still says (shows in Edit Properties)
     * that it is a line (because it was derived from the line.) Thus, we convert it
     * at the end of edit if the line forms a polygon.
     */
    private void changeControlTypeExceptions()
    {
        // The class is compared exactly, so subclasses of LineDrawingControl, including
        // PolygonDrawingControl, are never converted again.
        if ((workingDrawingControl.getClass() == LineDrawingControl.class) &&
             ((LineDrawingControl) workingDrawingControl).isPolygon())
        {
            workingDrawingControl = new PolygonDrawingControl(workingDrawingControl);
        }
    }

    /**
     * Method allows tools to accomplish a mouse click
     * @param event - Java mouse event
     * @param relativePoint - active screen point
     */
    public void mouseClicked(MouseEvent event, Point relativePoint)
    {
        // Right-click edits points. A crosshair means the pointer is on the line, and a move
        // cursor means it is on a vertex.
        if (event.getButton() == MouseEvent.BUTTON3) // right mouse button click
        {
            // add a point
            if (toolAssistant.getCursor().getType() == Cursor.CROSSHAIR_CURSOR)
            {
                workingDrawingControl.addPointEvent(new AddPointEventInteraction(relativePoint));
                editHandlesManager.loadHandles();
                setCursor(relativePoint);
            }
            else if (toolAssistant.getCursor().getType() == Cursor.MOVE_CURSOR)
            {
                // remove a point
                Point nearestDrawingPoint = workingDrawingControl.getNearestEditPoint(relativePoint);
                workingDrawingControl.removePointEvent(new RemovePointEventInteraction(nearestDrawingPoint));

                // If removal leaves too few points, the edit ends at once, and endEdit deletes the
                // control.
                if (!workingDrawingControl.isMinimumPointCountMet())
                {
                    endEdit();
                    toolBox.toolChanged(toolBox.getDefaultTool());
                }
                else
                {
                    editHandlesManager.loadHandles();
                    setCursor(relativePoint);
                }
            }
        }
    }

    /**
     * Method allows tools to accomplish tool shutdown
     */
    public void turnOff()
    {
        // The original is un-hidden when the tool is turned off without endEdit, so the control
        // never stays invisible.
        if (originalDrawingControl != null)
        {
            originalDrawingControl.setIsHidden(false);
        }

        super.turnOff();
    }

    /**
     * Method allows tools to accomplish processing of tool related key presses
     * @param event - Java key event
     */
    public void keyPressed(KeyEvent event)
    {
        super.keyPressed(event);

        // check for the control key being pressed during a move point operation.
        if ((event.getKeyCode() == KeyEvent.VK_CONTROL) && (movePointEventInteraction != null))
        {
            movePointEventInteraction.setIsModifiedEvent(GlobalKeyManager.getInstance().isControlKeyPressed());
            Point eventPoint = workingDrawingControl.movePointEvent(movePointEventInteraction);
            editHandlesManager.setMovementPoint(eventPoint);
            editHandlesManager.loadHandles();
            toolAssistant.repaint();
        }
    }

    /**
     * Method allows tools to accomplish processing of tool related key releases
     * @param event - Java key event
     */
    public void keyReleased(KeyEvent event)
    {
        super.keyReleased(event);

        // check for the control key being released during a move point operation.
        if ((event.getKeyCode() == KeyEvent.VK_CONTROL) && (movePointEventInteraction != null))
        {
            movePointEventInteraction.setIsModifiedEvent(GlobalKeyManager.getInstance().isControlKeyPressed());
            Point eventPoint = workingDrawingControl.movePointEvent(movePointEventInteraction);
            editHandlesManager.setMovementPoint(eventPoint);
            editHandlesManager.loadHandles();
            toolAssistant.repaint();
        }
    }
}
