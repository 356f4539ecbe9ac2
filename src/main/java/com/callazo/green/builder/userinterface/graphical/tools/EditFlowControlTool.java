/*
 * Lets the user edit a flow control's text in place on the canvas. Activation starts the edit
 * actuator, keeps a copy of the control as a baseline, places a text cursor and starts a 500 ms
 * blink timer. Mouse events then place or drag that cursor, key presses move it, insert rows,
 * delete, cut, copy and paste, and typed characters go to the control's keyEvent; most of these
 * steps are followed by notifyChange with the LocationChanged hint so views update. Points are
 * shifted by getOffsetPoint when the control sits inside a table. Editing ends on focus loss, on a
 * left press away from the text pointer, or on Escape, which restores the copy's cell values and
 * size; each of these ends by switching to the default tool.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Flow control editor cursor system
 */
public class EditFlowControlTool extends ToolAbstract
{
    /**
     * The blink timer is built with cursorBlinkListener, which is already set here because field
     * initializers run after super returns and before the rest of the constructor body.
     */
    public EditFlowControlTool(ViewDirector viewDirector, ActuatorsDirector director, ToolBox toolBox, ModificationObservable modificationObservable)
    {
        super(viewDirector, toolBox);
        this.viewDirector = viewDirector;
        flowControlEditActuator = (FlowControlEditActuator) director.getActuator(FlowControlEditActuator.class);
        this.modificationObservable = modificationObservable;
        // The same hint object goes out with every notifyChange this tool sends.
        hint.addHint(Hint.LocationChanged);
        // setup timer
        cursorBlinkTimer = new Timer(500, cursorBlinkListener);
        // Repeating makes the blink run until endEdit stops it; the timer is only started in
        // activateTool.
        cursorBlinkTimer.setRepeats(true);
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

    private ViewDirector viewDirector;
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint = new EntityModificationHint();
    /**
     * Snapshot taken at activation: endEdit compares cell values against it to decide whether an
     * edit is reported, and Escape restores cell values and size from it.
     */
    private FlowControl copyFlowControl = null;
    /**
     * The control actually being edited; most handlers below dereference it without a null check,
     * so they rely on activateTool having run first.
     */
    private FlowControl originalFlowControl = null;
    private FlowControlEditActuator flowControlEditActuator;
    private Timer cursorBlinkTimer;
    /**
     * Read once per activation and used by every paint of the cursor.
     */
    private Color cursorColor;
    /**
     * When true the cursor is hidden for the current paint; the timer flips it on each tick.
     */
    private boolean blinkCursor;

    private class CursorBlinkListener implements ActionListener 
    {
        /**
         * Each tick flips visibility and repaints, so with the 500 ms period the cursor is shown
         * for half a second and hidden for the next half.
         */
        public void actionPerformed(ActionEvent cursorBlinkEvent)
        {
            blinkCursor = !blinkCursor;
            toolAssistant.repaint();
        }
    }

    private CursorBlinkListener cursorBlinkListener = new CursorBlinkListener();

    /**
     * Without an explicit point, the cursor is placed at the control's own location, which
     * getOffsetPoint turns into (0, 0) for a control inside a table.
     */
    public void activateTool(Object flowContainerControl)
    {
        FlowControl flowControl = (FlowControl) flowContainerControl;
        activateTool(flowControl, flowControl.getLocation());
    }

   /**
    * Starts editing the passed in flowControl object and explicitly sets its
    * cursor to the given point (Point relativePoint).
    */

    public void activateTool(FlowControl flowControl, Point relativePoint)
    {
        // The copy is taken after startEdit, so the baseline reflects the control as the edit
        // begins.
        toolBox.toolChanged(this);
        toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        
        originalFlowControl = flowControl;
        flowControlEditActuator.startEdit(originalFlowControl, currentView, this);
        copyFlowControl = originalFlowControl.copy();
        
        /*======================================================
        ** Graphic table controls display their child controls
        ** relative to the table
        ** (actual point = table child point + table offset).
        ** So points inside a table have to be converted
        ** to be relative to the flow control before use.
        ** ----------------------------------------------====*/

        originalFlowControl.setCursor(getOffsetPoint(relativePoint));
        // The color comes from the cursor object that setCursor has just placed.
        cursorColor = originalFlowControl.getCursor().getCursorColor();
        toolAssistant.requestFocus();  // keyboard goes to view canvas
        cursorBlinkTimer.start();
    }

    public void paint(final Graphics g)
    {
        final Graphics2D g2 = (Graphics2D)g;

        super.paintSelectedEntities(g2);

        if (originalFlowControl != null)
        {
            // Offsets stay zero outside a table, so the closing translate undoes nothing; for a
            // control at (40, 25) in a table the graphics move by (40, 25) and then back by (-40,
            // -25), leaving later painting unshifted.
            int offsetX = 0;
            int offsetY = 0;
            // A flow control inside a table paints its cursor in coordinates relative to itself, so the
            // graphics are shifted by its location.
            if (originalFlowControl.getContainer() instanceof TableControl)
            {
                Point flowsAbsoluteLocation = originalFlowControl.getLocation();
                offsetX = flowsAbsoluteLocation.x;
                offsetY = flowsAbsoluteLocation.y;
                g2.translate(offsetX, offsetY);
            }

            if (!blinkCursor)
            {
                originalFlowControl.getCursor().paint(g2, cursorColor);
            }
            // Runs whether or not the cursor was drawn, so the shift never leaks past this method.
            g2.translate(-offsetX, -offsetY);
        }
    }

    public void mouseMoved(MouseEvent event, Point relativePoint)
    {
        setCursor(relativePoint);
    }

    /**
     * The pointer shape doubles as the hit state: mousePressed and mouseClicked test for
     * TEXT_CURSOR to decide whether a click lands on the control. Bounds are tested with the
     * unshifted canvas point.
     */
    private void setCursor(Point relativePoint)
    {
        if (originalFlowControl.getBounds().contains(relativePoint))
        {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
        else
        {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void mouseClicked(MouseEvent event, Point relativePoint)
    {
        if (event.getButton() == MouseEvent.BUTTON1) // left mouse button click
        {
            if (toolAssistant.getCursor().getType() == Cursor.TEXT_CURSOR)
            {
                // The click point is converted before placing the cursor, then listeners are told
                // the control changed.
                originalFlowControl.setCursor(getOffsetPoint(relativePoint));
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
            }
        }
    }

    /**
     * There is no button check, so a drag with any button updates the cursor; each step notifies
     * listeners and repaints.
     */
    public void mouseDragged(MouseEvent event, Point relativePoint)
    {
        originalFlowControl.dragCursorEvent(originalFlowControl.getCursor(), getOffsetPoint(relativePoint));
        modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
        toolAssistant.repaint();
    }

    public void mouseReleased(MouseEvent event, Point relativePoint)
    {
        if (event.getButton() == MouseEvent.BUTTON1)
        {
            // The release point is applied once more as a final drag step, then the pointer shape
            // is refreshed because the mouse may have left the control's bounds.
            originalFlowControl.dragCursorEvent(originalFlowControl.getCursor(), getOffsetPoint(relativePoint));
            toolAssistant.repaint();
            setCursor(relativePoint);
        }
    }

    public void mousePressed(MouseEvent event, Point relativePoint)
    {
        if (event.getButton() == MouseEvent.BUTTON1)
        {
            // A press inside the control only moves the cursor; a press elsewhere ends the edit
            // keeping changes, switches tools, and resends the same press so the default tool acts
            // on it in one click.
            if (toolAssistant.getCursor().getType() == Cursor.TEXT_CURSOR)
            {
                originalFlowControl.setCursor(getOffsetPoint(relativePoint));
            }
            else
            {
                endEdit(true);
                toolBox.toolChanged(toolBox.getDefaultTool());
                // forward unused event to default tool
                toolBox.getActiveTool().mousePressed(event, relativePoint);
            }
        }
    }

   /**
    * This method converts the relativePoint to a point that is relative to the FlowControl's
    * location when the FlowControl is inside a table, since table child points are relative
    * to the parent table rather than to the drawing canvas.
    */

    private Point getOffsetPoint(Point relativePoint)
    {
        // Example: a control at (100, 50) inside a table turns the point (130, 62) into (30, 12);
        // outside a table the same Point object is returned.
        if (originalFlowControl.getContainer() instanceof TableControl)
        {
            Point flowsAbsolutePosition = originalFlowControl.getLocation();
            return new Point(relativePoint.x - flowsAbsolutePosition.x, relativePoint.y - flowsAbsolutePosition.y);
        }
        else 
            return relativePoint;
    }

    public void focusLost(FocusEvent e)
    {
        // Focus loss releases held keys and keeps the edit, as a click elsewhere does.
        releaseAllKeys();
        endEdit(true);
        toolBox.toolChanged(toolBox.getDefaultTool());
    }

    /**
     * With keepChanges the cursor is removed and the actuator's endEdit runs only if cell values
     * differ from the copy; without it, cell values and size are restored from the copy and the
     * actuator's endEdit is not called. Both paths notify listeners and stop the blink timer.
     */
    private void endEdit(boolean keepChanges)
    {

        if (keepChanges)
        {
            originalFlowControl.unsetCursor();
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // only kick off edit if cell values have changed
            if (!originalFlowControl.getCellValues().isEqual(copyFlowControl.getCellValues()))
            {
                flowControlEditActuator.endEdit();
            }
        }
        else
        {
            originalFlowControl.setCellValues(copyFlowControl.getCellValues());
            originalFlowControl.setSize(copyFlowControl.getSize());
            toolAssistant.repaint();
        }

        modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
        cursorBlinkTimer.stop();
    }

    public void turnOff()
    {
        super.turnOff();
    }

    /**
     * Wraps a key event with the modifier states read when the key was typed, in the form the
     * control's keyEvent expects.
     */
    private class KeyEventInteraction implements FlowControl.KeyEventInteraction
    {
        public KeyEventInteraction(KeyEvent keyEvent, boolean isShiftKeyDown, boolean isControlKeyDown)
        {
            this.keyEvent = keyEvent;
            this.isShiftKeyDown = isShiftKeyDown;
            this.isControlKeyDown = isControlKeyDown;
        }

        public int getKeyCode()
        {
            return keyEvent.getKeyCode();
        }

        public char getKeyChar()
        {
            return keyEvent.getKeyChar();
        }

        public boolean isSpace()
        {
            return keyEvent.getKeyChar() == ' ';
        }

        public boolean isNonbreakingSpace()
        {
            // Shift plus space is reported as a nonbreaking space.
            return isSpace() && isShiftKeyDown;
        }

        private KeyEvent keyEvent;
        private boolean isShiftKeyDown = false;
        private boolean isControlKeyDown = false;
    }

    /**
     * Arrow keys move the cursor, passing the Shift state along, then notify and repaint; Home and
     * End pass both Control and Shift states and only repaint.
     */
    public void keyPressed(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.VK_RIGHT:
            {
                originalFlowControl.getCursor().moveRight(GlobalKeyManager.getInstance().isShiftKeyPressed());
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                toolAssistant.repaint();
                break;
            }
            case KeyEvent.VK_LEFT:
            {
                originalFlowControl.getCursor().moveLeft(GlobalKeyManager.getInstance().isShiftKeyPressed());
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                toolAssistant.repaint();
                break;
            }
            case KeyEvent.VK_UP:
            {
                originalFlowControl.getCursor().moveUp(GlobalKeyManager.getInstance().isShiftKeyPressed());
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                toolAssistant.repaint();
                break;
            }
            case KeyEvent.VK_DOWN:
            {
                originalFlowControl.getCursor().moveDown(GlobalKeyManager.getInstance().isShiftKeyPressed());
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                toolAssistant.repaint();
                break;
            }
            case KeyEvent.VK_ENTER:
            {
                originalFlowControl.insertRow(originalFlowControl.getCursor());
                toolAssistant.repaint();
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                break;
            }
            case KeyEvent.VK_DELETE:
            {
                originalFlowControl.delete(originalFlowControl.getCursor());
                // Consuming marks the key as handled so later listeners ignore it; keyReleased and
                // keyTyped consume the same key again.
                event.consume();
                toolAssistant.repaint();
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                break;
            }
            case KeyEvent.VK_BACK_SPACE:
            {
                originalFlowControl.backSpace(originalFlowControl.getCursor());
                event.consume();
                toolAssistant.repaint();
                modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
                break;
            }
            case KeyEvent.VK_X:
            {
                // X, C and V act only with Control held; without it they fall through here and
                // their characters arrive through keyTyped instead. copyEdit gets true from X and
                // false from C.
                if (GlobalKeyManager.getInstance().isControlKeyPressed())
                {
                    flowControlEditActuator.copyEdit(originalFlowControl.getCursor(), true);
                    event.consume();
                    toolAssistant.repaint();
                }
                break;
            }
            case KeyEvent.VK_C:
            {
                if (GlobalKeyManager.getInstance().isControlKeyPressed())
                {
                    flowControlEditActuator.copyEdit(originalFlowControl.getCursor(), false);
                    event.consume();
                    toolAssistant.repaint();
                }
                break;
            }
            case KeyEvent.VK_V:
            {
                if (GlobalKeyManager.getInstance().isControlKeyPressed())
                {
                    flowControlEditActuator.pasteEdit(originalFlowControl.getCursor());
                    event.consume();
                    toolAssistant.repaint();
                }
                break;
            }
            case KeyEvent.VK_HOME:
            {
                originalFlowControl.getCursor().moveToTheBeginning(GlobalKeyManager.getInstance().isControlKeyPressed(),
                                                                   GlobalKeyManager.getInstance().isShiftKeyPressed());
                toolAssistant.repaint();
                break;
            }
            case KeyEvent.VK_END:
            {
                originalFlowControl.getCursor().moveToTheEnd(GlobalKeyManager.getInstance().isControlKeyPressed(),
                                                             GlobalKeyManager.getInstance().isShiftKeyPressed());
                toolAssistant.repaint();
                break;
            }
            default: 
                break;
        }
    }

    public void keyReleased(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            // Escape is handled on release and cancels the edit, restoring the baseline copy
            // before returning to the default tool.
            case KeyEvent.VK_ESCAPE:
            {
                endEdit(false);
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;
            }
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE:
                event.consume();
        }
    }

    public void keyTyped(KeyEvent event)
    {
        switch (event.getKeyChar())
        {
            // These characters were already handled through keyPressed or keyReleased, so they are
            // consumed here and never reach the control as text.
            case 127: // delete
            case 8:   // back space
            case 10:  // enter
            case 27:  // escape
            {
                event.consume();
                return;
            }
        }

        // Only defined characters typed without Control are inserted, which keeps Ctrl+X, Ctrl+C
        // and Ctrl+V from also adding their letters.
        if (Character.isDefined(event.getKeyChar()) && !GlobalKeyManager.getInstance().isControlKeyPressed())
        {
            originalFlowControl.keyEvent(new KeyEventInteraction(event,
                                                                 GlobalKeyManager.getInstance().isShiftKeyPressed(),
                                                                 GlobalKeyManager.getInstance().isControlKeyPressed()),
                                                                 originalFlowControl.getCursor());
            modificationObservable.notifyChange(originalFlowControl, currentView, this, hint);
       }
    }
}
