/*
 * Turns mouse gestures on a view into a DrawingControl and adds the finished control to the view.
 * activateTool must run first: it stores the control to define, makes this the toolbox's tool and
 * sets a precise cursor. A left press starts an interaction holding the current point. Drags move
 * that point, and paint passes it to the control to draw a preview. A right release adds secondary
 * points. A left release finalises the control, may turn a closed line into a polygon, and adds it
 * to the view when it has more than one point. Either way the release then restores the default
 * tool and cursor.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.PolygonDrawingControl;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * The drawing tool interacts with DrawingControls and DrawingControl.DrawingEventInteractions to define
 * the DrawingControl that is to be drawn and the graphical representation of that control being defined
 */
public class DrawingTool extends ToolAbstract
{
    @Override
    public String getResourceKey()
    {
        return "actions.tools.selection";
    }

    @Override
    public ImageIcon getIcon()
    {
        return VbImage.IMAGE_SELECTION.getIcon();
    }

    @Override
    public String getToolTipResourceKey()
    {
        return "actions.tools.selection.tooltip";
    }

    /**
     * Remains null until activateTool supplies the control to define.
     */
    private DrawingControl drawingControl = null;

    private Cursor preciseCursor;

    private class MyDrawingEventInteraction implements DrawingControl.DrawingEventInteraction
    {
        private MyDrawingEventInteraction(Point anchorPoint)
        {
            setEventPoint(anchorPoint);
        }

        public Point getEventPoint()
        {
            // A copy is returned, so callers cannot change the stored point through the result.
            return new Point(eventPoint);
        }

        public void setEventPoint(Point eventPoint)
        {
            this.eventPoint = eventPoint;
        }

        private Point eventPoint;

        public boolean isModifiedEvent()
        {
            return isModifiedEvent;
        }

        public void setIsModifiedEvent(boolean isModifiedEvent)
        {
            this.isModifiedEvent = isModifiedEvent;
        }

        private boolean isModifiedEvent = false;
    }

    /**
     * Null when no gesture is in progress. A left press sets it, and it is cleared only after a
     * control is added.
     */
    private MyDrawingEventInteraction drawingEvent = null;

    private AddGraphicControlActuator addControlActuator;

    public DrawingTool(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, ToolBox toolBox)
    {
        super(viewDirector, toolBox);
        addControlActuator = (AddGraphicControlActuator)actuatorsDirector.getActuator(AddGraphicControlActuator.class);

        // The hotspot (16,16) puts the click point 16 pixels right and down from the cursor
        // image's corner.
        preciseCursor = Toolkit.getDefaultToolkit().createCustomCursor(VbImage.PRECISE_CURSOR_IMAGE.getImage(), new Point(16,16), "precise_cursor");
    }

    public void activateTool(Object argument)
    {
        toolBox.toolChanged(this);
        toolAssistant.setCursor(preciseCursor);
        // The argument must be a DrawingControl or the cast fails.
        this.drawingControl = (DrawingControl)argument;
    }

    @Override
    public void paint(Graphics graphics)
    {
        Graphics2D graphics2D = (Graphics2D)graphics;
        // Selected entities are painted first, so the preview is drawn on top of them.
        super.paintSelectedEntities(graphics2D);

        if(drawingEvent != null)
            drawingControl.drawingEvent(graphics2D, drawingEvent);
    }

    public void mouseMoved(MouseEvent mouseEvent, Point relativePoint)
    {

    }

    public void mouseDragged(MouseEvent mouseEvent, Point relativePoint)
    {
        if(drawingEvent != null)
            drawingEvent.setEventPoint(relativePoint);
    }

    public void mouseReleased(MouseEvent mouseEvent, Point relativePoint)
    {
        if(mouseEvent.getButton() == MouseEvent.BUTTON1)
        {
            drawingEvent.setEventPoint(relativePoint);
            // The release point becomes the control's last point before the control is finalised.
            drawingControl.handleFinalEvent(drawingEvent);

            // This runs before drawingExceptions, so a PolygonDrawingControl built from a line
            // receives these copied attributes.
            drawingControl.setDrawingAttributes(drawingControl.getDrawingAttributes().copy());

            drawingExceptions();

            // If the control has one point or none, nothing is added and drawingEvent stays set,
            // but the tool still reverts to the default below.
            if(drawingControl.getPointCount() > 1)
            {
                addControlActuator.add(drawingControl, currentView, drawingControl.getLocation(), drawingControl.getLocation(), this);
                drawingEvent = null;
            }

            toolBox.toolChanged(toolBox.getDefaultTool());

            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if(mouseEvent.getButton() == MouseEvent.BUTTON3 && drawingEvent != null)
        {
            drawingEvent.setEventPoint(relativePoint);
            drawingControl.handleSecondaryEvent(drawingEvent);
        }
    }

    /**
     * Only an object whose exact class is LineDrawingControl is checked; subclasses are left
     * alone. A line whose isPolygon is true is swapped for a PolygonDrawingControl with the same
     * attributes and points, and that polygon is what gets added.
     */
    private void drawingExceptions()
    {
        if(drawingControl.getClass() == LineDrawingControl.class)
        {
            if(((LineDrawingControl)drawingControl).isPolygon() == true)
            {
                PolygonDrawingControl polygonDrawingControl = new PolygonDrawingControl(drawingControl.getDrawingAttributes());
                polygonDrawingControl.setPoints(drawingControl.getPoints());

                drawingControl = polygonDrawingControl;
            }
        }
    }

    public void mousePressed(MouseEvent mouseEvent, Point relativePoint)
    {
        if(mouseEvent.getButton() == MouseEvent.BUTTON1)
        {
            // Each left press starts a fresh interaction and replaces any earlier one.
            drawingEvent = new MyDrawingEventInteraction(relativePoint);
            drawingControl.handlePrimaryEvent(drawingEvent);
        }
    }

    @Override
    public void keyPressed(KeyEvent keyEvent)
    {
        super.keyPressed(keyEvent);

        if(drawingEvent != null)
        {
            // The Ctrl state is read from the global key manager, not from the event. It is
            // reapplied on both press and release, and a repaint is requested so the preview shows
            // the modified form at once.
            drawingEvent.setIsModifiedEvent(GlobalKeyManager.getInstance().isControlKeyPressed());
            toolAssistant.repaint();
        }
    }

    @Override
    public void keyReleased(KeyEvent keyEvent)
    {
        super.keyReleased(keyEvent);

        if(drawingEvent != null)
        {
            drawingEvent.setIsModifiedEvent(GlobalKeyManager.getInstance().isControlKeyPressed());
            toolAssistant.repaint();
        }
    }
}
