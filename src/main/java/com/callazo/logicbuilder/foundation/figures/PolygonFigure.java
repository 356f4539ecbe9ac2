/*
 * Draws a closed polygon on top of LineFigure's point list, filled with the solid pattern by
 * default. Adding points, intersection and hit-testing call LineFigure's internal helpers with the
 * flag set to true. instantiate lets LineFigure create copies of this subclass. Painting runs the
 * LineFigure paint, then fills the shape or draws the closing edge. generateTestSetupCode writes
 * one addPolygonFigure statement from a MessageFormat template.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.text.MessageFormat;
import java.util.List;

@SuppressWarnings({"RedundantCast"})
public class PolygonFigure extends LineFigure
  {
    // In MessageFormat the quoted '{' and '}' are literal braces around the point array; {0}{1}
    // join the variable name and its index, for example "polygon2".
    private static final String POLYGON_FIGURE_FORMAT =
            "PolygonFigure {0}{1} = {2}.addPolygonFigure( new Point[] '{'{3}'}', controlProgram, {4}, {5} );\n";

    public PolygonFigure( Definition figureDefinition, List<Point> points )
      {
        super( figureDefinition, points );
        // New polygons start filled with the solid pattern.
        isFilled = true;
        fillPattern = PatternLord.SOLID_PATTERN;
      }

    // Lets LineFigure's copy operations produce a PolygonFigure rather than a plain line.
    protected LineFigure instantiate( Definition definition, List<Point> newPoints )
      {
        return new PolygonFigure( definition, newPoints );
      }

    public void paint( Graphics2D graphics2D, float scale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId )
      {
        Stroke oldStroke = graphics2D.getStroke();
        // super.paint runs first; the stroke is then set up again before the fill or the closing
        // edge is drawn.
        super.paint( graphics2D, scale, dirtyRegion, valueSetId );
        initializeFigurePaint( graphics2D );
        if ( isFilled )
          {
            paintFilledPolygon( graphics2D, scale, points, dirtyRegion, valueSetId );
          }
        else
          {
            // The closing edge goes from the last point to the first; an empty point list throws
            // IndexOutOfBoundsException here.
            Point lastPoint = points.get(points.size() - 1);
            Point firstPoint = points.get(0);
            graphics2D.drawLine( lastPoint.x, lastPoint.y, firstPoint.x, firstPoint.y );
          }
        // Puts back the caller's stroke so later drawing is not affected.
        graphics2D.setStroke( oldStroke );
      }

    public Memento addPointToSegment( Point pointOnFigureToAdd, double marginOfError, Modifiable editingState )
      {
        // Passes true to the shared LineFigure helper, as intersects and isOnFigure also do.
        return addPointToSegmentInternal( pointOnFigureToAdd, marginOfError, editingState, true );
      }

    public boolean intersects( Rectangle constraintRectangle )
      {
        return intersectsInternal( constraintRectangle, true );
      }

    public boolean isOnFigure( Point pointToCheck, double marginOfError )
      {
        return isOnFigureInternal( pointToCheck, marginOfError, true );
      }

    public void generateTestSetupCode( String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock )
      {
        Object[] args = new Object[6];
        String variableName;
        // A selected polygon gets its own variable name, so selected and unselected polygons are
        // counted separately.
        if ( interaction.isSelected(this,parentLogicBlock) )
          variableName = "selectedPolygon";
        else
          variableName = "polygon";
        args[0] = variableName;
        // The index is read before it is incremented, so two unselected polygons become polygon0
        // and polygon1 if the count starts at zero.
        args[1] = Integer.toString( interaction.getVariableIndex(variableName) );
        interaction.incrementVariableIndex(variableName);
        args[2] = testFoundationName;
        args[3] = generateUnitTestPointArrayInfo();
        args[4] = logicBlockName;
        args[5] = generateCommonFigureTestSetupCode();

        // The six args fill placeholders {0} to {5}, giving a line such as "PolygonFigure polygon0
        // = <foundation>.addPolygonFigure( new Point[] {...}, controlProgram, <block>, <common>
        // );".
        String logicBlockInfo = MessageFormat.format( POLYGON_FIGURE_FORMAT, args );
        interaction.addString( interaction.getLineIndentionString() );
        interaction.addString( logicBlockInfo );
      }

    public Rectangle getLogicPageBounds()
      {
        // Unlike PointFigure, the page bounds are one pixel narrower and shorter than the stored
        // bounds.
        return new Rectangle( bounds.x, bounds.y, bounds.width - 1, bounds.height - 1 );
      }
  }
