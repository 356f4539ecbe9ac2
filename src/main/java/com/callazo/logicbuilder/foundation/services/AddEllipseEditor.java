package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.ResizeAssistant;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.EllipseFigure;
import com.callazo.logicbuilder.foundation.figures.EllipseFigureDefinition;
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

/**
 *  Multi-event editor for adding ellipses to a logic sheet
 */
public class AddEllipseEditor implements DefinitionableEditor 
{
    private EditorInteraction interaction;
    private UndoList undoLord;
    private LogicBlock logicBlock;
    private Modifiable modifiable;
    private EllipseFigure figure;
    private Point startPoint;
    private ResizeAssistant.EditableRectangle editableRectangle;
    private Rectangle lastDirtyRegionBounds = new Rectangle();
    private Rectangle currentDirtyRegionBounds = new Rectangle();
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
    private ServiceDirector serviceDirector;
    private ResourceDirector resourceDirector;
    private GraphicPropertyService.GraphicInfo graphicInfo;
    private boolean selectAfterAdding;
    
    
    /**
     *  Constructor
     *
     *@param  serviceDirector               service director
     *@param  selectAfterAdding             should we select the figure after adding once created
     *@param  definition                    the figure definition
     *@param  interaction                   editor interaction
     *@param  undoLord                      undo lord
     *@param  target                        target
     *@param  modifiable                    object that is being modified
     *@param  resourceDirector              resources
     *@param  graphicInfo                   graphic info
     */
    public AddEllipseEditor(ServiceDirector serviceDirector,
    		                boolean selectAfterAdding,
                            EllipseFigureDefinition definition,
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

        // The figure exists from construction on, so the setters and paint can use it before any
        // click.
        figure = new EllipseFigure(definition);
    }


    /**
     *  Sets up the ellipse at the given point
     *
     *@param  point       the starting point
     *@param  snapToGrid  should the point be snapped to the grid
     */
    public void setLocation(Point point, boolean snapToGrid) 
    {
        startPoint = new Point(point);
        if (snapToGrid) 
        {
            Utility.snapPointToGrid(startPoint);
        }
        figure.setLocation(startPoint);
        // The bottom-right corner is made editable so later way points stretch the ellipse from
        // the fixed start point.
        editableRectangle = ResizeAssistant.createBottomRightEditableRectangle(figure.getBounds());
        currentDirtyRegionBounds.setBounds(figure.getBounds());
        dirtyRegion.setBounds(currentDirtyRegionBounds);
        dirtyRegion.add(lastDirtyRegionBounds);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }


    /**
     *  Set's the way point and updates the display
     *
     *@param  point       location that the mouse moved
     *@param  circle      constrain the ellipse to a circle
     *@param  snapToGrid  should the point be snapped to the grid
     */
    public void setWayPoint(Point point, boolean circle, boolean snapToGrid) 
    {
        // Movement before the first location is set is ignored.
        if (startPoint != null) 
        {
            // The point is copied so that snapping does not change the caller's point.
            point = new Point(point);
            if (snapToGrid) 
            {
                Utility.snapPointToGrid(point);
            }
            ResizeAssistant.setWayPoint(editableRectangle, point, circle);
            figure.setBounds(editableRectangle.getRectangle());
            currentDirtyRegionBounds.setBounds(figure.getBounds());
            dirtyRegion.setBounds(currentDirtyRegionBounds);
            dirtyRegion.add(lastDirtyRegionBounds);
            interaction.needsRepainting(dirtyRegion);
            lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
        }
    }


    /**
     *  Ends the editing of the figure
     *
     *@param  point       End point
     *@param  circle      should a circle be created
     *@param  snapToGrid  snap the point to the grid
     *@return             the new ellipse figure, or null if it was too small to add
     */
    public EllipseFigure createEllipse(Point point, boolean circle, boolean snapToGrid) 
    {
        // The final point is applied as a last way point before the figure is committed.
        setWayPoint(point, circle, snapToGrid);
        endEdit();
        return figure;
    }


    /**
     *  Ends the editing
     */
    private void endEdit() 
    {
        // A figure 1 unit or less in width or height is discarded and null is returned, so a click
        // without a drag adds nothing.
        if (figure.getBounds().width > 1 && figure.getBounds().height > 1) 
        {
        	AddService addService = serviceDirector.getService(AddService.class);
            addService.addFigure(undoLord, logicBlock.getLogicList(), figure, modifiable, logicBlock, resourceDirector, graphicInfo);
            
            if(selectAfterAdding)
            {
	            SelectionService selectService = serviceDirector.getService(SelectionService.class);
	            selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
	            selectService.selectObject(figure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
	            // Grows the region so selection handles drawn outside the figure are repainted
	            // too.
	            dirtyRegion.expand(10);
            }
        }
        else
        {
            figure = null;        	
        }
        // Editing stops in both cases; the dirty region clears the preview even when nothing was
        // added.
        interaction.editingStopped(dirtyRegion);
    }


    /**
     *  Paints the editor graphics <B>Note</B> The clipping region of the graphics will be set to the current dirty regions framing rectangle, which is in document coordinates.
     *
     *@param  graphics              graphics to render editor to
     *@param  zoomFactor            zoom factor
     *@param  dirtyRegion           area of the figure that needs redrawing. This region will have a framing rectangle that will be valid when this  method is called.
     *@param  valueSetIdentifier    value set to pull the values from
     */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) 
    {
        logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
        // The figure is drawn after the sheet so the preview stays on top.
        figure.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }


    /**
     *  Cancel the editing of the ellipse
     */
    public void cancelEditing() 
    {
        interaction.editingStopped(null);
    }


    /**
     *  Set's the reference name of the editor
     *
     *@param  referenceName  the reference name
     */
    public void setReferenceName(String referenceName) 
    {
        figure.setReferenceName(referenceName);
    }


    /**
     *  Set's the container that will be used for drawing and controling the editor
     *
     *@param  interaction  interaction object
     */
    public void setInteraction(EditorInteraction interaction) 
    {
        this.interaction = interaction;
    }


    /**
     *  Initialize's the editor with the below properties
     *
     *@param  foreground   foreground color
     *@param  background   background color
     *@param  linePattern  line pattern
     *@param  fillPattern  fill pattern
     *@param  isFilled     is the ellipse filled
     */
    public void intialize(Color foreground, Color background, StrokePattern linePattern, FillPattern fillPattern, boolean isFilled) 
    {
        figure.setForeground(foreground);
        figure.setBackground(background);
        figure.setLinePattern(linePattern);
        figure.setFillPattern(fillPattern);
        figure.setFilled(isFilled);
    }
}
