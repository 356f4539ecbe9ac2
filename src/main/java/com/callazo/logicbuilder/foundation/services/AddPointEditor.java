/*
 * Places one point figure on a logic block in a single step. The caller first sets the reference
 * name and foreground. setFinalLocation then copies and optionally snaps the location, builds the
 * figure and hands it to the AddService along with the block's logic list and the undo list. It
 * optionally selects the new figure and then ends the edit. Painting only redraws the block, so no
 * preview of the point appears while this editor is active.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

public class AddPointEditor implements DefinitionableEditor
{
    private PointFigureDefinition pointDefinition;

    private EditorInteraction interaction;
    private UndoList undoLord;
    private LogicBlock logicBlock;

    private Modifiable modifiable;
    private String referenceName;
    private ServiceDirector serviceDirector;
    private boolean selectAfterAdding;
    private GraphicPropertyService.GraphicInfo graphicInfo;
    private Color foreground;
    private ResourceDirector resourceDirector;

    public AddPointEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, Definition pointDefinition, EditorInteraction interaction,
                          UndoList undoLord, LogicBlock target, Modifiable modifiable, ValueSetIdentifier valueSetName,
                          ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo)
    {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.graphicInfo = graphicInfo;
        // The cast requires a PointFigureDefinition; any other Definition throws a
        // ClassCastException here, when the editor is built.
        this.pointDefinition = (PointFigureDefinition)pointDefinition;

        this.interaction = interaction;

        this.undoLord = undoLord;
        this.logicBlock = target;
        this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
    }

    @Override
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier)
    {
        // Only the block's existing content is drawn, because the point figure is not created
        // until setFinalLocation runs.
        logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Returns the figure that was built, whatever the AddService does with it. When
     * selectAfterAdding is set, this is also the figure left selected.
     */
    public PointFigure setFinalLocation(Point point, boolean snapToGrid)
    {
        // We do not want to change the original point so we make a copy.
        point = new Point(point);
        if(snapToGrid) Utility.snapPointToGrid(point);
        PointFigure figure = new PointFigure(pointDefinition, point);
        // referenceName and foreground are read only at this point, so setReferenceName and
        // initialize must come first; if they were never called, the figure receives null for
        // both.
        figure.setReferenceName(referenceName);

        figure.setForeground(foreground);

        AddService addService = serviceDirector.getService(AddService.class);
        // The undo list, modifiable, resource director and graphic info are passed straight
        // through; this editor keeps no other record of the added figure.
        addService.addFigure(undoLord, logicBlock.getLogicList(), figure, modifiable, logicBlock, resourceDirector, graphicInfo);


        if(selectAfterAdding)
        {
            // Select, clear and select again so the new figure ends up selected.
            SelectionService selectService = serviceDirector.getService(SelectionService.class);
            selectService.selectObject(figure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
            selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
            selectService.selectObject(figure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
        }

        // One call to setFinalLocation completes the editor's work. cancelEditing ends the edit
        // the same way without adding anything.
        interaction.editingStopped(null);

        return figure;
    }

    public void cancelEditing()
    {
        interaction.editingStopped(null);
    }

    /**
     * Takes effect only if called before setFinalLocation, which copies the value onto the new
     * figure.
     */
    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    @Override
    public void setInteraction(EditorInteraction interaction)
    {
        this.interaction = interaction;
    }

    /**
     * Stores the colour that setFinalLocation later gives the figure; calling this afterwards does
     * not change a figure already added.
     */
    public void initialize(Color foreground)
    {
        this.foreground = foreground;
    }
}
