/*
 * Resizes one ellipse on the canvas by dragging one of its corners. The constructor snapshots the
 * ellipse into a backup and copies the logic list without it, so paint can draw the other figures,
 * then the ellipse with its four corner handles, then wires, labels and microblocks on top.
 * Callers pick a corner with setCornerToDrag, call setWayPoint while dragging, and finish with
 * setFinalLocation, which records an undo memento from the backup, while cancelEditing puts the
 * backed-up bounds back. EditEllipseMemento swaps the old and new figure states on restore and
 * adds its own inverse, so undo and redo alternate.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.ResizeAssistant;
import com.callazo.logicbuilder.foundation.ResizeEdge;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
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

public class EllipseEditor implements DefinitionableEditor {

    private EditorInteraction interaction;
    private UndoList undoLord;
    /**
     * Copy of the caller's logic list with the edited ellipse removed, so paint does not draw that
     * ellipse twice.
     */
    private LogicList logicListMinusEllipse;
    private EllipseFigure ellipseFigure;
    private Modifiable modifiable;
    /**
     * Snapshot of the ellipse as it stood before the current edit, read by save and cancelEditing.
     */
    private EllipseFigure backupEllipse;
    /**
     * The rectangle being resized; it is null after a setCornerToDrag that hit no corner, and then
     * setWayPoint and save do nothing.
     */
    private ResizeAssistant.EditableRectangle editableRectangle;

    public EllipseEditor(
            EditorInteraction interaction,
            UndoList undoLord,
            LogicList logicList,
            EllipseFigure ellipseFigure, Modifiable modifiable) {
        this.interaction = interaction;
        this.undoLord = undoLord;
        this.logicListMinusEllipse = new LogicListInstance();

        this.ellipseFigure = ellipseFigure;
        this.modifiable = modifiable;
        backupEllipse = new EllipseFigure(ellipseFigure.getDefinition());
        ellipseFigure.copyTo(backupEllipse);

        logicList.copyTo(logicListMinusEllipse);
        logicListMinusEllipse.removeFigure(ellipseFigure);
        // Starts with a placeholder so paint and save have a rectangle before any corner is
        // grabbed.
        editableRectangle = ResizeAssistant.creatPlaceholderEditableRectangle(ellipseFigure.getBounds());
    }

    public boolean setCornerToDrag(Point p){
        // Gets null when p is not within RectangleEditor.MARGIN_OF_ERROR of a corner, and the
        // returned boolean lets the caller start a drag only on a hit.
        editableRectangle = ResizeAssistant.createRectangleForResize(ellipseFigure.getBounds(), p, RectangleEditor.MARGIN_OF_ERROR);
        return editableRectangle != null;
    }

    public void setWayPoint(Point point, boolean preseverRatio, boolean snapToGrid){
        if (editableRectangle == null)
            return;

        if (snapToGrid){
            // Snaps a copy so the caller's Point object is not moved.
            point = new Point(point);
            Utility.snapPointToGrid(point);
        }

        ResizeAssistant.setWayPoint(editableRectangle, point, preseverRatio);
        // The figure follows the drag live, so each way point changes it before any memento
        // exists.
        ellipseFigure.setBounds(editableRectangle.getRectangle());
        interaction.needsRepainting(null);
    }

    public void setFinalLocation(Point point, boolean preserveRatio, boolean snapToGrid){
        setWayPoint(point, preserveRatio, snapToGrid);
        save();
    }

    public void setForegroundColor(Color color){
        ellipseFigure.setForeground(color);
    }

    public void setBackgroundColor(Color color){
        ellipseFigure.setBackground(color);
    }

    /**
     * Each call adds a memento holding backupEllipse, then takes a fresh backup, so a later save on
     * the same editor records from the state left by this one.
     */
    private void save(){
        if (editableRectangle == null)
            return;
        Rectangle r = editableRectangle.getRectangle();
        ellipseFigure.setBounds(r);
        // The memento holds the backup as the old state and the live figure itself as the new
        // state.
        Memento memento = new EditEllipseMemento(backupEllipse, ellipseFigure);
        undoLord.add(memento);
        backupEllipse = new EllipseFigure(ellipseFigure.getDefinition());
        ellipseFigure.copyTo(backupEllipse);
        modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
    }

    public void endEdit() {
        interaction.editingStopped(null);
    }

    public void paint(Graphics2D g, float scale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId) {
        LogicBlock.paintPaintables(logicListMinusEllipse.getFigures(), g, scale, dirtyRegion, valueSetId);
        ellipseFigure.paint(g, scale, dirtyRegion, valueSetId);

        // Handles follow the drag rectangle when there is one, and otherwise the figure's own
        // bounds.
        Rectangle r = editableRectangle != null ? editableRectangle.getRectangle() : ellipseFigure.getBounds();

        RectangleEditor.paintHandle(g, r.x, r.y);
        RectangleEditor.paintHandle(g, r.x, r.y + r.height);
        RectangleEditor.paintHandle(g, r.x + r.width, r.y);
        RectangleEditor.paintHandle(g, r.x + r.width, r.y + r.height);
        LogicBlock.paintPaintables(logicListMinusEllipse.getWires(), g, scale, dirtyRegion, valueSetId);
        LogicBlock.paintPaintables(logicListMinusEllipse.getLabels(), g, scale, dirtyRegion, valueSetId);
        LogicBlock.paintPaintables(logicListMinusEllipse.getMicroblocks(), g, scale, dirtyRegion, valueSetId);
    }

    public static class EditEllipseMemento implements Memento{
        private EllipseFigure oldEllipse;
        private EllipseFigure newEllipse;

        public EditEllipseMemento(EllipseFigure oldEllipse, EllipseFigure newEllipse){
            this.oldEllipse = oldEllipse;
            this.newEllipse = newEllipse;
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            // Swaps the contents through a temporary copy: with old A and new B, the temporary
            // gets B, new gets A and old gets B.
            EllipseFigure swapEllipse = new EllipseFigure(oldEllipse.getDefinition());
            newEllipse.copyTo(swapEllipse);

            oldEllipse.copyTo(newEllipse);
            swapEllipse.copyTo(oldEllipse);

            // The roles are reversed in this memento, so restoring it swaps the two states back
            // again.
            Memento memento = new EditEllipseMemento(newEllipse, oldEllipse);
            modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
            undoList.add(memento);
        }

        public String getDescription(LanguageInfo languageInfo) {
            String s = null;
            try {
                s = languageInfo.getText("edit-ellipse-msg");
            } catch (Exception e) {
                s = "Edited ellipse.";
            }
            return s;
        }
    }

    public void cancelEditing() {
        // Puts back the bounds held in backupEllipse, which are those from construction or from
        // the last save, and then repaints and ends editing.
        ellipseFigure.setBounds(backupEllipse.getBounds());
        interaction.needsRepainting(null);
        interaction.editingStopped(null);
    }

    /**
     * Tests the corners in the order NW, SW, NE, SE and returns the first one within 4.0 of udash,
     * or null. For bounds at (10,10) with size 100x50, the point (112,58) lies about 2.8 from
     * (110,60) and gives SOUTH_EAST.
     */
    public ResizeEdge isOverCorner(Point udash) {
        Rectangle r = ellipseFigure.getBounds();

        if (r.getLocation().distance(udash) <= 4.0)
            return ResizeEdge.NORTH_WEST;

        if (new Point(r.x, r.y + r.height).distance(udash) <= 4.0)
            return ResizeEdge.SOUTH_WEST;

        if (new Point(r.x + r.width, r.y).distance(udash) <= 4.0)
            return ResizeEdge.NORTH_EAST;

        if (new Point(r.x + r.width, r.y + r.height).distance(udash) <= 4.0)
            return ResizeEdge.SOUTH_EAST;

        return null;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.interaction = interaction;
    }
}
