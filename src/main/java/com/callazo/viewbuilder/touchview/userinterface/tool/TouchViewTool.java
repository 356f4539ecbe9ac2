package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBox;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPasteActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextEnterable;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableTool;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.userinterface.tool.support.CursorFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * The Touchview Tool is the point and click tool to use to select objects on the screen and to move them.
 */
@SuppressWarnings("deprecation")
public class TouchViewTool extends ToolAbstract {

    /**
     * Minimum distance in pixels before a left drag counts as a move rather than a click.
     */
    private static final int MINIMUM_DRAG_DISTANCE = 4;
    private static final int SHOW_ERRORS_KEY = KeyEvent.VK_F8;

    protected ActuatorsDirector actuatorsDirector;
    protected SelectActuator selectActuator;

    private MoveEntityActuator moveEntityActuator;
    private ResizeActuator resizeActuator;
    private DragHelper dragHelper = null;
    private Cursor noCursor = null;
    private Cursor copyDropCursor = null;
    private Cursor moveDropCursor = null;

    private boolean isMoveLegal = true;
    private boolean isRightButtonDown = false;
    private boolean isLeftButtonDown = false;
    private boolean isSelectionBoxBeingDrawn = false;
    private boolean minimumDragMet = false;
    private Rectangle selectionRectangle = new Rectangle();
    private Point lastRelativeMousePressPoint = null;
    
    private CursorInformationObserver cursorInformationObserver;

    int workspaceRightEdge;
	int workspaceLeftEdge;
	int workspaceTopEdge;
	int workspaceBottomEdge;

	private Integer overrideMouseDragLocationX = null;
	private Integer overrideMouseDragLocationY = null;
    private HandleInfo currentHandle = null;
    
    private Point priorMouseDragLocation = new Point();
    private JPopupMenu menu;


    /**
     * Constructor
     *
     * @param actuatorsDirector the director supplying the actuators
     * @param viewDirector   the objects in the view directory services
     * @param cursorFactory the instance to create cursors
     * @param cursorInformationObserver the cursor information observer
     */
    public TouchViewTool(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolBox toolBox, CursorFactory cursorFactory, CursorInformationObserver cursorInformationObserver
        , JPopupMenu menu
    ) {
        super(viewDirector, toolBox);

        this.cursorInformationObserver = cursorInformationObserver;
        this.actuatorsDirector = actuatorsDirector;

        moveEntityActuator = (MoveEntityActuator)actuatorsDirector.getActuator(MoveEntityActuator.class);

        this.selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);

        resizeActuator = (ResizeActuator) actuatorsDirector.getActuator(ResizeActuator.class);
        
        this.menu = menu;
        
