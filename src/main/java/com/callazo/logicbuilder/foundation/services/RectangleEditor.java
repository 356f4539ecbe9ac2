package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.ResizeAssistant;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This is an editor for resizing rectangle objects.
 */
public class RectangleEditor implements DefinitionableEditor {

    /**
     * This memento tracks the change a rectangle may undergo during a resize.
     */
    static public class EditRectangleMemento implements Memento {

        private RectangleFigure oldRectangle;
        private RectangleFigure newRectangle;

        /**
         * The memento must know the rectangle resize which it is recording.
         * @param oldRectangle the state of the rectangle before the edit
         * @param newRectangle the state after
         */
        public EditRectangleMemento(RectangleFigure oldRectangle, RectangleFigure newRectangle) {
            this.oldRectangle = oldRectangle;
            this.newRectangle = newRectangle;
        }

        /**
         * Swaps the contents of the two figures, going through a temporary copy, so newRectangle
         * holds the earlier state again. It then adds a reverse memento so the same call order
         * serves redo.
         */
        public void restore(UndoList undoLord, Modifiable modifiable) {
            RectangleFigure swapRectangle = new RectangleFigure(oldRectangle.getDefinition());
            newRectangle.copyTo(swapRectangle);

            oldRectangle.copyTo(newRectangle);
            swapRectangle.copyTo(oldRectangle);

            Memento memento = new EditRectangleMemento(newRectangle, oldRectangle);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
            undoLord.add(memento);
        }

        public String getDescription(LanguageInfo languageInfo) {
            String description = null;
            // If the text lookup throws, the English fallback is used.
            try {
                description = languageInfo.getText("edit-rect-msg");
            } catch (Exception e) {
                description = "Edited rectangle.";
            }
            return description;
        }
    }
    private EditorInteraction interaction;
    private UndoList undoLord;
    private ResizeAssistant.EditableRectangle editableRectangle;
    private RectangleFigure rectangleFigure;
    private Modifiable modifiable;
    private LogicList logicListMinusRectangle;
    private RectangleFigure backupRectangle;

    /**
     * Pick distance in model units; a point within 4 of a corner counts as that corner.
     */
    public static final int MARGIN_OF_ERROR = 4;

    /**
     * Constructs a RectangleEditor.
     * @param interaction the interface with the environment surrounding the editor
     * @param undoLord the UndoLord used to track changes
     * @param logicList the logic list which contains (among other things) the rectangle to edit
     * @param rectangle the one rectangle which is modified
     * @param modifiable thing to be informed when modifications occur
     */
    public RectangleEditor(EditorInteraction interaction, UndoList undoLord, LogicList logicList, RectangleFigure rectangle, Modifiable modifiable) {
        this.interaction = interaction;
        this.undoLord = undoLord;
        // A copy of the list without the edited rectangle, so paint can draw the rectangle and its
        // handles between the other figures and the wires, labels and microblocks.
        logicListMinusRectangle = new LogicListInstance();
        rectangleFigure = rectangle;
        this.modifiable = modifiable;
        // Snapshot of the rectangle taken before any drag; save() records it as the undo state.
        backupRectangle = new RectangleFigure(rectangle.getDefinition());
        rectangle.copyTo(backupRectangle);
        // Placeholder so paint has bounds to draw before a corner is chosen.
        editableRectangle = ResizeAssistant.creatPlaceholderEditableRectangle(rectangleFigure.getBounds());
        logicList.copyTo(logicListMinusRectangle);
        logicListMinusRectangle.removeFigure(rectangleFigure);
    }

    /**
     * Indicates the corner which is being dragged should the user drag the mouse.
     * @param modelCoordinate model coordinate of the point indicating the drag corner.
     * @return true if the point is over a corner and false otherwise
     */
    public boolean setCornerToDrag(Point modelCoordinate) {
        // Returns null when the point is not within MARGIN_OF_ERROR of a corner; setWayPoint and
        // save then do nothing.
        editableRectangle = ResizeAssistant.createRectangleForResize(rectangleFigure.getBounds(), modelCoordinate, MARGIN_OF_ERROR);
        if (editableRectangle == null) {
            return false;
        }
        else
            return true;
    }

    /**
     * Moves the dragged corner to an intermediate location.
     * @param pointInModelCoordinates new corner location.
     * @param protectAspectRatio true if the undergoing rectangle's aspect ratio should be preserved
     * @param snapToGrid true if the new location should be adjusted so that it lies on a grid line
     */
    public void setWayPoint(Point pointInModelCoordinates, boolean protectAspectRatio, boolean snapToGrid) {
        if (editableRectangle == null) {
            return;
        }

        Point location = pointInModelCoordinates;
        if (snapToGrid) {
            // Copies the point before snapping so the caller's Point is left unchanged.
            location = new Point(pointInModelCoordinates);
            Utility.snapPointToGrid(location);
        }

        ResizeAssistant.setWayPoint(editableRectangle, location, protectAspectRatio);
        // The figure is updated on every waypoint so the live drag shows; undo is recorded only in
        // save().
        rectangleFigure.setBounds(editableRectangle.getRectangle());
        interaction.needsRepainting(null);
    }

