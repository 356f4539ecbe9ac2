/*
 * Creates new ellipses, arcs, lines, rectangles and polygons in one logic block and returns each
 * wrapped as a GeometricFigureImpl. Every create method follows the same order: check that the
 * control program is editable, look up the definition by name, ask the context for an add editor,
 * pick the append point below the existing content, initialise the editor with white, black and a
 * solid stroke, feed it the geometry, then wrap the resulting figure. A missing definition raises
 * IllegalArgumentException, while a missing editor or figure raises RuntimeException.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.FigureType;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.GeometricFigure;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.services.AddArcEditor;
import com.callazo.logicbuilder.foundation.services.AddEllipseEditor;
import com.callazo.logicbuilder.foundation.services.AddLineEditor;
import com.callazo.logicbuilder.foundation.services.AddRectangleEditor;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeometricFigureBuilderImpl
{
    /**
     * Both fields are set once by the constructor and shared by every create call. The block
     * decides both where new figures are placed and which block they join.
     */
    ControlProgramContext cpContext;
    LogicBlock logicBlock;

    public GeometricFigureBuilderImpl(ControlProgramContext cpContext, LogicBlock logicBlock)
    {
        this.cpContext = cpContext;
        this.logicBlock = logicBlock;
    }

    @NotNull
    public GeometricFigure createEllipse(int width, int height)
    {
        cpContext.verifyControlProgramIsEditable();
        Definition definition = cpContext.getFigureDefinition("ellipse");
        if (definition == null)
            throw new IllegalArgumentException("Unknown Figure type: " + "ellipse");

        AddEllipseEditor editor = cpContext.createEllipseFigureEditor(definition, logicBlock);
        if (editor == null)
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");

        // Computed before the editor builds anything, so it reflects the block's content before
        // this figure is added.
        Point point = determineAppendPoint();
        editor.intialize(Color.WHITE, Color.BLACK, PatternLord.SOLID_STROKE, null, false);

        // Width and height are offsets from the append point: at (20, 68) with width 100 and
        // height 50, the opposite corner is (120, 118).
        Point endPoint = new Point(point.x + width, point.y + height);

        editor.setLocation(point, false);
        com.callazo.logicbuilder.foundation.figures.Figure figure = editor.createEllipse(endPoint, false, false);
        if (figure == null)
            throw new RuntimeException("Failed to add new figure at " + point);

        return new GeometricFigureImpl(FigureType.ELLIPSE, cpContext, figure, logicBlock);
    }

    @NotNull
    public GeometricFigure createArc(int radius, int startAngleDeg, int endAngleDeg)
    {
        cpContext.verifyControlProgramIsEditable();
        Definition definition = cpContext.getFigureDefinition("arc");
        if (definition == null)
            throw new IllegalArgumentException("Unknown Figure type: " + "arc");

        AddArcEditor editor = cpContext.createArcFigureEditor(definition, logicBlock);
        if (editor == null)
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");

        Point point = determineAppendPoint();
        editor.intialize(Color.WHITE, Color.BLACK, PatternLord.SOLID_STROKE, null, false);


        // The centre lies one radius right of and below the append point, so the circle's bounding
        // box starts there: radius 10 at (8, 8) gives centre (18, 18).
        Point centerPoint = new Point( point.x + radius, point.y + radius );
        editor.setCenterPoint( centerPoint, false);

        // Angles are in degrees, with cos giving x and sin giving y from the centre. With radius
        // 10 and centre (18, 18), 0 degrees gives (28, 18) and 90 degrees gives (18, 28); the int
        // casts truncate toward zero.
        double startX = centerPoint.x + radius * Math.cos(Math.toRadians(startAngleDeg)); //change starting angle here
        double startY = centerPoint.y + radius * Math.sin(Math.toRadians(startAngleDeg));
        Point startPoint = new Point( (int)startX, (int)startY );
        int endX = (int) (centerPoint.x + radius * Math.cos(Math.toRadians(endAngleDeg))); //change ending angle here
        int endY = (int) (centerPoint.y + radius * Math.sin(Math.toRadians(endAngleDeg)));
        Point endPoint = new Point( endX, endY );

        editor.setStartingAnglePoint(startPoint);
        // The ending point call is the one that returns the created figure, so the starting point
        // must be set before it.
        com.callazo.logicbuilder.foundation.figures.Figure figure = editor.setEndingAnglePoint(endPoint);
        if (figure == null)
            throw new RuntimeException("Failed to add new figure at " + point);

        return new GeometricFigureImpl(FigureType.ARC, cpContext, figure, logicBlock);
    }

    @NotNull
    public GeometricFigure createLine(@NotNull List<Point> points)
    {
        cpContext.verifyControlProgramIsEditable();
        // Checked after the editable check but before the definition lookup, so a one-point list
        // fails even when no line definition exists.
        if (points.size() < 2)
            throw new IllegalArgumentException("Must have at least 2 points to create a line.");
        Definition definition = cpContext.getFigureDefinition("line");
        if (definition == null)
            throw new IllegalArgumentException("Unknown Figure type: " + "line");

        AddLineEditor editor = cpContext.createLineFigureEditor(definition, logicBlock);
        if (editor == null)
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");

        Point point = determineAppendPoint();
        editor.intialize(Color.WHITE, Color.BLACK, PatternLord.SOLID_STROKE, null, false);

        // Points go to the editor in list order, exactly as given; they are not shifted to the
        // append point here.
        for (Point joint : points)
        {
            editor.addPoint(joint, false);
        }

        com.callazo.logicbuilder.foundation.figures.Figure figure = editor.createFigure();
        if (figure == null)
            throw new RuntimeException("Failed to add new figure at " + point);

        // Unlike the ellipse, where the location is set before creation, the location is applied
        // here only after createFigure has returned the figure.
        editor.setLocation(point);

        return new GeometricFigureImpl(FigureType.LINE, cpContext, figure, logicBlock);

    }

    @NotNull
    public GeometricFigure createRectangle(int width, int height)
    {
        cpContext.verifyControlProgramIsEditable();
        Definition definition = cpContext.getFigureDefinition("rectangle");
        if (definition == null)
            throw new IllegalArgumentException("Unknown Figure type: " + "rectangle");

        AddRectangleEditor editor = cpContext.createAddRectangleEditor(definition, logicBlock);
        if (editor == null)
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");

        Point point = determineAppendPoint();
        editor.intialize(Color.WHITE, Color.BLACK, PatternLord.SOLID_STROKE, null, false);

        editor.setStartingLocation(point, false);

        Point endPoint = new Point(point.x + width, point.y + height);
        com.callazo.logicbuilder.foundation.figures.Figure figure;
        // The second argument is true only when the sides match, such as 40 by 40, and false for
        // 40 by 30.
        if (width == height)
        {
            figure = editor.setEndingLocation(endPoint, true, false);
        }
        else
        {
            figure = editor.setEndingLocation(endPoint, false, false);
        }
        if (figure == null)
            throw new RuntimeException("Failed to add new figure at " + point);

        return new GeometricFigureImpl(FigureType.RECTANGLE, cpContext, figure, logicBlock);
    }

    @NotNull
    public GeometricFigure createPolygon(@NotNull List<Point> points)
    {
        cpContext.verifyControlProgramIsEditable();
        if (points.size() < 2)
            throw new IllegalArgumentException("Must have at least 2 points to create a polygon.");
        Definition definition = cpContext.getFigureDefinition("polygon");
        if (definition == null)
            throw new IllegalArgumentException("Unknown Figure type: " + "polygon");

        // Polygons use the line editor with the polygon definition; re-adding the first point
        // below is what closes the shape.
        AddLineEditor editor = cpContext.createLineFigureEditor(definition, logicBlock);
        if (editor == null)
            throw new RuntimeException("Failed to create an editor for adding a " + definition + " label");

        Point point = determineAppendPoint();
        editor.intialize(Color.WHITE, Color.BLACK, PatternLord.SOLID_STROKE, null, false);

        for (Point joint : points)
        {
            editor.addPoint(joint, false);
        }

        // Re-adding the first point closes the outline: for A, B, C the editor receives A, B, C,
        // A, and for just A, B it receives A, B, A.
        editor.addPoint(points.get(0), false);

        com.callazo.logicbuilder.foundation.figures.Figure figure = editor.createFigure();
        if (figure == null)
            throw new RuntimeException("Failed to add new figure at " + point);

        editor.setLocation(point);

        return new GeometricFigureImpl(FigureType.POLYGON, cpContext, figure, logicBlock);
    }

    /**
     * Returns (8, 8) for an empty block. Otherwise it returns a point at the left edge of the
     * smallest rectangle around the content, 8 below its bottom, so new figures stack downwards:
     * content spanning x 20 to 120 and y 10 to 60 gives (20, 68).
     */
    private Point determineAppendPoint()
    {
        if (logicBlock.getLogicList().isEmpty())
            return new Point(8, 8);   // position + 8 pixels...

        Rectangle rectangle = logicBlock.getLogicList().calculateSmallestRectangle(false);
        return new Point((int) rectangle.getMinX(), (int) rectangle.getMaxY() + 8);
    }
}
