/*
 * Runs one editing session on a single text figure. The constructor copies the figure into a
 * backup and records its starting corner. setWayPoint then reshapes the live figure from that
 * corner toward each dragged point. endEdit commits by pushing an EditTextMemento that pairs the
 * backup with the live figure, while cancelEditing copies the backup back onto the live figure.
 * paint draws the rest of the logic list around the edited figure, then an outline of the figure's
 * bounds, and finally its focused handles on top.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The TextEditor is a class used to control the editing of text figures and provides methods to update,
 * end, and cancel the editing session.
 */
public class TextEditor implements DefinitionableEditor
{

    private EditorInteraction                 interaction;
    private UndoList                          undoLord;
    private LogicList                         logicList;
    private TextFigure                        textFigure;
    private Modifiable                        modifiable;
    /**
     * State of the figure when the session began; it is the old side of the undo memento and the
     * source that cancelEditing restores from.
     */
    private TextFigure                        backupFigure;
    private RectangleFigure                   tempRectangle;
    /**
     * Anchor corner taken as a copy at construction, so every setWayPoint call spans from the same
     * starting point even while the live figure's location changes.
     */
    private Point 							  location;


    public TextEditor(EditorInteraction interaction, UndoList undoLord, LogicList logicList,
                      TextFigure editableTextFigure, Modifiable modifiable)
    {
        this.interaction = interaction;
        this.undoLord = undoLord;
        this.logicList = logicList;
        this.textFigure = editableTextFigure;
        this.modifiable = modifiable;
        // The backup is built from the same definition and bounds, then filled by copyTo below so
        // it holds the whole pre-edit state.
        backupFigure = new TextFigure((TextFigureDefinition)editableTextFigure.getDefinition(), 
				editableTextFigure.getBounds());
        // Scratch rectangle with no definition, used by paint only to outline the figure's current
        // bounds.
        tempRectangle = new RectangleFigure(null);
        editableTextFigure.copyTo(backupFigure);
		location = new Point( editableTextFigure.getLocation() );
    }

    public void setWayPoint(Point point, boolean inSquareMode, boolean snapToGrid)
    {
        if( snapToGrid )
        {
            // Snapping is applied to a copy so the Point passed by the caller is never touched.
            point = new Point( point );
            Utility.snapPointToGrid( point );
        }
        textFigure.setRectangle(location, point, inSquareMode);
        interaction.needsRepainting(null);
    }

    public void setLocation(Point point, boolean inSquareMode, boolean snapToGrid)
    {
        // A final drop is a waypoint followed by endEdit, so the last position is committed and
        // recorded for undo in one call.
        setWayPoint(point, inSquareMode, snapToGrid);
        endEdit();
    }

    public Rectangle getBounds()
    {
        return textFigure.getBounds();
    }

    public void endEdit()
    {
        // The memento keeps references to both the backup and the live figure; restoring swaps
        // state between these same two objects.
        undoLord.add(new EditTextMemento(backupFigure, textFigure));
        interaction.editingStopped(null);
        modifiable.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
    }

    public void paint(Graphics2D g2d, float scale, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier)
    {
        // Other figures are painted before the edited text and its outline, and wires, labels and
        // microblocks after it, so those stay drawn above the text being edited.
        LogicBlock.paintPaintables(logicList.getFigures(), g2d, scale, dirtyRegion,
                valueSetIdentifier);
        textFigure.paint(g2d, scale, dirtyRegion, valueSetIdentifier);
        tempRectangle.setBounds(textFigure.getBounds());
        tempRectangle.paint(g2d, scale, dirtyRegion, valueSetIdentifier);
        LogicBlock.paintPaintables(logicList.getWires(), g2d, scale, dirtyRegion,
                valueSetIdentifier);
        LogicBlock.paintPaintables(logicList.getLabels(), g2d, scale, dirtyRegion,
                valueSetIdentifier);
        LogicBlock.paintPaintables(logicList.getMicroblocks(), g2d, scale, dirtyRegion,
                valueSetIdentifier);

        textFigure.paintHandles(g2d, scale, SelectionLord.FOCUSED_HANDLE_COLOR,
            valueSetIdentifier.getLanguageInfo());
   }

    public static class EditTextMemento implements Memento
    {
        private TextFigure oldTextFigure;
        private TextFigure newTextFigure;

        public EditTextMemento(TextFigure oldText, TextFigure newText)
        {
            oldTextFigure = oldText;
            newTextFigure = newText;
        }

        /**
         * Swaps the two figures' state through a scratch copy: new goes to scratch, old goes to
         * new, and scratch goes to old. If old showed "A" and new "B", afterwards the live figure
         * shows "A" and the backup shows "B". A reversed memento is then added, so restoring that
         * one swaps them back.
         */
        public void restore(UndoList undoLord, Modifiable controlProgram)
        {
            TextFigure swapRectangle = new TextFigure((TextFigureDefinition) oldTextFigure
                    .getDefinition(), oldTextFigure.getBounds());
            newTextFigure.copyTo(swapRectangle);
            oldTextFigure.copyTo(newTextFigure);
            swapRectangle.copyTo(oldTextFigure);
            Memento memento = new EditTextMemento(newTextFigure, oldTextFigure);
            undoLord.add(memento);
            controlProgram.setModified(false, Modifiable.PROPERTY_PAGE_CHANGE);
        }

        public String getDescription(LanguageInfo languageInfo)
        {
            String localText;
            try {
                // Falls back to fixed English text if the language lookup throws.
                localText = languageInfo.getText("edit-text-msg");
            }
            catch (Exception ex) {
                localText = "Edited Text.";
            }
            return localText;
        }
    }

    public void cancelEditing()
    {
        backupFigure.copyTo(textFigure);
        // After the state copy, the backup's location is also set on the live figure explicitly.
        textFigure.setLocation(backupFigure.getLocation());
        interaction.editingStopped(null);
    }

    /**
     * Replaces the receiver of the repaint and editing-stopped notifications for the rest of the
     * session.
     */
    public void setInteraction(EditorInteraction interaction)
    {
        this.interaction = interaction;
    }

}
