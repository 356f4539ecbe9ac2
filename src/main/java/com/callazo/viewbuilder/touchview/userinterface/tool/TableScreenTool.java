/*
 * Handles mouse and key input while a table screen is being edited. A press selects controls or
 * cells and can start a handle resize or a column resize. A drag updates that resize or, past a
 * small threshold, moves a half-transparent drag image. The release commits a move, copy or column
 * resize through the actuators and then resets the drag state. All steps share the press point,
 * the last drag point and a set of mode flags, and activateTool must supply the table screen
 * before any mouse event arrives. Two held keys turn error display on and authoring hints off
 * until they are released or focus is lost.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableColumnResizeActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableCopyControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableMoveControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.userinterface.tool.support.CursorFactory;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Tool for selecting, resizing, moving, and copying controls that reside in a {@link TableScreen}.
 */
public class TableScreenTool extends ToolAbstract<TableScreen>
{
    /**
     * Key codes compared with KeyEvent.getKeyCode(); while the key with this code is held, the
     * view hides authoring hints, and releasing it or losing focus shows them again.
     */
    private static final int HIDE_AUTHORING_HINTS_KEY = 120;
    private static final int SHOW_ERRORS_KEY = 119;
    /**
     * Distance in pixels from the press point that a drag must reach before a release moves or
     * copies and before the drag image is painted; for example, press at (10,10) and release at
     * (12,13) is about 3.6, so nothing moves.
     */
    private static final int MINIMUM_DRAG_DISTANCE = 4;
    /**
     * Set by activateTool; mouseMoved, handleClick and mouseDragged use it without a null check,
     * so the tool must be activated before mouse events arrive.
     */
    private TableScreen tableScreen;
    private Point lastRelativeMousePressPoint; // relative to canvas; moved to the focused control's corner when a resize starts
    /**
     * Last point seen during a drag; the Shift key handler redraws the drag image from it without
     * waiting for a new mouse event.
     */
    private Point priorMouseDragLocation = new Point();
    /**
     * Handle under the cursor as last found by mouseMoved; it is not refreshed while hovering a
     * column resize handle, and handleClick starts a resize only if the press falls inside it.
     */
    private HandleInfo currentHandle;

    /**
     * True only from a left press until the release or releaseAllKeys; mouseDragged ignores drags
     * while it is false, so drags with other buttons do nothing.
     */
    private boolean isLeftButtonDown;
    private CursorInformationObserver cursorInformationObserver;
    private JPopupMenu popupMenu;
    private SelectActuator selectActuator;
    private ResizeActuator resizeActuator;
    private TableMoveControlActuator moveControlActuator;
    private TableCopyControlActuator copyControlActuator;
    private TableColumnResizeActuator resizeColumnActuator;

    /**
     * Created lazily on the first drag with movable selected controls and dropped in endDrag;
     * non-null means a drag image is in progress.
     */
    private DragHelper dragHelper;

    /**
     * Set in calculateDragImageDrawLocation from the authoring area bounds; for example, bounds
     * x=20 and width=300 give a left edge of -20 and a right edge of 280.
     */
    int workspaceRightEdge;
    int workspaceLeftEdge;
    int workspaceTopEdge;
    int workspaceBottomEdge;

    /**
     * Set on every press whatever the button and cleared in endDrag; a Shift press refreshes the
     * drag image only while it is set.
     */
    private boolean isMoving;
    /**
     * Recomputed on each drag that has a drag helper; false shows the no-symbol cursor and makes
     * the release skip both move and copy.
     */
    private boolean isMoveLegal = true; // will make it illegal when dragging outside current table screen
    /**
     * Hover flag refreshed by mouseMoved; a press while it is true starts a column resize.
     */
    private boolean isOverColumnResizeHandle; // may be hovering over, that's all
    private boolean isResizingColumn;
    /**
     * Latched true once the drag reaches MINIMUM_DRAG_DISTANCE and kept until endDrag.
     */
    private boolean minimumDragMet;
    /**
     * Filled by initDragHelper; move and copy act only on its first element.
     */
    private List<TouchViewControlAdapter> controlsToMove;
    private Cursor noCursor;

