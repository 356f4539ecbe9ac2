package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.ArcFigureDefinition;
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
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

/**
 *  Multi-event editor for adding arcs to a logic sheet
 */
public class AddArcEditor implements DefinitionableEditor
{
    private ArcFigureDefinition definition;
    private EditorInteraction interaction;
    private UndoList undoLord;
    private LogicBlock logicBlock;
    private Modifiable modifiable;
    private Point centerPoint;
    private double radius;
    private boolean isFilled = false;
    private Point startingAnglePoint;
    private Point endingAnglePoint;
    private Ellipse2D ellipse;
    private Arc2D arc;
    private Rectangle bounds;
    private String referenceName;
    private ArcFigure figure;
    private Rectangle lastDirtyRegionBounds = new Rectangle();
    private Rectangle currentDirtyRegionBounds = new Rectangle();
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();
    private ServiceDirector serviceDirector;
    private boolean selectAfterAdding;
    private Color foreground;
    private Color background;
    private StrokePattern linePattern;
    private FillPattern fillPattern;
    private ResourceDirector resourceDirector;
    private GraphicPropertyService.GraphicInfo graphicInfo;


    /**
     *  Constructor
     *
     *@param  serviceDirector               service director
     *@param  selectAfterAdding             should we select the figure after adding once created
     *@param  definition                    the definition
     *@param  interaction                   editor interaction
     *@param  undoLord                      undo lord
     *@param  target                        target
     *@param  modifiable                    object that is being modified
     *@param  resourceDirector              resources
     *@param  graphicInfo                   graphic info
     */
    public AddArcEditor(ServiceDirector serviceDirector, 
    		            boolean selectAfterAdding, 
                        ArcFigureDefinition definition,
                        EditorInteraction interaction,
                        UndoList undoLord,                        
                        LogicBlock target,
                        Modifiable modifiable,
                        ResourceDirector resourceDirector,
                        GraphicPropertyService.GraphicInfo graphicInfo)
    {
    	this.serviceDirector = serviceDirector;
    	this.selectAfterAdding = selectAfterAdding;
        this.definition = definition;
        this.interaction = interaction;
        this.undoLord = undoLord;
        this.logicBlock = target;
        this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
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
        // The sheet is painted first so the white preview outline lands on top of it.
        logicBlock.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);

