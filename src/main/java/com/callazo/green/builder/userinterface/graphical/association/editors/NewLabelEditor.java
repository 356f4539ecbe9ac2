/*
 * Creates a label-only association whose label follows the pointer until a click places it or
 * Escape discards it. The constructor configures the association and notifies observers,
 * startEditing registers this editor as an observer and takes keyboard focus, and stopEditing adds
 * and selects the association unless the edit was cancelled.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

public class NewLabelEditor extends LabelEditor {
    private boolean isEditing = false;
    private boolean saveChanges = true;


    public NewLabelEditor(NodeImageAssociationUI ui, ImageAssociation association, ImageAssociationSelectionOverlord selectionOverlord, ImageAssociationModificationObservable modificationObservable) {
        super(ui, association, selectionOverlord, modificationObservable);
        this.ui = ui;

        // The label starts centred at (50, 50) and is sized from the locale, the active view's
        // theme and the image map; the active view must be a GraphicView and the association an
        // ImageAssociationWithNode, or the casts throw.
        association.setLabelPositionUsingCenterPoint(new Point(50, 50));
        association.updateLabelRectangleSize(ui.getTextLookup().getLocale(), ((GraphicView) ui.getViewDirector().getActiveView()).getTheme(), ui.getOverlord().getImageMap());
        association.hasLabel(true);
        association.hasNavigationRegion(false);
        association.hasVariableColor(false);
        ((ImageAssociationWithNode) association).hasAutoLabelLine(false);

        // The hint flags every feature switched above so observers refresh each of them.
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setUsesAutoLabelLineChanged();
        hint.setUsesNavigationRegionChanged();
        hint.setUsesVariableColorRegionChanged();
        hint.setUsesLabelChanged();
        ui.getModificationObserverable().notifyChange(association, this, hint);
    }


    public void startEditing(Point point) {
        super.startEditing(point);
        isEditing = true;
        saveChanges = true;
        // Focus on the image component lets key events such as Escape reach this editor.
        ui.getImageComponent().requestFocus();
        ui.getModificationObserverable().addObserver(this);
    }


    public void paint(Graphics2D g, boolean highlight) {
        association.getPart(PartType.Label).paintEditorPreview(g, ui.getTextLookup().getLocale());
    }


    /**
     * Claims every point while editing, so mouse input stays with this editor until it stops.
     */
    public boolean contains(Point point) {
        return isEditing;
    }


    /**
     * A second call returns at once, so the association is added at most once per session.
     */
    public boolean stopEditing() {
        if (!isEditing)
            return true;

        isEditing = false;
        ui.removePossibleEditor(NewLabelEditor.this);
        ui.getModificationObserverable().removeObserver(this);

        if (saveChanges) {
            ui.getOverlord().addAssociation(association);
            ui.getOverlord().getSelectionOverlord().selectAllAssociations(association, this);
        }
        super.stopEditing();
        ui.repaintAllComponents();
        return true;
    }


    public void mouseMove(Point point, boolean isDrag) {
        association.setLabelPositionUsingCenterPoint(point);
        ui.repaintAllComponents();
    }


    /**
     * Any click, whatever the button, ends editing and keeps the label where it is.
     */
    public void handleClick(Point point, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown) {
        stopEditing();
    }


    /**
     * Escape clears saveChanges before stopping, so the association is not added; other keys go to
     * LabelEditor.
     */
    public void keyTyped(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            saveChanges = false;
            stopEditing();
        } else
            super.keyTyped(e);
    }
}