    public TableScreenTool(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector,
                           ToolBox toolBox, CursorFactory cursorFactory,
                           CursorInformationObserver cursorInformationObserver, JPopupMenu popupMenu)
    {
        super(viewDirector, toolBox);
        this.popupMenu = popupMenu;
        this.cursorInformationObserver = cursorInformationObserver;
        // Each actuator is looked up once by class and cast, which relies on the director
        // returning that type for that class.
        selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
        resizeActuator = (ResizeActuator) actuatorsDirector.getActuator(ResizeActuator.class);
        moveControlActuator = (TableMoveControlActuator) actuatorsDirector.getActuator(TableMoveControlActuator.class);
        copyControlActuator = (TableCopyControlActuator) actuatorsDirector.getActuator(TableCopyControlActuator.class);
        resizeColumnActuator = (TableColumnResizeActuator) actuatorsDirector.getActuator(TableColumnResizeActuator.class);
        // Cursor shown while a drag is outside the authoring area.
        noCursor = cursorFactory.createNoSymbolCursor();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        super.focusLost(e);
        // Resets both key-driven display modes when focus leaves, so a held key does not leave the
        // view in that state; repaints only if something changed.
        if (currentView.hideAuthoringHints() || currentView.isShowErrors())
        {
            currentView.setShowErrors(false);
            currentView.hideAuthoringHints(false);
            toolAssistant.repaint();
        }
    }

    @Override
    public void mousePressed(MouseEvent e, Point mousePoint)
    {
        // With no view there is nothing to select, so the press is ignored and no drag state is
        // set.
        if (currentView == null)
        {
            return;
        }
        // Both points start at the press; startResizeOnClick, reached through handleClick, may
        // move them to the focused control's corner.
        lastRelativeMousePressPoint = mousePoint;
        priorMouseDragLocation = mousePoint;
        handleClick(e, mousePoint);
        isMoving = true;
    }