        noCursor = cursorFactory.createNoSymbolCursor();
        copyDropCursor = cursorFactory.createCopyDropCursor();
        moveDropCursor = cursorFactory.createMoveDropCursor();
    }

    /**
     * Draw the mouse selection box
     *
     * @param g2 the graphics to use when drawing
     */
    private void drawSelectionBox(Graphics2D g2) {
        // XOR mode makes the box show up on both light and dark backgrounds.
        g2.setXORMode(Color.black);
        g2.setColor(Color.white);
        g2.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
        g2.setPaintMode();
    }

    /**
     * Render overlay images that are only displayed by this tool
     * @param g the graphics context
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        Point authoringAreaOrigin = ((TouchViewAdapter) currentView).getAuthoringAreaBounds().getLocation();

        if (isSelectionBoxBeingDrawn()) {
            // The selection rectangle is kept relative to the authoring area, so the graphics are
            // moved to its origin and moved back afterwards. Without the reverse translate, the
            // later painting would be offset.
            g2.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);
            drawSelectionBox(g2);
            g2.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
        } else if (minimumDragMet && dragHelper != null) {
            // Set up the transparency for dragging...
            Composite oldComposite = g2.getComposite();
            // The drag image is drawn half transparent, and the old composite is restored so the
            // rest of the paint is not affected.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            dragHelper.drawDrag(g2, new DragHelperInfo());
            g2.setComposite(oldComposite);
        }
    }

    private void setSelectionBoxBeingDrawn(boolean isSelectionBoxBeingDrawn, Point startingPoint) {
        this.isSelectionBoxBeingDrawn = isSelectionBoxBeingDrawn;
        setSelectionRectangle(startingPoint, startingPoint);
    }

    private Rectangle getSelectionRectangle() {
        return selectionRectangle;
    }

    private void setSelectionRectangle(Point startingPoint, Point endingPoint) {
        // determine starting point of the start / end points
        int realStartingX, realWidth;
        // The start and end points are sorted so the width and height are never negative. For
        // example, a start of (50,50) and an end of (20,70) give x=20, y=50, w=30, h=20.
        if (startingPoint.x > endingPoint.x) {
            realStartingX = endingPoint.x;
            realWidth = startingPoint.x - endingPoint.x;
        } else {
            realStartingX = startingPoint.x;
            realWidth = endingPoint.x - startingPoint.x;
        }

        int realStartingY, realHeight;
        if (startingPoint.y > endingPoint.y) {
            realStartingY = endingPoint.y;
            realHeight = startingPoint.y - endingPoint.y;
        } else {
            realStartingY = startingPoint.y;
            realHeight = endingPoint.y - startingPoint.y;
        }
        selectionRectangle.setBounds(realStartingX, realStartingY, realWidth, realHeight);
    }

    @Override
    public void focusLost(FocusEvent e) {
    	super.focusLost(e);
        if(currentView == null) {
            return;
        }

        if (currentView.hideAuthoringHints() || currentView.isShowErrors()) {
            currentView.setShowErrors(false);
            currentView.hideAuthoringHints(false);
            toolAssistant.repaint();
        }
    }

    /**
     * handle mouse movements on the screen
     *
     * @param event         the MouseEvent that occurred
     * @param relativePoint the relative point to the current origin
     */
    @Override
    public void mouseMoved(MouseEvent event, final Point relativePoint) {
        if(currentView != null) {
            currentHandle = currentView.getHandleInfoAt(relativePoint);
        }
        setCursor();
    }

    /**
     * The mouse has been dragged!
     *
     * @param event The MouseEvent that has occurred
     * @param relativePoint    relative point calculation to use relative to the current origin
     */
    @Override
    public void mouseDragged(MouseEvent event, final Point relativePoint) {
        if (isRightButtonDown) { // right click was preformed no use for drag.
            return;
        }
        if (isLeftButtonDown) { // basic click and drag
            if (resizeActuator.isResizing()) {
                resizeSelectedEntities(relativePoint);
            }
            else if(isSelectionBoxBeingDrawn()) {
                // The rectangle is rebuilt from the press point each time, so dragging back across
                // the start point flips its origin correctly.
                setSelectionRectangle(lastRelativeMousePressPoint, relativePoint);
                // A 1x1 rectangle at the pointer makes the viewport auto-scroll to follow the
                // pointer while a selection box is drawn.
                toolAssistant.scrollViewport(new Rectangle(event.getPoint(), new Dimension(1,1)));
                Rectangle relativeRectangle = getSelectionRectangle();
                selectActuator.actuate(relativeRectangle, currentView,
                    isMultiSelectionEnabled(), GlobalKeyManager.getInstance().isControlKeyPressed());
            } else {
                if (!minimumDragMet) {
                    // Point.distance is never negative, so the sign check below never changes
                    // anything. Movement counts as a drag only after 4 pixels, which stops a small
                    // jitter on click from moving entities.
                    double distanceMoved = lastRelativeMousePressPoint.distance(relativePoint);
                    if (distanceMoved < 0) {
                        distanceMoved *= -1;
                    }
                    minimumDragMet = (distanceMoved >= MINIMUM_DRAG_DISTANCE);
                }

                // The helper is created at most once per drag. It stays null when none of the
                // selected controls can move; then the drop legality and the cursor are not
                // updated.
                initDragHelper();

                if (dragHelper != null) {
                    dragHelper.update(calculateDragImageDrawLocation(relativePoint));
                    isMoveLegal = dragHelper.isLegalDrop();
                }
                setCursor();
            }
        }

        // The last drag point is kept so Shift and Escape key events can recompute the drag or
        // resize without a mouse event.
        priorMouseDragLocation = relativePoint;
    }

	/**
	 * This method calculates the draw point of the drag image based on the dragOffsets
	 *
	 * @param relativePoint the current location of the mouse relative to the authoring area
	 * @return the location of where the drag image should be drawn
	 */
	private Point calculateDragImageDrawLocation(Point relativePoint) {
		if (dragHelper != null) {

            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;

            Rectangle backgroundImageBounds = touchViewAdapter.getAuthoringAreaBounds();

            // The edges are rebuilt on every call, because the authoring area bounds or the active
            // container can change between drags. This replaces the values set in
            // activeViewChanged.
            workspaceRightEdge = (backgroundImageBounds.width - backgroundImageBounds.x);
            workspaceLeftEdge = -backgroundImageBounds.x;
            workspaceTopEdge = -backgroundImageBounds.y;
            workspaceBottomEdge = backgroundImageBounds.height - backgroundImageBounds.y;
            // On a screen container the area's offset is added back, so the edges become 0..width
            // and 0..height. Other containers are shifted by the border size instead.
            if(touchViewAdapter.getTouchView().getActiveControlContainer().isType(ControlContainerType.screen)) {
                workspaceRightEdge += backgroundImageBounds.x;
                workspaceLeftEdge += backgroundImageBounds.x;
                workspaceTopEdge += backgroundImageBounds.y;
                workspaceBottomEdge += backgroundImageBounds.y;

            } else {
                workspaceRightEdge += touchViewAdapter.getBorderSize().width;
                workspaceLeftEdge += touchViewAdapter.getBorderSize().width;
                workspaceTopEdge += touchViewAdapter.getBorderSize().height;
                workspaceBottomEdge += touchViewAdapter.getBorderSize().height;
            }

			Image dragImage = dragHelper.getDragImage(new DragHelperInfo());

    		// The same point is passed twice as the press reference, so the movement is measured
    		// only from the press point. When shift is held, MoveEntityActuator may constrain this
    		// movement.
    		Dimension movement = MoveEntityActuator.getMovement(GlobalKeyManager.getInstance().isShiftKeyPressed(), relativePoint, lastRelativeMousePressPoint, lastRelativeMousePressPoint);

        	int dragImageWidth = dragImage.getWidth(null);
			// Right edge of the drag image: press x, minus the grab offset, plus the movement so
			// far, plus the image width. For example, press 100, offset 10, movement 50 and width
			// 40 give 180.
			int dragImageRightEdge = lastRelativeMousePressPoint.x - dragHelper.getDragOffset().width + movement.width + dragImageWidth;
			int dragImageLeftEdge = lastRelativeMousePressPoint.x - dragHelper.getDragOffset().width + movement.width;

			if (dragImageRightEdge > workspaceRightEdge) {

				// Clamp the movement so the image's right edge sits exactly on the workspace edge.
				// The adjusted mouse x is remembered so the release drops the entities where the
				// clamped image was drawn.
				movement.width = workspaceRightEdge - (lastRelativeMousePressPoint.x - dragHelper.getDragOffset().width) - dragImageWidth;
				overrideMouseDragLocationX = lastRelativeMousePressPoint.x + movement.width;

			} else if (dragImageLeftEdge < workspaceLeftEdge) {

				// Clamp so the left edge sits on the workspace's left boundary. The right-edge
				// check runs first, so an image wider than the workspace ends up flush on the
				// right.
				movement.width = workspaceLeftEdge - (lastRelativeMousePressPoint.x - dragHelper.getDragOffset().width);
				overrideMouseDragLocationX = lastRelativeMousePressPoint.x + movement.width;

			} else {

				// Clear the override when the image fits; otherwise a stale clamp from an earlier
				// move would still be applied on release.
				overrideMouseDragLocationX = null;

			}

        	int dragImageHeight = dragImage.getHeight(null);
			int dragImageBottomEdge = lastRelativeMousePressPoint.y - dragHelper.getDragOffset().height + movement.height + dragImageHeight;
			int dragImageTopEdge = lastRelativeMousePressPoint.y - dragHelper.getDragOffset().height + movement.height;

			if (dragImageBottomEdge > workspaceBottomEdge) {

				movement.height = workspaceBottomEdge - (lastRelativeMousePressPoint.y - dragHelper.getDragOffset().height) - dragImageHeight;
				overrideMouseDragLocationY = lastRelativeMousePressPoint.y + movement.height;

			} else if (dragImageTopEdge < workspaceTopEdge) {

				movement.height = workspaceTopEdge - (lastRelativeMousePressPoint.y - dragHelper.getDragOffset().height);
				overrideMouseDragLocationY = lastRelativeMousePressPoint.y + movement.height;

			} else {

				overrideMouseDragLocationY = null;

			}
			
			// The returned draw location applies the clamped movement to the press point, not the
			// raw mouse point.
			return new Point(lastRelativeMousePressPoint.x + movement.width, lastRelativeMousePressPoint.y + movement.height);
		} else {
			return relativePoint;
		}
	}
	
	/**
	 * This method calculates the draw point of the drag image based on the dragOffsets,
	 * using the prior mouse drag location
	 *
	 * @return the location of where the drag image should be drawn
	 */
	private Point calculateDragImageDrawLocation() {
		if (dragHelper != null) {
			return calculateDragImageDrawLocation(priorMouseDragLocation);
        } else {
            return priorMouseDragLocation;
        }
	}

    /**
     * Resize the selected entities
     * @param relativePoint relative point used to calculate the drag direction
     */
    private void resizeSelectedEntities(final Point relativePoint) {
        Rectangle encapsulatingBounds = ((TouchViewAdapter)currentView).getRelativeAuthoringAreaBounds();

        resizeActuator.boundedResize(encapsulatingBounds, relativePoint, lastRelativeMousePressPoint, currentHandle.getCorner(), GlobalKeyManager.getInstance().isShiftKeyPressed());
        cursorInformationObserver.resize(currentView.getFocusedControl());
    }

    /**
     * copy and paste the selected entities
     * @param relativePoint the relative point used to calculate the paste direction
     */
    private void copySelectedEntities(final Point relativePoint) {
    	if(currentView == null) {
    		return;
    	}

        TouchViewPasteActuator pasteActuator = (TouchViewPasteActuator)actuatorsDirector.getPasteActuator(currentView.getClass());

        pasteActuator.copyPaste(currentView.getSelectedEntitiesForMoving(), currentView, relativePoint, lastRelativeMousePressPoint, GlobalKeyManager.getInstance().isShiftKeyPressed());
    }

    /**
     * Move the selected entities
     *
     * @param relativePoint the relative point used to calculate the move from the distance value
     */
    private void moveSelectedEntities(final Point relativePoint) {
    	if (currentView == null) {
    		return;
    	}

        Entity focusedEntity = currentView.getFocusedControl();

        if (focusedEntity != null) {
            Rectangle encapsulatingBounds = ((TouchViewAdapter)currentView).getRelativeAuthoringAreaBounds();

            boolean moveFailed = !moveEntityActuator.encapsulatedMoveTo(currentView.getSelectedEntitiesForMoving(), relativePoint, lastRelativeMousePressPoint,
                    GlobalKeyManager.getInstance().isShiftKeyPressed(), encapsulatingBounds);
            if(!moveFailed) {
                cursorInformationObserver.draggedEntity(focusedEntity);
            }
            setCursor();
        }
    }

    /**
     * This method signifies the end of either a single click or a click and drag action
     *
     * @param event the MouseEvent that occurred
     * @param relativePoint the location the press got released at
     */
    @Override
    public void mouseReleased(MouseEvent event, final Point relativePoint) {
        if (event.getButton() == MouseEvent.BUTTON3) { // released right
            // A right button release opens the popup at the event's component point.
            isRightButtonDown = false;
            showImagePopup(event.getPoint());
        } else {  // released left
            isLeftButtonDown = false;
        }

        // A release only moves or copies when no resize or selection box was active and the
        // pointer left the press point. The drag must also have passed the minimum distance, and
        // the drop must be legal.
        if (!resizeActuator.isResizing() && !isSelectionBoxBeingDrawn) {
            if (!relativePoint.equals(lastRelativeMousePressPoint)) {
                if (minimumDragMet && isMoveLegal) {
                    // The clamped drag location replaces the caller's point in place, so the drop
                    // matches the image that was drawn.
                    if(overrideMouseDragLocationX != null) {
                        relativePoint.x = overrideMouseDragLocationX;
                    }
                    if(overrideMouseDragLocationY != null) {
                        relativePoint.y = overrideMouseDragLocationY;
                    }
                    // Holding Alt at release copies the selection instead of moving it. setCursor
                    // shows the copy cursor while Alt is held.
                    if (GlobalKeyManager.getInstance().isAltKeyPressed()) {
                        copySelectedEntities(relativePoint);
                    } else {
                        moveSelectedEntities(relativePoint);
                    }
                }
                repaintSelectedEntities();
            }
        }
        // endDrag always runs, even for a plain click or a right click, so the drag helper, the
        // flags and the actuators are reset for the next press.
        endDrag(relativePoint);
    }

    /**
     * repaint the selected entities
     */
    private void repaintSelectedEntities() {
        List<Entity> selectedEntitiesForMoving = currentView.getSelectedEntitiesForMoving();
        for (Entity entity : selectedEntitiesForMoving) {
            entity.renderPreview(currentView);
        }
    }

    /**
     * end the current drag
     * @param relativePoint relative point used to reset the global drag point
     */
    private void endDrag(final Point relativePoint) {
        priorMouseDragLocation = relativePoint;
        // The next press point is set to the release point, so later drag maths never reads the
        // earlier press.
        lastRelativeMousePressPoint = priorMouseDragLocation;
        dragHelper = null;
        minimumDragMet = false;
        moveEntityActuator.endMove();
        resizeActuator.endResize();
        // Passing the same point twice gives the selection rectangle zero size.
        setSelectionBoxBeingDrawn(false, priorMouseDragLocation);
        setCursor();
    }

    /**
     * this method handles a mouse press
     * @param event the MouseEvent that occurred
     */
    @Override
    public void mousePressed(MouseEvent event, Point relativePoint) {
        if (currentView == null) {
            return; // ignore all mouse events if there isn't a current view
        }

        lastRelativeMousePressPoint = relativePoint;
        priorMouseDragLocation = relativePoint;
        handleClick(event, relativePoint);
        setCursor();
        moveEntityActuator.startMove(relativePoint, this, currentView);
    }

    /**
     * handle any mouse clicks
     * @param event the MouseEvent that occurred
     */
    private void handleClick(MouseEvent event, Point relativePoint) {
        if (event.getButton() == MouseEvent.BUTTON3) { // right click was pressed
            isRightButtonDown = true;
        } else { // left click  - assume it  was button 1
            isLeftButtonDown = true;
        }

        // Pressing on a resize handle starts a resize. startResizeOnClick moves the press point to
        // the control's exact corner, so the resize is measured from the corner and not from where
        // the click landed inside the handle.
        if(currentHandle != null && currentHandle.contains(relativePoint)) {
            startResizeOnClick(relativePoint);
            selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(),
                    false, GlobalKeyManager.getInstance().isControlKeyPressed(),
                    GlobalKeyManager.getInstance().isControlKeyPressed());
            resizeActuator.startResize(currentView.getFocusedControl(), this, currentView);
        } else {
            boolean didSelectAnything = selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(),
                    shouldClearIfNothingFound(), GlobalKeyManager.getInstance().isControlKeyPressed(),
                    GlobalKeyManager.getInstance().isControlKeyPressed());
            // A press that selects nothing begins a rubber-band box, anchored at the event's own
            // point.
            setSelectionBoxBeingDrawn(!didSelectAnything, event.getPoint());
        }

        toolAssistant.requestFocus();
        toolAssistant.repaint();
    }

    private void startResizeOnClick(Point relativePoint) {
        if(currentHandle != null && currentHandle.contains(relativePoint)) {
            // Handle points are indexed by corner number, so the same index chooses the resize
            // cursor in setResizeCursor.
            lastRelativeMousePressPoint = getFocusedControlsActualCorner();
            priorMouseDragLocation = lastRelativeMousePressPoint;
            selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(),
                    false, GlobalKeyManager.getInstance().isControlKeyPressed(),
                    GlobalKeyManager.getInstance().isControlKeyPressed());

            Control focusedControl = currentView.getFocusedControl();
            resizeActuator.startResize(focusedControl, this, currentView);
        }

    }

    /**
     * return the focused control actual corner in current view coordinate space
     * @return the focused control actual corner in current view coordinate space
     */
    public Point getFocusedControlsActualCorner() {

        Control focusedControl = currentView.getFocusedControl();
        return focusedControl.getHandlePoints()[currentHandle.getCorner()];

    }

    /**
     * Handle a Key press event
     *
     * @param e the key event
     */
    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_TAB: // forward into the controls
                tabToNextControl();
                break;
            case KeyEvent.VK_SHIFT:
                // Pressing or releasing Shift changes the constraint on movement or resize. The
                // drag or resize is recomputed at the last mouse position so the preview changes
                // without the mouse moving.
                if (moveEntityActuator.isMoving() && !resizeActuator.isResizing()) {
                    initDragHelper();

                    if (dragHelper != null) {
                        dragHelper.update( calculateDragImageDrawLocation());
                    }
                    toolAssistant.repaint();
                }

                if (resizeActuator.isResizing()) {
                    resizeSelectedEntities(priorMouseDragLocation);
                    toolAssistant.repaint();
                }

                break;
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                handleArrowKeys(e);
                break;
            case KeyEvent.VK_ALT:
                setCursor();
                break;
            case SHOW_ERRORS_KEY:
                if (!currentView.isShowErrors()) {
                    currentView.setShowErrors(true);
                    redrawCurrentView();
                }
                break;
            case KeyEvent.VK_F9:
                // Simulation is entered only when no drag, resize or selection box is in progress.
                // The state of the left button is handed over so that tool can continue a press.
                if(!minimumDragMet && !resizeActuator.isResizing() && !isSelectionBoxBeingDrawn) {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    SimulationTool simulationTool = (SimulationTool) toolBox.getTool(SimulationTool.class);
                    simulationTool.setIsSimulationKeyDown(true);
                    simulationTool.setIsLeftMouseButtonDown(isLeftButtonDown);
                    simulationTool.activateTool(null);
                }
                break;
        }
    }

    /**
     * Handle a Key release event
     *
     * @param e the key event
     */
    @Override
    public void keyReleased(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SHIFT:
                if (moveEntityActuator.isMoving() && !resizeActuator.isResizing()) {
                    initDragHelper();

                    if (dragHelper != null) {
                        dragHelper.update( calculateDragImageDrawLocation());
                    }
                    toolAssistant.repaint();
                }
                if (resizeActuator.isResizing()) {
                    resizeSelectedEntities(priorMouseDragLocation);
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_ESCAPE:
                // Escape cancels a left-button drag by ending it, then fakes a fresh press at the
                // last location. The left button flag stays set, so later drags start again from
                // there.
                if (isLeftButtonDown) {
                    endDrag(priorMouseDragLocation);
                    // BUTTON2 is used so handleClick treats it as a left press and not as a right
                    // click.
                    MouseEvent simulatedMouseEvent = new MouseEvent((Component)e.getSource(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, priorMouseDragLocation.x, priorMouseDragLocation.y, 0, false, MouseEvent.BUTTON2);
                    mousePressed(simulatedMouseEvent, priorMouseDragLocation); // simulate another mouse press event using the prior location
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_ALT:
                setCursor();
                break;
            case SHOW_ERRORS_KEY:
                if (currentView.isShowErrors()) {
                    currentView.setShowErrors(false);
                    redrawCurrentView();
                }
                break;
        }
    }

    /**
     * re-draw the current view
     */
    private void redrawCurrentView() {
    	if(currentView == null) {
    		return;
    	}

        currentView.redrawControls();
        toolAssistant.repaint();
    }

    /**
     * handle arrow keys to move selected entities
     * @param event the KeyEvent that occurred
     */
    private void handleArrowKeys(KeyEvent event) {
    	if(currentView == null) {
    		return;
    	}

        Entity focusedEntity = currentView.getFocusedControl();
        if (focusedEntity != null && !focusedEntity.editMode()) {
            // Each nudge is a complete start, move and end sequence, so no move state is left
            // behind between key presses.
            moveEntityActuator.startMove(focusedEntity.getLocation(), this, currentView); // get the drop point from the focused entity

            // A copy of the bounds is passed, so the nudge cannot change the adapter's rectangle.
            Rectangle encapsulatingBounds = new Rectangle(((TouchViewAdapter)currentView).getRelativeAuthoringAreaBounds());

            boolean moveFailed = !moveEntityActuator.boundedNudgeTo(currentView.getSelectedEntitiesForMoving(true), event.getKeyCode(),
                    GlobalKeyManager.getInstance().isShiftKeyPressed(), encapsulatingBounds);
            if(!moveFailed) {
                cursorInformationObserver.draggedEntity(focusedEntity);
            }
            moveEntityActuator.endMove();
            toolAssistant.requestFocus();
            toolAssistant.repaint();
        }
    }

    /**
     * the method to set the cursor based on the current movable widget selected and the position of the
     * mouse relative to the canvas.
     */
    private void setCursor() {
        /* left mouse button ? */
        if (isLeftButtonDown && !isSelectionBoxBeingDrawn) {
            if (resizeActuator.isResizing()) {
                setResizeCursor();
            } else if (minimumDragMet) {

                if (!isMoveLegal) { // check for illegal move cursor
                    toolAssistant.setCursor(noCursor);
                } else if (GlobalKeyManager.getInstance().isAltKeyPressed()) { // determine if we need to set the ALT key drop cursor
                    toolAssistant.setCursor(copyDropCursor);
                } else {
                    toolAssistant.setCursor(moveDropCursor);
                }
            }
        }
        // right button down or hitting anything else
        else if(currentHandle != null && currentHandle.getEntity() instanceof Sizable
                && ((Sizable) currentHandle.getEntity()).isSizable()) {
            setResizeCursor();
        }
        else {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void setResizeCursor() {
        if(currentHandle == null) {
            return;
        }

        // This cast assumes the handle's entity is Sizable. Horizontal-only controls get a side
        // cursor on corners 0 and 1; corners 2 and 3 always get diagonal cursors.
        boolean sizableTypeIsHorizontal = ((Sizable)currentHandle.getEntity()).getSizableType() == Sizable.Type.Horizontal;

        switch (currentHandle.getCorner()) {
            case 0: {
                if (sizableTypeIsHorizontal) {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                } else {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                }
                break;
            }
            case 1: {
                if (sizableTypeIsHorizontal) {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                } else {
                    toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                }
                break;
            }
            case 2: {
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                break;
            }
            case 3: {
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                break;
            }
        }
    }

    /**
     * Show the 'image' right-click menu
     *
     * @param pointOnScreen the screen point where the menu is to be displayed
     */
    private void showImagePopup(Point pointOnScreen) {
        if(menu != null) {
            menu.show(toolAssistant.getParentComponent(), pointOnScreen.x, pointOnScreen.y);
        }
    }

    @Override
    public void activateTool(Object object) {

    }

    @Override
    public void mouseClicked(MouseEvent event, Point relativePoint) {
        Control control = currentView.getFocusedControl();
        if(control == null) {
            return;
        }

        TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter)control;
        TouchViewControl touchViewControl = controlAdapter.getTouchViewControl();

        // The control is cast before the click count is checked, so any single click on a focused
        // control that is not a TouchViewControlAdapter would throw.
        if(event.getClickCount() < 2) {
            return;
        }

        if(touchViewControl instanceof TextEnterable) {
            TextEntryTool textEntryTool = (TextEntryTool) toolBox.getTool(TextEntryTool.class);
            textEntryTool.activateTool(controlAdapter, relativePoint);
        } else if(touchViewControl instanceof ScrollableControl) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter)currentView;
            ScrollableTool scrollableTool = (ScrollableTool)touchViewControl;

            // When we double clicked inside of the view area draw the screen that the control has associated.
            if(scrollableTool.clickedInViewArea(relativePoint)) {
                if(touchViewControl.isAggregateControl()) {
                    // Double-clicking the view area of an aggregate control opens its screen as
                    // the active container. A table also switches to the table screen tool.
                    touchViewAdapter.makeActiveControlContainer( ( (AggregateControl) scrollableTool).fetchScreen() );
                    if(touchViewControl instanceof TableControl) {
                        TableControl tableControl = (TableControl)touchViewControl;
                        TableScreenTool tableScreenTool = (TableScreenTool) toolBox.getTool(TableScreenTool.class);
                        tableScreenTool.activateTool(tableControl.getTableScreen());
                    }
                }

            }
        }
    }

    /**
	 * release all keys when this tool will no longer be the current tool
	 */
    @Override
	public void releaseAllKeys() {
		// Clearing both flags means a button release missed while another tool was active cannot
		// leave a drag half running.
		isRightButtonDown = false;
		isLeftButtonDown = false;
	}
    
    private void initDragHelper() {
        if (dragHelper == null) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;
            // An empty list leaves dragHelper null, and each later drag event tries again.
            List<TouchViewControlAdapter> controlsToMove = touchViewAdapter.getSelectedTouchViewControlAdaptersThatCanMove();
            if (!controlsToMove.isEmpty()) {
                dragHelper = touchViewAdapter.getDragHelper(controlsToMove, lastRelativeMousePressPoint);
            }
        }
    }

    /**
     * A new view has been activated. Change the applicable view.
     *
     * @param view the new view to be activated
     */
    @Override
    public void activeViewChanged(View view) {
        super.activeViewChanged(view);

        // The instanceof check also rejects null, so the null check before it adds nothing. Here
        // the edges are set in absolute coordinates; calculateDragImageDrawLocation recomputes
        // them.
        if (currentView == null || !(currentView  instanceof TouchViewAdapter)) {
            return;
        }
        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) currentView;

        Rectangle backgroundImageBounds = touchViewAdapter.getAuthoringAreaBounds();

        workspaceRightEdge = backgroundImageBounds.width + backgroundImageBounds.x;
        workspaceLeftEdge = backgroundImageBounds.x;
        workspaceTopEdge = backgroundImageBounds.y;
        workspaceBottomEdge = backgroundImageBounds.height + backgroundImageBounds.y;
    }

    @Override
    public void turnOn() {
        super.turnOn();
        redrawCurrentView();
    }
    /**
     * ask the global key manager to see if we are currently holding down the multi selection
     * key
     * @return true if we shall allow multi selection
     */
    public boolean isMultiSelectionEnabled() {
        return GlobalKeyManager.getInstance().isShiftKeyPressed() || GlobalKeyManager.getInstance().isControlKeyPressed();
    }

    /**
     * Should the current selection (if any) be cleared if nothing is found?
     * @return true to clear selection
     */
    public boolean shouldClearIfNothingFound() {
        // Only clear if we're not right-clicking on empty space.
        return !isRightButtonDown; // by default clearing selection if nothing was found
    }

    /**
     * @return true if selection box is being drawn
     */
    public boolean isSelectionBoxBeingDrawn() {
        return isSelectionBoxBeingDrawn;
    }

    @Override
    public String getResourceKey() {
        return "actions.tools.selection";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_TOUCHVIEW_VIEW.getIcon();
    }

    @Override
    public String getToolTipResourceKey() {
        return "actions.tools.selection.tooltip";
    }
}
