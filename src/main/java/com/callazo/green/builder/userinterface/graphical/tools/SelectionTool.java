package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.GraphicPasteActuator;
import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.view.ControlFinder;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.GroupViewerToggleAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.AWTException;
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
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Tool that actuates selecting and deselecting entities on the current {@link com.callazo.green.builder.foundation.view.GraphicView GraphicView} as well as the launching of other new
 * {@link com.callazo.green.builder.foundation.entities.Entity Entity} editors.
 *
 */
public class SelectionTool extends ToolAbstract
        implements ViewObserver {
    private final static int HIDE_AUTHORING_HINTS_KEY = KeyEvent.VK_F9;
    private final static int SHOW_ERRORS_KEY = KeyEvent.VK_F8;

    protected ActuatorsDirector actuatorsDirector;
    protected SelectActuator selectActuator;
    protected GroupViewerToggleAction groupViewerToggleAction;
    private MoveEntityActuator moveEntityActuator;
    private ResizeActuator resizeActuator;
    private ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private java.awt.Image dragImage = null;
    private Point dragImagePointerOffset = new Point();
    private Point dragImageDrawLocation = new Point();
    private Cursor grabHandCursor = null;
    private Cursor noCursor = null;
    private Cursor copyDropCursor = null;
    private Cursor moveDropCursor = null;
    private boolean isMoveLegal = true;
    private boolean isRightButtonDown = false;
    private boolean isLeftButtonDown = false;
    private boolean isSelectionBoxBeingDrawn = false;
    private Rectangle selectionRectangle = new Rectangle();
    private boolean isSpacebarDown = false; // for vicinity scrolling
    private Point lastRelativeMousePressPoint = null;
    private CursorInformationObserver cursorInformationObserver;
    int workspaceRightEdge;
    int workspaceLeftEdge;
    int workspaceTopEdge;
    int workspaceBottomEdge;
    private Integer overrideMouseDragLocationX = null; //null means no override. An integer value is the override value
    private Integer overrideMouseDragLocationY = null; //null means no override. An integer value is the override value

    /**
     * Encapsulates the request from other parts of the program as to whether multiple entities
     * may be selected at once.
     * @return True if the <b>Shift</b> or <b>Ctrl</b> key is pressed.
     */
    public boolean isMultiSelectionEnabled() {
        // Shift or Ctrl adds to the selection.
        return GlobalKeyManager.getInstance().isShiftKeyPressed() || GlobalKeyManager.getInstance().isControlKeyPressed();
    }

    /**
     * Indicates whether or not the selection actuator should clear any previous selection if it doesn't find anything.
     * While the <b>right</b> mouse button is down the selection is kept, so right-clicking does not clear it.
     * @return True if we should clear the selection if nothing was selected.
     */
    public boolean shouldClearIfNothingFound() {
        // A right-click keeps the current selection, so the pop-up menu acts on it.
        return !isRightButtonDown;
    }

    public boolean isSelectionBoxBeingDrawn() {
        return isSelectionBoxBeingDrawn;
    }

    private HandleInfo currentHandle = null;
    private CustomControlEditorDirector customEntityEditorDirector;

    private Point priorMouseDragLocation = new Point();

    @Override
    public String getResourceKey() {
        return "actions.tools.selection";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_SELECTION.getIcon();
    }

    @Override
    public String getToolTipResourceKey() {
        return "actions.tools.selection.tooltip";
    }

    private boolean minimumDragMet = false;
    private static final int MINIMUM_DRAG_DISTANCE = 4;
    private ControlFinder controlFinder = new ControlFinder();
    private JPopupMenu menu;

    /**
     * Creates an instance of the selection tool.  Asks the provided {@link ActuatorsDirector ActuatorsDirector} for
     * the {@link MoveEntityActuator MoveEntityActuator}, {@link SelectActuator SelectActuator} and
     * {@link ResizeActuator ResizeActuator}.
     * @param director Needed to get the move, select, resize and paste actuators.
     * @param viewDirector Used to get the active view.
     * @param actionsDirector Used to obtain the GroupViewerToggleAction class.
     * @param toolBox Passed into the parent ToolAbstract class.
     * @param cursorInformationObserver The component that provides cursor information.
     * @param popupMenu The pop-up menu that will be shown if the user right-clicks with the selection tool.
     * @param lookup Language information used when copying entities.
     * @param customEntityEditorDirector Dictates which custom editor to use to edit the control.
     */
    public SelectionTool(final ActuatorsDirector director, final ViewDirector viewDirector, final ActionsDirector actionsDirector, final ToolBox toolBox,
                         CursorInformationObserver cursorInformationObserver, JPopupMenu popupMenu, final LanguageInfo lookup,
                         final CustomControlEditorDirector customEntityEditorDirector) {
        super(viewDirector, toolBox);
        this.cursorInformationObserver = cursorInformationObserver;
        actuatorsDirector = director;
        moveEntityActuator = (MoveEntityActuator) director.getActuator(MoveEntityActuator.class);
        selectActuator = (SelectActuator) director.getActuator(SelectActuator.class);
        resizeActuator = (ResizeActuator) director.getActuator(ResizeActuator.class);
        this.viewDirector = viewDirector;
        groupViewerToggleAction = (GroupViewerToggleAction) actionsDirector.getAction(GroupViewerToggleAction.class);
        languageInfo = lookup;
        menu = popupMenu;
        this.customEntityEditorDirector = customEntityEditorDirector;
        init();
    }

    public void init() {
        initializeCursors();
    }

    /**
     * Creates the various cursors that will be used in various operations.
     */
    private void initializeCursors() {
        final Toolkit tk = Toolkit.getDefaultToolkit();
        // The hot spot (16, 16) is the centre of a 32x32 cursor image.
        grabHandCursor = tk.createCustomCursor(VbImage.HAND.getImage(), new java.awt.Point(16, 16), "grabHand");
        noCursor = tk.createCustomCursor(VbImage.NO.getImage(), new java.awt.Point(16, 16), "no");

        // The system drop cursors are used with their own default hot spots.
        try {
            copyDropCursor = Cursor.getSystemCustomCursor("CopyDrop.32x32");
        } catch (AWTException e) {
            e.printStackTrace();
        }
        try {
            moveDropCursor = Cursor.getSystemCustomCursor("MoveDrop.32x32");
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the selection box on the {@link ToolAssistant ToolAssistant} using the provided Graphics2D object
     * @param g2d Context for drawing the selection box
     */
    private void drawSelectionBox(Graphics2D g2d) {
        // XOR drawing makes the box visible on both light and dark content.
        g2d.setXORMode(Color.black);
        g2d.setColor(Color.white);
        g2d.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
        g2d.setPaintMode();
    }

    @Override
    public void paint(final Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // The selection box and the ghost image are never drawn together. The ghost is drawn only
        // after the minimum drag distance is met.
        if (isSelectionBoxBeingDrawn()) {
            drawSelectionBox(g2);
        } else if (minimumDragMet && dragImage != null) {
            /*
             * Draw the dragImage on this layer instead of directly on the workspace. Making the image translucent.
             * It is possible to draw it translucent directly on the workspace using XOR mode but then the performance
             * is terrible
             */
            Composite oldComposite = g2.getComposite();
            // Half transparent so the content under the dragged entities stays visible.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.drawImage(dragImage, dragImageDrawLocation.x, dragImageDrawLocation.y, null);
            // Restore the composite so later painting on the same Graphics is not translucent.
            g2.setComposite(oldComposite);
        }
    }

    /**
     * Setting or clearing the flag also collapses the rectangle to a zero-size rectangle at the
     * given point.
     */
    private void setSelectionBoxBeingDrawn(boolean bool, Point relativePoint) {
        isSelectionBoxBeingDrawn = bool;
        setSelectionRectangle(relativePoint, relativePoint);
    }

    private Rectangle getSelectionRectangle() {
        return selectionRectangle;
    }

    /**
     * The rectangle is normalised so dragging in any direction gives a non-negative width and
     * height. For example, start (50, 40) and end (10, 70) give x 10, y 40, width 40, height 30.
     */
    private void setSelectionRectangle(Point startingPoint, Point endingPoint) {
        /*
         * We have to set the rectangle variables this way because we allow selection by dragging the mouse from
         * right to left and we don't know which value will be greater than the other
         */
        int realStartingX;
        int realWidth;
        if (startingPoint.x > endingPoint.x) {
            realStartingX = endingPoint.x;
            realWidth = startingPoint.x - endingPoint.x;
        } else {
            realStartingX = startingPoint.x;
            realWidth = endingPoint.x - startingPoint.x;
        }
        int realStartingY;
        int realHeight;
        if (startingPoint.y > endingPoint.y) {
            realStartingY = endingPoint.y;
            realHeight = startingPoint.y - endingPoint.y;
        } else {
            realStartingY = startingPoint.y;
            realHeight = endingPoint.y - startingPoint.y;
        }

        selectionRectangle.setBounds(realStartingX, realStartingY, realWidth, realHeight);
    }

    /**
     * Called when the mouse is dragged.  Scrolls while the spacebar is down, resizes the selected entity
     * while resizing, updates the selection box while it is drawn, and otherwise updates the drag image
     * of the selected {@link Entity entities}.
     * @param relativePoint The relative point (in page coordinates) where the mouse cursor is located.
     */
    @Override
    public void mouseDragged(final MouseEvent event, final Point relativePoint) {
        if (isSpacebarDown) {
            // we doing scrolling with the spacebar down
            toolAssistant.scroll(relativePoint);
            return;
        }

        if (isRightButtonDown) {
            // Just return since we don't have to do anything with a right-click drag
            return;
        }

        if (isLeftButtonDown) {
            if (resizeActuator.isResizing()) // resize the current control if possible
                resizeSelectedEntities(relativePoint);
            else if (isSelectionBoxBeingDrawn()) {
                setSelectionRectangle(lastRelativeMousePressPoint, relativePoint);
                // Scroll the viewport toward the pointer, in component coordinates, so the box can
                // grow past the visible area.
                toolAssistant.scrollViewport(new Rectangle(event.getPoint(), new Dimension(1, 1)));
                // Selection is reapplied on every drag step so the selection follows the current
                // box.
                selectActuator.actuate(getSelectionRectangle(), currentView, isMultiSelectionEnabled(), GlobalKeyManager.getInstance().isControlKeyPressed());
            } else {
                /*
                 * we're moving the selected control(s) if possible
                 */
                // See if minimum drag distance has been met
                if (!minimumDragMet) {
                    double distanceMoved = lastRelativeMousePressPoint.distance(relativePoint);
                    if (distanceMoved < 0)
                        distanceMoved *= -1;
                    minimumDragMet = distanceMoved >= MINIMUM_DRAG_DISTANCE;
                }

                // Get the ghost image to be drawn as the mouse is moved
                if (dragImage == null)
                    dragImage = getDragImage();

                calculateDragImageDrawLocation(relativePoint);

                // do some checks to see where the dragged entity is and what we are hovering over
                isMoveLegal = MoveEntityActuator.canMoveTo(currentView.getSelectedEntities(), currentView, relativePoint, GlobalKeyManager.getInstance().isShiftKeyPressed());

                setCursor();

            }
        }

        // Kept so Shift, Escape and the image offset can reuse the latest pointer position between
        // mouse events.
        priorMouseDragLocation = relativePoint;
    }

    private void calculateDragImageDrawLocation(final Point relativePoint) {
        // Figure out where to draw the image
        if (dragImage != null) {
            // The movement is measured from the press point, not from the prior drag point. Shift
            // is passed through so the actuator can constrain it the same way as the final move.
            Dimension movement = MoveEntityActuator.getMovement(GlobalKeyManager.getInstance().isShiftKeyPressed(), relativePoint, lastRelativeMousePressPoint, lastRelativeMousePressPoint);

            int dragImageWidth = dragImage.getWidth(null);
            // Clamp the ghost image to the workspace. The image's left edge sits at the press
            // point minus the pointer offset, plus the movement. For example, press x 100, offset
            // 20, movement 300 and width 80 give a right edge of 460; with workspaceRightEdge 400,
            // movement becomes 400 - 80 - 80 = 240 and the override x becomes 340.
            int dragImageRightEdge = (lastRelativeMousePressPoint.x - dragImagePointerOffset.x) + movement.width + dragImageWidth;
            int dragImageLeftEdge = (lastRelativeMousePressPoint.x - dragImagePointerOffset.x) + movement.width;
            if (dragImageRightEdge > workspaceRightEdge) {
                movement.width = workspaceRightEdge - (lastRelativeMousePressPoint.x - dragImagePointerOffset.x) - dragImageWidth;
                // The override is the pointer position that matches the clamped image, used on
                // release in place of the real pointer position.
                overrideMouseDragLocationX = lastRelativeMousePressPoint.x + movement.width;

            } else if (dragImageLeftEdge < workspaceLeftEdge) {
                // Same clamp for the left edge. Press x 100, offset 20, movement -150 give a left
                // edge of -70; with workspaceLeftEdge -10, movement becomes -10 - 80 = -90 and the
                // override x becomes 10.
                movement.width = workspaceLeftEdge - (lastRelativeMousePressPoint.x - dragImagePointerOffset.x);
                overrideMouseDragLocationX = lastRelativeMousePressPoint.x + movement.width;
            } else
                overrideMouseDragLocationX = null;

            int dragImageHeight = dragImage.getHeight(null);
            // Same clamping on the vertical axis, independent of the horizontal result.
            int dragImageBottomEdge = (lastRelativeMousePressPoint.y - dragImagePointerOffset.y) + movement.height + dragImageHeight;
            int dragImageTopEdge = (lastRelativeMousePressPoint.y - dragImagePointerOffset.y) + movement.height;
            if (dragImageBottomEdge > workspaceBottomEdge) {
                movement.height = workspaceBottomEdge - (lastRelativeMousePressPoint.y - dragImagePointerOffset.y) - dragImageHeight;
                overrideMouseDragLocationY = lastRelativeMousePressPoint.y + movement.height;
            } else if (dragImageTopEdge < workspaceTopEdge) {
                movement.height = workspaceTopEdge - (lastRelativeMousePressPoint.y - dragImagePointerOffset.y);
                overrideMouseDragLocationY = lastRelativeMousePressPoint.y + movement.height;
            } else
                overrideMouseDragLocationY = null;

            // The draw location is the clamped movement applied to the image origin at press time,
            // not to the raw pointer, so the image never leaves the workspace.
            dragImageDrawLocation = new Point(lastRelativeMousePressPoint.x + movement.width - dragImagePointerOffset.x, lastRelativeMousePressPoint.y + movement.height - dragImagePointerOffset.y);
        }
    }

    /**
     * Recalculates the drag image location from the prior mouse drag location, if a mouse press has happened.
     */
    private void calculateDragImageDrawLocation() {
        // Nothing to recalculate before the first press, since the calculation measures from the
        // press point.
        if (lastRelativeMousePressPoint != null)
            calculateDragImageDrawLocation(priorMouseDragLocation);
    }

    /**
     * Resize all selected entities.
     * @param relativeMousePoint The relative point (in page coordinates) where the mouse cursor is located.
     */
    private void resizeSelectedEntities(Point relativeMousePoint) {
        // The handle picked on mouse move decides which corner moves. Shift is passed so the
        // resize can be constrained.
        resizeActuator.resize(relativeMousePoint, lastRelativeMousePressPoint, currentHandle.getCorner(), GlobalKeyManager.getInstance().isShiftKeyPressed());
        cursorInformationObserver.resize(currentView.getFocusedControl());
    }

    /**
     * Create an image that represents all of the selected entities.
     * @return An image of all selected entities or null if there is no bounding rectangle of the selection.
     */
    private Image getDragImage() {
        Rectangle boundingRectangle = currentView.getSelectedEntitiesBoundingRectangle();
        if (boundingRectangle != null) {
            // Use an ARGB image so areas outside the entities stay transparent in the ghost image.
            BufferedImage newDragImage = new BufferedImage(boundingRectangle.width, boundingRectangle.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) newDragImage.getGraphics();
            // Translate so entities paint at their page positions but land inside an image that
            // starts at the bounding rectangle's corner.
            g2d.translate(-boundingRectangle.x, -boundingRectangle.y);
            List selectedEntities = currentView.getSelectedEntities();
            for (Object selectedEntity1 : selectedEntities) {
                Entity selectedEntity = (Entity) selectedEntity1;
                selectedEntity.paint(g2d);
            }

            // Figure out where to draw the the image relative to where the mouse pointed right now
            dragImagePointerOffset = new Point(priorMouseDragLocation.x - boundingRectangle.x, priorMouseDragLocation.y - boundingRectangle.y);
            g2d.dispose();
            return newDragImage;
        }
        return null;
    }

    /**
     * Copies and pastes the selected entities using the paste actuator of the current view.
     * @param relativePoint The temporary destination of the copied entities on the display.
     */
    private void copySelectedEntities(final Point relativePoint) {
        if (currentView == null)
            return;

        // The paste actuator is chosen by the current view's class.
        GraphicPasteActuator pasteActuator = (GraphicPasteActuator) actuatorsDirector.getPasteActuator(currentView.getClass());
        List selectedEntities = currentView.getSelectedEntitiesForMoving();
        pasteActuator.copyPaste(selectedEntities, currentView, viewDirector, languageInfo, relativePoint, lastRelativeMousePressPoint, GlobalKeyManager.getInstance().isShiftKeyPressed());
    }

    /**
     * Moves the current selection. Calls the moveTo method of the {@link MoveEntityActuator Actuator} for the tool.
     */
    private void moveSelectedEntities(final Point relativePoint) {
        if (currentView == null)
            return;
        Entity focusedEntity = currentView.getFocusedControl();
        if (focusedEntity == null)
            return;

        boolean moveFailed = !moveEntityActuator.moveTo(currentView.getSelectedEntitiesForMoving(), relativePoint, lastRelativeMousePressPoint, GlobalKeyManager.getInstance().isShiftKeyPressed());
        if (!moveFailed)
            cursorInformationObserver.draggedEntity(focusedEntity);

        setCursor();
    }

    /**
     *  When the mouse button is released, determine if the user was moving, resizing or copying the selection.
     *  All these actions are finished here.
     * @param relativePoint The relative point (in page coordinates) where the mouse cursor is located.
     */
    @Override
    public void mouseReleased(MouseEvent event, Point relativePoint) {
        // The pop-up opens on right-button release, at the component coordinates of the event.
        if (event.getButton() == MouseEvent.BUTTON3) { // right mouse button
            isRightButtonDown = false;
            showImagePopup(event.getPoint());
        } else
            isLeftButtonDown = false;

        // A move or copy is committed only when every condition holds: no resize in progress, no
        // selection box, the pointer actually moved since the press, no spacebar scrolling, the
        // minimum drag distance was reached and the last hover position was legal. Otherwise the
        // release only ends the drag.
        if (!resizeActuator.isResizing() // resizing is finished in endDrag, not moved here
                && !isSelectionBoxBeingDrawn
                && !relativePoint.equals(lastRelativeMousePressPoint)
                && !isSpacebarDown   // we are scrolling using the spacebar
                && minimumDragMet
                && isMoveLegal) {

            // First we need to check whether we should draw the image at an alternate location because we moved the image to maximum limit of workspace. This calculated location is stored in overrideMouseDragLocationX/Y
            // This alternate location should therefore match the drawDragImageLocation

            // If I do not do the following, anytime we move the dragged image to the edge of the workspace, it jumps way off the initial mouse point
            // The reason is because we use the relativePoint whenever we are moving to get the proper display during the drag
            // assuming that relativePoint is continuous along the mouse moves which it is not. relativePoint is right at the edge of the workspace
            // and snaps to a jump that is way down from that. If we then use relativePoint on mouse release. Boom. We see the jump! So we always use override
            if (overrideMouseDragLocationX != null) {
                relativePoint.x = overrideMouseDragLocationX;

            }
            if (overrideMouseDragLocationY != null) {
                relativePoint.y = overrideMouseDragLocationY;
            }

            if (GlobalKeyManager.getInstance().isAltKeyPressed()) {
                copySelectedEntities(relativePoint);
            } else {
                moveSelectedEntities(relativePoint);
            }
        }
        // endDrag runs on every release, so drag state, the ghost image and the actuators are
        // always reset, even when nothing was moved or copied.
        endDrag(relativePoint);
    }

    private void endDrag(Point relativePoint) {
        priorMouseDragLocation = relativePoint;
        lastRelativeMousePressPoint = priorMouseDragLocation;
        dragImage = null;
        minimumDragMet = false;
        moveEntityActuator.endMove();
        resizeActuator.endResize();
        setSelectionBoxBeingDrawn(false, priorMouseDragLocation);
        setCursor();
    }

    /**
     * The method is called when the mouse is pressed
     * @param e conveys that the mouse pressed happened and includes the modifiers
     */

    @Override
    public void mousePressed(final MouseEvent e, final Point relativePoint) {
        if (currentView == null)
            return;

        // Both points start at the press location so a drag, the drag image offset and Escape
        // handling all measure from here.
        lastRelativeMousePressPoint = relativePoint;
        priorMouseDragLocation = relativePoint;
        if (!isSpacebarDown) { // clicks are not handled while scrolling with the spacebar
            handleClick(e, relativePoint);
        }
        setCursor();
        // startMove runs even while the spacebar is down, so the actuator always has a start point
        // for the matching endMove in endDrag.
        moveEntityActuator.startMove(relativePoint, this, currentView);
        // Workspace edges are stored in the same page coordinates as relativePoint, shifted by the
        // workspace origin offset. They are refreshed on every press so the clamping in
        // calculateDragImageDrawLocation uses the current workspace size.
        workspaceRightEdge = viewDirector.getActiveView().getWorkspaceSize().width - GraphicView.WORKSPACE_ORIGIN_OFFSET.x;
        workspaceLeftEdge = 0 - GraphicView.WORKSPACE_ORIGIN_OFFSET.x;
        workspaceTopEdge = 0 - GraphicView.WORKSPACE_ORIGIN_OFFSET.y;
        workspaceBottomEdge = viewDirector.getActiveView().getWorkspaceSize().height - GraphicView.WORKSPACE_ORIGIN_OFFSET.y;
    }

    private void handleClick(MouseEvent event, final Point pointOnPage) {
        if (event.getButton() == MouseEvent.BUTTON3) { // right mouse button
            isRightButtonDown = true;
        } else
            isLeftButtonDown = true;

        // A press on the current handle starts a resize. Any other press selects. If nothing was
        // hit, a selection box starts at the press point.
        if (currentHandle != null && currentHandle.contains(pointOnPage)) {
            // we are about to resize an object
            selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(), false, GlobalKeyManager.getInstance().isControlKeyPressed(), GlobalKeyManager.getInstance().isControlKeyPressed());
            // tell the resize actuator who is being resized
            resizeActuator.startResize(currentView.getFocusedControl(), this, currentView);
        } else {
            // clicked in open space. Do the selection.

            boolean didSelectAnything = selectActuator.actuate(lastRelativeMousePressPoint, currentView, isMultiSelectionEnabled(), shouldClearIfNothingFound(), GlobalKeyManager.getInstance().isControlKeyPressed(), GlobalKeyManager.getInstance().isControlKeyPressed());
            // The box is started with the event's own point.
            setSelectionBoxBeingDrawn(!didSelectAnything, event.getPoint());
        }
        toolAssistant.requestFocus();
        toolAssistant.repaint();
    }

    @Override
    public void keyPressed(final KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_TAB:
                tabToNextControl();
                break;
            case KeyEvent.VK_F8:
                // F8 shows errors only while held. keyReleased turns it off again.
                if (!currentView.isShowErrors()) {
                    currentView.setShowErrors(true);
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_F9:
                // F9 hides authoring hints only while held. keyReleased shows them again.
                if (!currentView.hideAuthoringHints()) {
                    currentView.hideAuthoringHints(true);
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_SPACE:
                // Key auto-repeat sends repeated presses. The flag check makes only the first
                // press change state.
                if (!isSpacebarDown) { // we want to autorepeat ignore for now
                    isSpacebarDown = true;
                    setCursor();
                }
                break;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_UP:
                handleArrowKeys(event);
                break;
            case KeyEvent.VK_SHIFT:
                // Shift changes movement and resize constraints mid-gesture, so the ghost image
                // and the resize are recomputed right away without waiting for the next mouse
                // move. keyReleased does the same when Shift is let go.
                if (moveEntityActuator.isMoving()) {
                    if (dragImage == null)
                        dragImage = getDragImage();
                    calculateDragImageDrawLocation();
                    toolAssistant.repaint();
                }
                if (resizeActuator.isResizing()) {
                    resizeSelectedEntities(priorMouseDragLocation);
                    toolAssistant.repaint();
                }

                break;
            case KeyEvent.VK_ALT:
                setCursor();
                break;
        }
    }

    @Override
    public void keyReleased(final KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_F8:
                if (currentView.isShowErrors()) {
                    currentView.setShowErrors(false);
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_F9:
                if (currentView.hideAuthoringHints()) {
                    currentView.hideAuthoringHints(false);
                    toolAssistant.repaint();
                }
                break;
            case KeyEvent.VK_SPACE:
                if (isSpacebarDown) {
                    isSpacebarDown = false;
                    setCursor(); // need to check for the spacebar before it is turned off in order to get the right cursor
                }
                break;
            case KeyEvent.VK_SHIFT:
                if (moveEntityActuator.isMoving()) {
                    if (dragImage == null)
                        dragImage = getDragImage();
                    calculateDragImageDrawLocation();
                    toolAssistant.repaint();
                }
                if (resizeActuator.isResizing()) {
                    resizeSelectedEntities(priorMouseDragLocation);
                    toolAssistant.repaint();
                }

                break;
            case KeyEvent.VK_ALT:
                setCursor();
                break;
            case KeyEvent.VK_ESCAPE: // cancels the current drag
                if (isLeftButtonDown) {
                    // Escape cancels the drag by resetting at the last drag position, then
                    // simulates a fresh press there so the tool starts over from that point with
                    // the current view.
                    endDrag(priorMouseDragLocation);
                    // simulate a new mouse press at the prior drag location so the tool starts over from there
                    MouseEvent simulatedMouseEvent = new MouseEvent((Component)event.getSource(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),0, priorMouseDragLocation.x, priorMouseDragLocation.y, 0, false, MouseEvent.BUTTON2);
                    mousePressed(simulatedMouseEvent, priorMouseDragLocation);
                    toolAssistant.repaint();
                }
                break;
        }
    }

    private void handleArrowKeys(KeyEvent event) {
        if (currentView == null)
            return;

        Entity focusedEntity = currentView.getFocusedControl();

        if (focusedEntity == null)
            return;

        // If in edit mode, forget it.
        if (focusedEntity.editMode())
            return;

        // A nudge is a complete move: it starts at the focused entity's location and ends
        // immediately, so no drag state is left behind.
        moveEntityActuator.startMove(focusedEntity.getLocation(), this, currentView);
        boolean moveFailed = !moveEntityActuator.nudgeTo(currentView.getSelectedEntitiesForMoving(true), event.getKeyCode(), GlobalKeyManager.getInstance().isShiftKeyPressed());
        if (!moveFailed)
            cursorInformationObserver.draggedEntity(focusedEntity);
        moveEntityActuator.endMove();
        toolAssistant.requestFocus();
        toolAssistant.repaint();
    }

    /**
     * The cursor depends on spacebar, button, selection box, resize, drag distance, legality and
     * the Alt key, so it is recomputed after every change to those.
     */
    private void setCursor() {
        // Spacebar scrolling takes priority over every other cursor.
        if (isSpacebarDown) {
            if (isLeftButtonDown)
                toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            else
                toolAssistant.setCursor(grabHandCursor);
        } else if (isLeftButtonDown && !isSelectionBoxBeingDrawn) {
            // While the left button is down and the minimum drag has not been met, the cursor is
            // left as it was.
            if (resizeActuator.isResizing())
                setResizeCursor();
            else if (minimumDragMet) {
                // figure out which drag cursor to display
                if (!isMoveLegal)
                    toolAssistant.setCursor(noCursor);
                else if (GlobalKeyManager.getInstance().isAltKeyPressed())
                    toolAssistant.setCursor(copyDropCursor);
                else if (!GlobalKeyManager.getInstance().isAltKeyPressed())
                    toolAssistant.setCursor(moveDropCursor);
            }
        } else if (currentHandle != null
                && currentHandle.getEntity() instanceof Sizable
                && ((Sizable) currentHandle.getEntity()).isSizable()) {
            setResizeCursor();
        } else
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void setResizeCursor() {
        // Corners 0 to 3 run clockwise from the top-left. Any other value leaves the cursor
        // unchanged.
        switch (currentHandle.getCorner()) {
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
    }

    /**
     * Displays the image pop-up menu at the coordinates.
     * @param pointOnScreen The point on screen where the pop-up should be displayed.
     */
    private void showImagePopup(final Point pointOnScreen) {
        if (menu != null)
            menu.show(toolAssistant.getParentComponent(), pointOnScreen.x, pointOnScreen.y);
    }

    /**
     * Does nothing for the selection tool.
     * @param newValue Ignored.
     */
    @Override
    public void activateTool(Object newValue) {
    }

    /**
     * Handles the double-click event and should bring up a property editor-like window for the specific Entity if possible.
     * @param relativePoint The relative point (in page coordinates) where the mouse cursor is located.
     */
    @Override
    public void mouseClicked(MouseEvent event, Point relativePoint) {
        // Only double-clicks open an editor.
        if (event.getClickCount() != 2)
            return;

        // Don't care about locks unless the control key is NOT pressed
        boolean ignoreLockedControls = !GlobalKeyManager.getInstance().isControlKeyPressed();

        Control toEdit = controlFinder.getVisibleEditableControl((GraphicView) currentView, relativePoint, customEntityEditorDirector);
        if (toEdit != null) { // we found a control to possibly edit
            /*
             * If we can edit it or locked controls are interesting to us, then process it
             * Otherwise, forget about it
             */
            if (currentView.canEdit(toEdit) || ignoreLockedControls) {
                // Drawings, flows and flows inside a table's container have their own editing
                // tools and return here. Other controls fall through to the custom editor.
                if (toEdit instanceof DrawingControl) {
                    EditDrawingTool editDrawingTool = (EditDrawingTool) toolBox.getTool(EditDrawingTool.class);
                    editDrawingTool.activateTool(toEdit);
                    return;
                } else if (toEdit instanceof FlowControl) {
                    selectActuator.selectControl(toEdit, currentView, isMultiSelectionEnabled());
                    EditFlowControlTool editFlowControlTool = (EditFlowControlTool) toolBox.getTool(EditFlowControlTool.class);
                    editFlowControlTool.activateTool((FlowControl) toEdit, relativePoint);
                    return;
                } else if (toEdit instanceof TableControl && ((TableControl) toEdit).isInContainer(relativePoint)) {
                    selectActuator.selectControl(toEdit, currentView, isMultiSelectionEnabled());
                    EditFlowControlTool editFlowControlTool = (EditFlowControlTool) toolBox.getTool(EditFlowControlTool.class);
                    // The table is replaced by the flow under the pointer. If there is none,
                    // nothing is edited.
                    toEdit = ((TableControl) toEdit).getFlowAtLocation(relativePoint);
                    if (toEdit != null)
                        editFlowControlTool.activateTool((FlowControl) toEdit, relativePoint);
                    return;
                }
            }
        } else { // nothing visible on the screen to edit
            /*
             * check to see if the directly clicked on control is in a group
             * If there's no control here then forget about it.
             */
            Control clickedOnControl = currentView.getControlForSelection(relativePoint, ignoreLockedControls);
            if (clickedOnControl != null && clickedOnControl.getGroup() != null)
                groupViewerToggleAction.showWindow();
            return;
        }

        // Forget about it if we cannot edit it
        if (!currentView.canEdit(toEdit) && !ignoreLockedControls)
            return;

        customEntityEditorDirector.edit(toEdit, currentView, relativePoint);
    }

    @Override
    public void mouseMoved(MouseEvent event, Point relativePoint) {
        if (currentView != null) {
            // The handle under the pointer is stored for the cursor and for the next press.
            currentHandle = currentView.getHandleInfoAt(relativePoint);
        }
        setCursor();
    }


    /**
     * Releases all the keys.  That is, it sets isLeftButtonDown, isRightButtonDown and
     * isSpacebarDown to false. This is used in mainly when the View loses
     * focus and we want to reset the keys and mouse buttons.
     */
    @Override
    public void releaseAllKeys() {
        // The button and spacebar flags track physical state. Clearing them when focus is lost
        // stops the tool from acting as if a key or button were still held.
        isRightButtonDown = false;
        isLeftButtonDown = false;
        isSpacebarDown = false;
    }

}