    @Override
    public void mouseReleased(MouseEvent e, Point mousePoint)
    {
        // The popup uses the event's own point rather than mousePoint, and processing continues so
        // endDrag still runs after it.
        if (e.getButton() == MouseEvent.BUTTON3)
        {
            showPopup(e.getPoint());
        }
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            isLeftButtonDown = false;
        }
        // A release at exactly the press point counts as a click: no move, copy or column resize
        // follows. Handle resizes are skipped here because they were applied during the drag.
        if (!resizeActuator.isResizing() && !mousePoint.equals(lastRelativeMousePressPoint))
        {
            if (minimumDragMet && isMoveLegal)
            {
                // Holding Alt at release copies instead of moving.
                if (GlobalKeyManager.getInstance().isAltKeyPressed())
                {
                    copySelectedEntities(mousePoint);
                }
                else
                {
                    moveSelectedEntities(mousePoint);
                }
            }
            // Column widths were already changed live by tableScreen.resizeColumn in mouseDragged;
            // the actuator is called only when the release lands away from the press point.
            if (isResizingColumn)
            {
                resizeColumnActuator.resizeColumn(tableScreen, this, (TouchViewAdapter) currentView);
            }
        }
        // Runs for every release, including clicks and right-button releases, so each release
        // leaves the tool idle.
        endDrag(mousePoint);
    }

    private void moveSelectedEntities(Point mousePoint)
    {
        // only the first control is moved
        if (controlsToMove != null && !controlsToMove.isEmpty())
        {
            // The actuator gets the raw release point, not the draw location computed for the drag
            // image.
            moveControlActuator.moveControl(tableScreen, controlsToMove.get(0),
                    mousePoint, this, (TouchViewAdapter) currentView);
        }
    }

    private void copySelectedEntities(Point mousePoint)
    {
        // only the first control is copied
        if (controlsToMove != null && !controlsToMove.isEmpty())
        {
            // Unlike the move, the copy call is not given the table screen.
            copyControlActuator.copyControl(controlsToMove.get(0),
                    mousePoint, this, (TouchViewAdapter) currentView);
        }
    }

    private void endDrag(Point mousePoint)
    {
        // Collapsing the press point onto the release point makes the next distance check start
        // fresh. endResize is called even if no resize started, and the cursor is recomputed with
        // the cleared flags.
        priorMouseDragLocation = mousePoint;
        lastRelativeMousePressPoint = priorMouseDragLocation;
        dragHelper = null;
        minimumDragMet = false;
        isMoving = false;
        isResizingColumn = false;
        resizeActuator.endResize();
        setCursor();
    }

    @Override
    public void mouseClicked(MouseEvent e, Point mousePoint)
    {
        // Only double or later clicks open text entry; single clicks are fully handled by press
        // and release.
        if (e.getClickCount() < 2)
        {
            return;
        }

        Control control = currentView.getFocusedControl();
        if (control == null)
        {
            return;
        }

        // The cast assumes the focused control in this view is a TouchViewControlAdapter.
        TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) control;
        TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();

        if (!(touchViewControl instanceof TextEnterable))
        {
            return;
        }

        // Text editing is handed to the TextEntryTool; only controls whose wrapped control
        // implements TextEnterable reach this point.
        TextEntryTool textEntryTool = (TextEntryTool) toolBox.getTool(TextEntryTool.class);
        textEntryTool.activateTool(controlAdapter, mousePoint);
    }

    @Override
    public void mouseMoved(MouseEvent e, Point mousePoint)
    {
        // A column resize handle takes priority: while over it, currentHandle keeps its last
        // value.
        isOverColumnResizeHandle = tableScreen.isOverColumnResizeHandle(mousePoint);
        if (!isOverColumnResizeHandle && currentView != null)
        {
            currentHandle = currentView.getHandleInfoAt(mousePoint);
        }
        setCursor();
    }

    @Override
    public void mouseDragged(MouseEvent e, Point mousePoint)
    {
        // Exactly one mode runs, checked in this order: handle resize, column resize, then move.
        if (isLeftButtonDown)
        {
            if (resizeActuator.isResizing())
            {
                resizeSelectedEntities(mousePoint);
            }
            else if (isResizingColumn)
            {
                tableScreen.resizeColumn(mousePoint);
            }
            else
            {
                if (!minimumDragMet)
                {
                    // Point.distance is Euclidean and never negative; for example, press at (0,0)
                    // and mouse at (3,3) gives about 4.24, which meets the threshold of 4.
                    double distanceMoved = lastRelativeMousePressPoint.distance(mousePoint);
                    if (distanceMoved < 0)
                    {
                        distanceMoved = distanceMoved*-1; // make positive number
                    }
                    minimumDragMet = distanceMoved >= MINIMUM_DRAG_DISTANCE;
                }
                // Builds the helper only on the first call of a drag; later calls do nothing while
                // it exists.
                initDragHelper();
                if (dragHelper != null)
                {
                    dragHelper.update(calculateDragImageDrawLocation(mousePoint));
                    // Legality depends on the mouse point, not on where the dragged image is
                    // drawn.
                    isMoveLegal = isLegalDrop(mousePoint);
                }
                setCursor();
            }
            // Recorded in all three modes so the Shift handler can redraw from it.
            priorMouseDragLocation = mousePoint;
        }
    }

    private boolean isLegalDrop(Point mousePoint)
    {
        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
        // The authoring area bounds share the mouse point's relative coordinates;
        // Rectangle.contains excludes the right and bottom edges, so a drop on x == x+width is
        // illegal.
        Rectangle tableBounds = touchViewAdapter.getRelativeAuthoringAreaBounds();
        return tableBounds.contains(mousePoint);
    }

    /**
     * Returns whether the left mouse button was clicked on a table button in the TableScreen editing window.
     */
    private boolean leftClickedTableButton(MouseEvent e, Point mousePoint)
    {
        // Called twice by handleClick, before and after selection, with the hit test done by the
        // table screen.
        return e.getButton() == MouseEvent.BUTTON1 && tableScreen.hasClickedTableButton(mousePoint);
    }

    private void handleClick(MouseEvent e, Point mousePoint)
    {
        // Set on every press, so a non-left press clears the flag and stops drag handling.
        isLeftButtonDown = e.getButton() == MouseEvent.BUTTON1;
        boolean isRightButtonDown = e.getButton() == MouseEvent.BUTTON3;

        // Cells receive the left click unless it lands on a table button; Shift or Ctrl extends
        // the cell selection.
        if (isLeftButtonDown && !leftClickedTableButton(e, mousePoint))
        {
            tableScreen.handleLeftClickInCells(mousePoint, isMultiSelectionEnabled());
        }

        // Selection is tried for every button, with !isRightButtonDown as the fourth argument so
        // right presses are passed differently; the result says whether a control was selected.
        boolean isControlSelected = selectActuator.actuate(mousePoint, currentView, isMultiSelectionEnabled(), !isRightButtonDown, false, false);

        // A table button acts only when no control was selected at the point, and selecting a
        // control clears all cell selection.
        if (!isControlSelected && leftClickedTableButton(e, mousePoint))
        {
            tableScreen.handleClickedTableButton(mousePoint);
        }
        else if (isControlSelected)
        {
            tableScreen.deselectAllCells();
        }

        // currentHandle comes from the last mouseMoved, so a press with no earlier hover over a
        // handle does not resize.
        if (currentHandle != null && currentHandle.contains(mousePoint))
        {
            startResizeOnClick();
            resizeActuator.startResize(currentView.getFocusedControl(), this, currentView);
        }
        // A column resize can be flagged together with a handle resize; mouseDragged gives the
        // handle resize precedence.
        if (isOverColumnResizeHandle)
        {
            isResizingColumn = true;
        }
    }

    private void startResizeOnClick()
    {
        // Anchors the resize at the handle's exact corner, so boundedResize measures from the
        // corner rather than from where inside the handle the press landed.
        lastRelativeMousePressPoint = getFocusedControlsActualCorner();
        priorMouseDragLocation = lastRelativeMousePressPoint;
        // Reselects at the corner, passing the Ctrl state for both trailing flags.
        selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(), false,
                GlobalKeyManager.getInstance().isControlKeyPressed(),
                GlobalKeyManager.getInstance().isControlKeyPressed());
        resizeActuator.startResize(currentView.getFocusedControl(), this, currentView);
    }

    private Point getFocusedControlsActualCorner()
    {
        Control focusedControl = currentView.getFocusedControl();
        // The handle's corner index picks the matching entry of the handle point array;
        // setResizeCursor maps 0 to 3 as NW, NE, SE and SW.
        return focusedControl.getHandlePoints()[currentHandle.getCorner()];
    }

    private void showPopup(Point popupPoint)
    {
        if (popupMenu != null)
        {
            // The popup is shown on the tool assistant's parent component at the given point.
            popupMenu.show(toolAssistant.getParentComponent(), popupPoint.x, popupPoint.y);
        }
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_TAB:
                tabToNextControl();
                break;
            case KeyEvent.VK_SHIFT:
                // Shift changes the movement that MoveEntityActuator.getMovement returns, so the
                // drag image is redrawn at once from priorMouseDragLocation.
                if (isMoving)
                {
                    initDragHelper();
                    if (dragHelper != null)
                    {
                        dragHelper.update(calculateDragImageDrawLocation());
                    }
                    toolAssistant.repaint();
                }
                break;
            case SHOW_ERRORS_KEY:
                // Setting and repainting only when the state changes keeps repeated press events
                // for a held key from repainting again.
                if (!currentView.isShowErrors())
                {
                    currentView.setShowErrors(true);
                    toolAssistant.repaint();
                }
                break;
            case HIDE_AUTHORING_HINTS_KEY:
                if (!currentView.hideAuthoringHints())
                {
                    currentView.hideAuthoringHints(true);
                    toolAssistant.repaint();
                }
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case SHOW_ERRORS_KEY:
                // Releasing the key undoes what the press turned on.
                if (currentView.isShowErrors())
                {
                    currentView.setShowErrors(false);
                    toolAssistant.repaint();
                }
                break;
            case HIDE_AUTHORING_HINTS_KEY:
                if (currentView.hideAuthoringHints())
                {
                    currentView.hideAuthoringHints(false);
                    toolAssistant.repaint();
                }
                break;
        }
    }

    private void setCursor()
    {
        // While the left button is down, resize outranks the illegal-drop cursor; otherwise a
        // hovered sizable handle outranks the column handle.
        if (isLeftButtonDown)
        {
            if (resizeActuator.isResizing())
            {
                setResizeCursor();
            }
            else if (!isMoveLegal) // if trying to move the mouse outside the table we want the 'no' images for feedback
            {
                toolAssistant.setCursor(noCursor);
            }
            else
            {
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        else if (currentHandle != null && currentHandle.getEntity() instanceof Sizable &&
                ((Sizable) currentHandle.getEntity()).isSizable())
        {
            setResizeCursor();
        }
        else if (isOverColumnResizeHandle)
        {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        }
        else
        {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void setResizeCursor()
    {
        // Without a handle the cursor is left as it was.
        if (currentHandle == null)
        {
            return;
        }
        // The cast relies on the handle's entity being Sizable. Horizontal-only entities get plain
        // W or E cursors on the top corners, while the bottom corners always show diagonal
        // cursors.
        boolean sizableTypeIsHorizontal = ((Sizable) currentHandle.getEntity()).getSizableType()
                == Sizable.Type.Horizontal;

        switch (currentHandle.getCorner())
        {
            case 0: // NW
                if (sizableTypeIsHorizontal)
                {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                }
                else
                {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                }
                break;

            case 1: // NE
                if (sizableTypeIsHorizontal)
                {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
                else
                {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                }
                break;

            case 2: // SE
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                break;

            case 3: // SW
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                break;
        }
    }

    private void resizeSelectedEntities(Point mousePoint)
    {
        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
        Rectangle tableBounds = touchViewAdapter.getRelativeAuthoringAreaBounds();
        // The resize is kept inside the authoring area and measured from the corner anchor, with
        // the Shift state passed through.
        resizeActuator.boundedResize(tableBounds, mousePoint, lastRelativeMousePressPoint, currentHandle.getCorner(),
                GlobalKeyManager.getInstance().isShiftKeyPressed());
        // Reports the focused control's new size to the observer after each step.
        cursorInformationObserver.resize(currentView.getFocusedControl());
    }

    private void initDragHelper()
    {
        if (dragHelper == null)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
            // If no selected control can move, dragHelper stays null, the drag neither draws nor
            // changes isMoveLegal, and the release moves nothing.
            controlsToMove = touchViewAdapter.getSelectedTouchViewControlAdaptersThatCanMove();
            if (!controlsToMove.isEmpty())
            {
                // The helper is anchored at the press point, which the draw location is later
                // offset from.
                dragHelper = touchViewAdapter.getDragHelper(controlsToMove, lastRelativeMousePressPoint);
            }
        }
    }

    private Point calculateDragImageDrawLocation()
    {
        if (dragHelper != null)
        {
            // This no-argument form serves the Shift handler, which has no mouse point of its own.
            return calculateDragImageDrawLocation(priorMouseDragLocation);
        }
        else
        {
            return priorMouseDragLocation;
        }
    }

    private Point calculateDragImageDrawLocation(Point mousePoint)
    {
        if (dragHelper != null)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
            Rectangle tableBounds = touchViewAdapter.getRelativeAuthoringAreaBounds();
            workspaceLeftEdge = -tableBounds.x;
            workspaceRightEdge = tableBounds.width - tableBounds.x;
            workspaceTopEdge = -tableBounds.y;
            workspaceBottomEdge = tableBounds.height - tableBounds.y;

            // The draw point is the press point plus the returned movement; for example, a
            // movement of (20,5) with a press at (50,40) gives (70,45).
            Dimension movement = MoveEntityActuator.getMovement(GlobalKeyManager.getInstance().isShiftKeyPressed(),
                    mousePoint, lastRelativeMousePressPoint, lastRelativeMousePressPoint);
            return new Point(lastRelativeMousePressPoint.x + movement.width,
                    lastRelativeMousePressPoint.y + movement.height);

        }
        else
        {
            // Without a helper the mouse point is returned unchanged.
            return mousePoint;
        }
    }

    private boolean isMultiSelectionEnabled()
    {
        // Either Shift or Ctrl enables multi-selection for both cells and controls.
        return GlobalKeyManager.getInstance().isShiftKeyPressed() || GlobalKeyManager.getInstance().isControlKeyPressed();
    }

    @Override
    public void releaseAllKeys()
    {
        // Forgets the left button, so later drags are ignored until a new press.
        isLeftButtonDown = false;
    }

    @Override
    public void activateTool(TableScreen tableScreen)
    {
        // Replaces the table screen that all later mouse handling uses; no other drag or mode
        // state is reset.
        this.tableScreen = tableScreen;
    }

    @Override
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;

        // Painting waits for the drag threshold, so a small jitter during a click shows no image.
        if (minimumDragMet && dragHelper != null)
        {
            { // Want to not mess up graphics copy for others.
                Composite oldComposite = g2.getComposite();
                // The image is drawn half transparent, and the old composite is restored so later
                // painting with the same graphics is unaffected.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                dragHelper.drawDrag(g2, new DragHelperInfo());
                g2.setComposite(oldComposite);
            }
        }
    }

    @Override
    public String getResourceKey()
    {
        // The label, tooltip and icon all use the selection keys and image.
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
}