        graphics.setColor(Color.white);
        // Only one of arc and ellipse is non-null at a time: the ellipse previews the radius, and
        // it is cleared once the arc is created.
        if (arc != null)
        {
            graphics.draw(arc);
        }
        if (ellipse != null)
        {
            graphics.draw(ellipse);
        }
    }


    /**
     *  Moves the created arc to the given point
     *
     *@param  point       the starting point
     *@param  snapToGrid  should the point be snapped to the grid
     */
    public void setLocation(Point point, boolean snapToGrid)
    {
        // Does nothing until the arc figure exists, which only happens after the ending angle is
        // set.
        if (figure != null)
        {
            Point startPoint = new Point(point);
            if (snapToGrid)
            {
                Utility.snapPointToGrid(startPoint);
            }
            figure.setLocation(startPoint);
            currentDirtyRegionBounds.setBounds(figure.getBounds());
            dirtyRegion.setBounds(currentDirtyRegionBounds);
            // The previous bounds are added so the area the figure left is also repainted.
            dirtyRegion.add(lastDirtyRegionBounds);
            interaction.needsRepainting(dirtyRegion);
            lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
        }
    }


    /**
     *  Sets the center of the arc for the first mouse hit
     *
     *@param  centerPoint  location that the mouse moved
     *@param  snapToGrid   should the point be snapped?
     */
    public void setCenterPoint(Point centerPoint, boolean snapToGrid)
    {
        this.centerPoint = new Point(centerPoint);
        if (snapToGrid)
        {
            Utility.snapPointToGrid(this.centerPoint);
        }
        // The dirty region uses the raw mouse point, not the snapped center.
        currentDirtyRegionBounds.setBounds(new Rectangle(centerPoint));
        dirtyRegion.setBounds(currentDirtyRegionBounds);
        dirtyRegion.add(lastDirtyRegionBounds);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }


    /**
     *  Sets if a fill should be done with the arc
     *
     *@param  isFilled  if a fill should be done
     */
    public void setFilled(boolean isFilled)
    {
        this.isFilled = isFilled;
        interaction.needsRepainting(null);
    }


    /**
     * Sets the starting angle point 
     * 
     * All points are assumed to have already been snapped to grid.
     * 
     * @param point point for to set as the arcs starting point
     */
    public void setStartingAnglePoint(Point point)
    {
        this.startingAnglePoint = new Point(point);
        setRadiusWayPoint(startingAnglePoint);
    }


    /**
     *  Sets the way point that is updated as the mouse moves. This point dynamically  adjusts the size of the arc being drawn
     *
     *@param  point       location that the mouse moved
     *@param  snapToGrid  should the point be snapped to the grid
     */
    public void setWayPoint(Point point, boolean snapToGrid)
    {
        // Way points are ignored until the first click has fixed the center.
        if (!hasSetCenterPoint())
        {
            return;
        }
        if (snapToGrid)
        {
            Utility.snapPointToGrid(point);
        }
        // Before the starting angle is set, movement changes the radius; afterwards it sweeps the
        // arc angles.
        if (startingAnglePoint == null)
        {
            setRadiusWayPoint(point);
            currentDirtyRegionBounds.setBounds(ellipse.getBounds());
        }
        else
        {
            setArcWayPoint(point);
            currentDirtyRegionBounds.setBounds(arc.getBounds());
        }
        dirtyRegion.setBounds(currentDirtyRegionBounds);
        dirtyRegion.add(lastDirtyRegionBounds);
        interaction.needsRepainting(dirtyRegion);
        lastDirtyRegionBounds.setBounds(currentDirtyRegionBounds);
    }


    /**
     *  Set's the way point and saves the radius length
     *
     *@param  point  way point
     */
    private void setRadiusWayPoint(Point point)
    {
        // The circle is framed by its center and radius, for example center (10,10) and radius 5
        // give a frame at (5,5) of size 10 by 10.
        radius = point.distance(centerPoint);

        double x = centerPoint.x - radius;
        double y = centerPoint.y - radius;
        double doubleRadius = radius * 2;

        if (ellipse == null)
        {
            ellipse = new Ellipse2D.Double(x, y, doubleRadius, doubleRadius);
        }
        else
        {
            ellipse.setFrame(x, y, doubleRadius, doubleRadius);
        }
    }


    /**
     *  Set's the end point for the arc being draw
     *
     *@param  point  point
     */
    private void setArcWayPoint(Point point)
    {
        if (arc == null)
        {
            // The arc takes its bounds from the radius circle, so the radius is fixed from this
            // point on; the fill choice is also fixed here as pie or open.
            bounds = ellipse.getBounds();
            arc = new Arc2D.Double(bounds, 0, 360, (isFilled ? Arc2D.PIE : Arc2D.OPEN));
            ellipse = null;
        }
        // Angles are taken from the direction of each point from the arc's center, so the points
        // need not lie on the circle.
        arc.setAngles(startingAnglePoint, point);
    }


    /**
     *  Sets the ending angle point 
     * 
     * All points are assumed to have already been snapped to grid.
     * 
     * @param point ending angle point
     * @return the new arc figure
     */
    public ArcFigure setEndingAnglePoint(Point point)
    {
        this.endingAnglePoint = new Point(point);

        setArcWayPoint(endingAnglePoint);

        figure = endEditing();
        return figure;
    }


    /**
     *  End the editing of the figure
     *
     *@return    the new arc figure
     */
    private ArcFigure endEditing()
    {
        // The arc's start and end points are rounded to integer points for the figure.
        Point arcsStart = new Point();
        Point arcsEnd = new Point();

        arcsStart.setLocation(arc.getStartPoint());
        arcsEnd.setLocation(arc.getEndPoint());

        ArcFigure arcFigure = new ArcFigure(definition, bounds, centerPoint, arcsStart, arcsEnd, isFilled);
        arcFigure.setReferenceName(referenceName);
        
        arcFigure.setForeground(foreground);
        arcFigure.setBackground(background);
        arcFigure.setLinePattern(linePattern);
        arcFigure.setFillPattern(fillPattern);
        arcFigure.setFilled(isFilled);
        
        AddService addService = serviceDirector.getService(AddService.class);
        addService.addFigure(undoLord, logicBlock.getLogicList(), arcFigure, modifiable, logicBlock, resourceDirector, graphicInfo);

        if(selectAfterAdding)
        {
	        SelectionService selectService = serviceDirector.getService(SelectionService.class);
	        selectService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
	        selectService.selectObject(arcFigure, logicBlock.getLogicList(), logicBlock.getSelectionLord(), interaction, this);
	        // Grows the region so selection handles drawn outside the figure are repainted too.
	        dirtyRegion.expand(10);
        }
        interaction.editingStopped(dirtyRegion);

        return arcFigure;
    }


    /**
     * Used to determine of the center point has been set, and if the way points should affect the editor
     * 
     * @return the status of the center point
     */
    public boolean hasSetCenterPoint()
    {
        return centerPoint != null;
    }
    
    
    /**
     * Used to determine if the starting angle has been set
     * 
     * @return the status of the starting angle
     */
    public boolean hasStartingAngle()
    {
        return startingAnglePoint != null;
    }

    
    /**
     * Cancel the editing of the arc
     */
    public void cancelEditing()
    {
        // Passing null signals that no figure was added.
        interaction.editingStopped(null);
    }


    /**
     *  Set's the reference name of the editor
     *
     *@param  referenceName  the reference name
     */
    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }


    /**
     *  Sets the interaction object for the editor
     *
     *@param  interaction  the interaction object (the container)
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
     *@param  isFilled     should this be filled
     */
    public void intialize(Color foreground, Color background, StrokePattern linePattern, FillPattern fillPattern, boolean isFilled)
    {
        this.foreground = foreground;
        this.background = background;
        this.linePattern = linePattern;
        this.fillPattern = fillPattern;
        this.isFilled = isFilled;
    }
}
