/*
 * Places a new text figure interactively: the figure follows the pointer as a preview until
 * createText adds it to the logic block through AddService. The expected order is the constructor,
 * then optionally intialize and setReferenceName, then setWayPoint as the pointer moves, then
 * either createText or cancelEditing. Each move repaints the union of the new and previous preview
 * areas. Adding can also replace the selection with the new figure.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class AddTextEditor implements DefinitionableEditor {
    private TextFigure textFigure;
    private AddService addService;
    private EditorInteraction interaction;
    private UndoList undoLord;
    private LogicBlock logicBlock;
    private Modifiable modifiable;
    private EditOrderContainer editOrderContainer;
    private Definition definition;
    private ResourceDirector resourceDirector;
    /**
     * Area repainted on the previous move; joining it with the current area erases the old
     * preview.
     */
    private Rectangle lastDirtyRegion = new Rectangle();
    private Rectangle currentDirtyRegion = new Rectangle();
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
    private ServiceDirector serviceDirector;
    private boolean selectAfterAdding;
    private GraphicPropertyService.GraphicInfo graphicInfo;
    private ValueSetIdentifier valueSetIdentifier;

    public AddTextEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, EditorInteraction interaction, Definition definition, UndoList undoLord, LogicBlock target, Modifiable modifiable, EditOrderContainer editOrderContainer, ValueSetIdentifier valueSetIdentifier, ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.graphicInfo = graphicInfo;
        this.addService = serviceDirector.getService(AddService.class);
        this.interaction = interaction;
        this.definition = definition;
        this.undoLord = undoLord;
        this.logicBlock = target;
        this.modifiable = modifiable;
        this.editOrderContainer = editOrderContainer;
        this.valueSetIdentifier = valueSetIdentifier;
        this.resourceDirector = resourceDirector;

        // The definition must be a TextFigureDefinition, or the cast throws.
        textFigure = new TextFigure((TextFigureDefinition) definition);
    }

    public void setWayPoint(Point point, boolean snapToGrid) {
        if (snapToGrid) {
            // Snapping works on a copy so the caller's Point is left unchanged.
            point = new Point(point);
            Utility.snapPointToGrid(point);
        }

        textFigure.setLocation(point);

        // The repaint area is the figure bounds moved up-left by 10 and grown by 20 on each side,
        // joined with the previous area so the old preview position gets erased as well.
        currentDirtyRegion.setBounds(textFigure.getBounds());
        currentDirtyRegion.translate(-10, -10);
        currentDirtyRegion.grow(20, 20);
        dirtyRegion.setBounds(currentDirtyRegion);
        dirtyRegion.add(lastDirtyRegion);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegion.setBounds(currentDirtyRegion);
    }

    /**
     * Places the figure at the final point and adds it in one step.
     */
    public TextFigure createText(Point point, boolean snapToGrid) {
        setWayPoint(point, snapToGrid);

        endEdit();
        return textFigure;
    }

    /**
     * Only the rectangle's top-left corner is used; its size does not change the figure.
     */
    public TextFigure createText(Rectangle bounds, boolean snapToGrid) {
        setWayPoint(bounds.getLocation(), snapToGrid);

        endEdit();
        return textFigure;
    }

    private void endEdit() {
        // The figure is added with this editor's undo list, so the add can be undone.
        addService.addFigure(undoLord, logicBlock.getLogicList(), textFigure, modifiable, editOrderContainer, resourceDirector, graphicInfo);
        if (selectAfterAdding) {
            SelectionService selectService = serviceDirector.getService(SelectionService.class);
            // Clearing first makes the new figure the only selected object.
            selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
            selectService.selectObject(textFigure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
            // The repaint area is widened by 10 so the area around the selected figure is also
            // redrawn.
            dirtyRegion.expand(10);
        }
        interaction.editingStopped(dirtyRegion);
    }

    @Override
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        // The block is painted first, so the preview figure is drawn on top of it.
        logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        textFigure.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    public void cancelEditing() {
        // The figure is not added; the repaint area only covers its bounds and the last preview
        // area, without the margin setWayPoint adds.
        currentDirtyRegion.setBounds(textFigure.getBounds());
        dirtyRegion.setBounds(currentDirtyRegion);
        dirtyRegion.add(lastDirtyRegion);
        interaction.editingStopped(dirtyRegion);
    }

    public void setReferenceName(String referenceName) {
        textFigure.setReferenceName(referenceName);
    }

    @Override
    public void setInteraction(EditorInteraction interaction) {
        this.interaction = interaction;
    }

    /**
     * Sets the figure's colours, glyph set and background transparency; call before creating the
     * text so the added figure carries them.
     */
    public void intialize(Color foreground, Color background, GlyphSet glyphSet, boolean transparentBackground) {
        textFigure.setForeground(foreground);
        textFigure.setBackground(background);
        textFigure.setGlyphSet(glyphSet);
        textFigure.setBackgroundTransparent(transparentBackground);
    }
}
