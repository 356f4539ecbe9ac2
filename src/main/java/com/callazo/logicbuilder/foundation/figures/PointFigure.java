/*
 * Represents a single point, held both in the point field and in the inherited bounds as a 1x1
 * rectangle at that point. Hit-testing measures the distance from the point. Painting draws a
 * zero-length line with the figure's stroke and then restores the caller's stroke.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

@SuppressWarnings({"RedundantCast"})
public class PointFigure extends Figure
  {
    private Point point;

    public PointFigure( Definition figureDefinition, Point point )
      {
        super( figureDefinition );
        this.point = point;
        // A point occupies a 1x1 bounds rectangle at its own coordinates.
        bounds.setBounds( point.x, point.y, 1, 1 );
      }

    public void setBounds( Rectangle r )
      {
        // Only the location is taken; the width and height of r are ignored, so the bounds stay
        // 1x1.
        bounds.setLocation( r.getLocation() );
        this.point = r.getLocation();
      }

    public void setLocation( Point location )
      {
        super.setLocation( location );
        this.point = new Point( location );
      }

    public boolean isOnFigure( Point pointToCheck, double marginOfError )
      {
        // Euclidean distance: for a point at (0,0), the point (3,4) is 5 away and counts as on the
        // figure when marginOfError is at least 5.
        return point.distance( pointToCheck ) <= marginOfError;
      }

    public Figure getScaledCopy( double scale )
      {
        // The scale is not applied; the copy sits at the same point and gets only a fresh
        // foreground Color.
        PointFigure pf = new PointFigure( this.getDefinition(), new Point(this.point) );
        pf.setForeground( new Color( this.foreground.getRGB() ) );
        return pf;
      }

    public boolean intersects( Rectangle constraintRectangle )
      {
        return constraintRectangle.intersects(bounds);
      }

    public void paint( Graphics2D graphics2D, float scale, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetId )
      {
        Stroke oldStroke = graphics2D.getStroke();
        initializeFigurePaint( graphics2D );
        // A line from the bounds origin to itself renders as one dot in the current stroke.
        graphics2D.drawLine( bounds.x, bounds.y, bounds.x, bounds.y );
        graphics2D.setStroke( oldStroke );
      }

    public void generateTestSetupCode( String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock )
      {
        interaction.addString( "Points have no test-generation code. It's at (" + bounds.x + ", " + bounds.y + ")\n");
      }

    public Rectangle getLogicPageBounds()
      {
        // Returns a new Rectangle, so changing it cannot alter this figure's bounds.
        return new Rectangle( bounds.x, bounds.y, bounds.width, bounds.height );
      }
  }
