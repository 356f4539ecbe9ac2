/*
 * Lets a user drag out a rectangle figure. setStartingLocation anchors one corner, each
 * setWayPoint reshapes the figure from that anchor to the current point, and setEndingLocation
 * applies the last point and commits. The figure is created once in the constructor and styled
 * through intialize. It is drawn on top of the block during the drag. Each repaint request covers
 * both the figure's previous and current bounds, so the area it just left is redrawn.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.RectangleFigure;
import com.callazo.logicbuilder.foundation.figures.RectangleFigureDefinition;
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
import java.awt.Rectangle;

public class AddRectangleEditor implements DefinitionableEditor
{
    private EditorInteraction interaction;

    private UndoList undoLord;
    private LogicBlock logicBlock;
    private Modifiable modifiable;
    /**
     * Holds the bounds sent in the previous repaint request; they are merged into each new request
     * so the old outline gets cleared.
     */
    private Rectangle lastDirtyRegionBounds = new Rectangle();
    private Rectangle currentDirtyRegionBounds = new Rectangle();
    /**
     * One region object is reused for every repaint request and is finally handed to
     * editingStopped.
     */
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();

    /**
     * Set to null when the drag ends without an added figure, in which case setEndingLocation
     * returns null.
     */
    private RectangleFigure figure;
    private Point startPoint;
    private ResourceDirector resourceDirector;
    private GraphicPropertyService.GraphicInfo graphicInfo;
    private ServiceDirector serviceDirector;
    private boolean selectAfterAdding;

    public AddRectangleEditor(ServiceDirector serviceDirector, boolean selectAfterAdding,
                              RectangleFigureDefinition figureDefinition,
                              EditorInteraction interaction,
                              UndoList undoLord,
                              LogicBlock target,
                              Modifiable modifiable,
                              ResourceDirector resourceDirector,
                              GraphicPropertyService.GraphicInfo graphicInfo)
    {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.interaction = interaction;
        this.undoLord = undoLord;
        this.logicBlock = target;
        this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
        figure = createRectangleFigure(figureDefinition);
    }

    /**
     * This is called from the constructor, so an override runs before any subclass field
     * initializers or constructor body and must not rely on them.
     */
    protected RectangleFigure createRectangleFigure(RectangleFigureDefinition figureDefinition)
    {
        return new RectangleFigure(figureDefinition);
    }


    public void setStartingLocation(Point point, boolean snapToGrid)
    {
        // startPoint is a snapped copy, so the caller's Point is left unchanged; it stays the
        // anchor for every later setWayPoint.
        startPoint = new Point(point);
        if(snapToGrid) Utility.snapPointToGrid(startPoint);
        figure.setLocation(point);

        currentDirtyRegionBounds.setBounds(figure.getBounds());
        dirtyRegion.setBounds(currentDirtyRegionBounds);
        // The request holds the current bounds plus the last ones, so the spot the figure moved
        // away from is repainted along with where it now is.
        dirtyRegion.add(lastDirtyRegionBounds);
        interaction.needsRepainting(dirtyRegion);
        // Remember what was just requested so the next update can include it.
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }

    public void intialize(Color foreground, Color background, StrokePattern linePattern,
                          FillPattern fillPattern, boolean isFilled)
    {
        figure.setForeground(foreground);
        figure.setBackground(background);
        figure.setLinePattern(linePattern);
        figure.setFillPattern(fillPattern);
        figure.setFilled(isFilled);
    }

    public void setWayPoint(Point point, boolean square, boolean snapToGrid)
    {
        // Calls made before setStartingLocation are ignored, since no anchor exists yet.
        if (startPoint != null) {
            // We do not want to change the original point so we make a copy.
            point = new Point(point);
            if (snapToGrid) Utility.snapPointToGrid(point);
            // The square flag is passed on to setRectangle, which shapes the figure between the
            // anchor and the snapped copy of the point.
            figure.setRectangle(startPoint, point, square);

            currentDirtyRegionBounds.setBounds(figure.getBounds());
            dirtyRegion.setBounds(currentDirtyRegionBounds);
            dirtyRegion.add(lastDirtyRegionBounds);
            interaction.needsRepainting(dirtyRegion);
            lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
        }
    }

    /**
     * Returns null when endEdit drops the figure, because it was too small or the AddService did
     * not add it.
     */
    public RectangleFigure setEndingLocation(Point point, boolean square, boolean snapToGrid)
    {
        setWayPoint(point, square, snapToGrid);
        endEdit();
        return figure;
    }

    private void endEdit()
    {
        // Both sides must exceed 1. For example, bounds 1 wide and 50 tall are discarded rather
        // than added.
        if(figure.getBounds().width > 1 && figure.getBounds().height > 1)
        {
            AddService addService = serviceDirector.getService(AddService.class);
            boolean didAdd = addService.addFigure(undoLord,
                          logicBlock.getLogicList(),
                          figure,
                          modifiable,
                          logicBlock,
                          resourceDirector,
                          graphicInfo);
            if(didAdd)
            {
                if(selectAfterAdding)
                {
                    SelectionService selectService = serviceDirector.getService(SelectionService.class);
                    // Clearing first makes the new figure replace any earlier selection.
                    selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
                    selectService.selectObject(figure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);

                    // Widen the repainted area around the newly selected figure.
                    dirtyRegion.expand(10);
                }
            }
            else
            {
                // The service did not add the figure, so dropping the reference makes
                // setEndingLocation return null.
                figure = null;
            }
        }
        else
        {
            figure = null;
        }

        // The dirty region is passed in every case, so the last drawn preview area is repainted
        // even when no figure was added.
        interaction.editingStopped(dirtyRegion);
    }

    @Override
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier)
    {
        logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        // Draws the in-progress rectangle over the block contents while the drag is under way.
        figure.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    public void cancelEditing()
    {
        // Ends the edit without adding the figure and without passing a dirty region.
        interaction.editingStopped(null);
    }

    public void setReferenceName(String referenceName)
    {
        // The name is stored on the figure itself, so it has to be set before setEndingLocation
        // adds the figure or drops it.
        figure.setReferenceName(referenceName);
    }

    @Override
    public void setInteraction(EditorInteraction interaction)
    {
        this.interaction = interaction;
    }
}