    /**
     * Moves the dragged corner to its final location and records the change.
     * @param pointInModelCoordinates new corner location.
     * @param protectAspectRatio true if the undergoing rectangle's aspect ratio should be preserved
     * @param snapToGrid true if the new location should be adjusted so that it lies on a grid line
     */
    public void setFinalLocation(Point pointInModelCoordinates, boolean protectAspectRatio, boolean snapToGrid) {
        setWayPoint(pointInModelCoordinates, protectAspectRatio, snapToGrid);
        save();
    }

    /**
     * Tells the UndoLord to record what was done.
     */
    private void save() {
        if (editableRectangle == null) {
            return;
        }
        rectangleFigure.setBounds(editableRectangle.getRectangle());
        undoLord.add(new EditRectangleMemento(backupRectangle, rectangleFigure));
        backupRectangle = new RectangleFigure(rectangleFigure.getDefinition());
        rectangleFigure.copyTo(backupRectangle);
        modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
    }

    /**
     * Cleans up shop.
     */
    public void endEdit() {
        interaction.editingStopped(null);
    }

    /**
     * Paints the rectangle to be edited and the rest of the logic list.
     * @param g2 context in which to draw
     * @param scale the zoom factor
     * @param dirtyArea what part of the screen needs to be redrawn
     * @param valueSetIdentifierLord object to use to get the values of various quantities
     */
    public void paint(Graphics2D g2, float scale, DirtyRegion dirtyArea, ValueSetIdentifier valueSetIdentifierLord) {
        LogicBlock.paintPaintables(logicListMinusRectangle.getFigures(), g2, scale, dirtyArea, valueSetIdentifierLord);

        Rectangle rectangle = editableRectangle != null ? editableRectangle.getRectangle() : rectangleFigure.getBounds();
        rectangleFigure.paint(g2, scale, dirtyArea, valueSetIdentifierLord);
        paintHandle(g2, rectangle.x, rectangle.y);
        paintHandle(g2, rectangle.x, rectangle.y + rectangle.height);
        paintHandle(g2, rectangle.x + rectangle.width, rectangle.y);
        paintHandle(g2, rectangle.x + rectangle.width, rectangle.y + rectangle.height);

        LogicBlock.paintPaintables(logicListMinusRectangle.getWires(), g2, scale, dirtyArea, valueSetIdentifierLord);
        LogicBlock.paintPaintables(logicListMinusRectangle.getLabels(), g2, scale, dirtyArea, valueSetIdentifierLord);
        LogicBlock.paintPaintables(logicListMinusRectangle.getMicroblocks(), g2, scale, dirtyArea, valueSetIdentifierLord);
    }

    /**
     * Draws a resize handle.
     * @param graphics context in which to draw
     * @param x model coordinate of the handle center
     * @param y model coordinate of the handle center
     */
    public static void paintHandle(Graphics2D graphics, int x, int y) {
        // Moves the 5x5 square's corner up and left by 3, roughly centering it on the point: a
        // corner at (10,10) gives a square from (7,7) to (12,12).
        x -= 3;
        y -= 3;

        graphics.setColor(Color.black);
        graphics.fillRect(x, y, 5, 5);
        graphics.setColor(SelectionLord.FOCUSED_HANDLE_COLOR);
        graphics.drawRect(x, y, 5, 5);
    }

    public void cancelEditing() {
	    backupRectangle.copyTo(rectangleFigure);
	    interaction.needsRepainting(null);
	    interaction.editingStopped(null);
    }

    /**
     * Examines the bounds of the rectangle to find out if the point is near one of the bounds corners according to
     * {@link #MARGIN_OF_ERROR}.
     * @param point what to compare against the corners
     * @return if the point is near a corner, that corner and null otherwise
     */
    public ResizeEdge isOverCorner(Point point) {
        Rectangle bounds = rectangleFigure.getBounds();
        // Checked in the order NW, SW, NE, SE; on a rectangle small enough that corners are within
        // 4 of each other, the first match wins.
        if (bounds.getLocation().distance(point) <= MARGIN_OF_ERROR) {
            return ResizeEdge.NORTH_WEST;
        } else if (new Point(bounds.x, bounds.y + bounds.height).distance(point) <= MARGIN_OF_ERROR) {
            return ResizeEdge.SOUTH_WEST;
        } else if (new Point(bounds.x + bounds.width, bounds.y).distance(point) <= MARGIN_OF_ERROR) {
            return ResizeEdge.NORTH_EAST;
        } else if (new Point(bounds.x + bounds.width, bounds.y + bounds.height).distance(point) <= MARGIN_OF_ERROR) {
            return ResizeEdge.SOUTH_EAST;
        } else {
            return null;
        }
    }

    public void setInteraction(EditorInteraction interaction) {
	    this.interaction = interaction;
    }
}
