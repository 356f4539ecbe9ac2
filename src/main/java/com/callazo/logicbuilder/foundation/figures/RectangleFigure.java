/*
 * Models an axis-aligned rectangle drawn on a logic page. The figure's extent lives in the
 * inherited bounds field, and a flag records whether it was constrained to a square. Editors set
 * the shape with setRectangle from two corner points, or with setBounds, which trims the shape to
 * a square while that flag is on. paint, isOnFigure and intersects then read the same bounds to
 * draw the figure and to test it against points and rectangles. getScaledCopy and copyTo build
 * other figures from this one, and generateTestSetupCode emits one Java statement that rebuilds
 * the figure through the test foundation's addRectangleFigure call.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.ResizeAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.text.MessageFormat;

public class RectangleFigure extends Figure
{

	/**
	 * Set from the shift state by setRectangle; while it is true, setBounds forces equal width and
	 * height.
	 */
	private boolean isSquare;

	/**
	 * MessageFormat pattern for one generated line: {0}{1} form the variable name and its index,
	 * {2} is the test foundation, {3} to {6} are the top-left and bottom-right corners, {7} is the
	 * control program name and {8} the common figure arguments.
	 */
	private static final String RECT_FIGURE_FORMAT = "RectangleFigure {0}{1} = {2}.addRectangleFigure( new Point( {3}, {4} ) , new Point( {5}, {6} ), controlProgram, {7}, {8} );\n";

	public RectangleFigure( Definition def )
	{
		super( def );
		// Starts as an empty rectangle so setRectangle can read its location and update it in
		// place before any other bounds are set.
		bounds = new Rectangle();
	}

	@Override
	public void setBounds( Rectangle bounds )
	{
		int width = bounds.width;
		int height = bounds.height;

		// A square figure keeps its shorter side, so bounds 10,10 of 40x25 become 10,10 of 25x25;
		// the argument is replaced by a new Rectangle, which leaves the caller's object unchanged.
		if( isSquare == true )
		{
			if( width != height )
			{
				int size = Math.min( width, height );
				bounds = new Rectangle( bounds.x, bounds.y, size, size );
			}
		}

		super.setBounds( bounds );
	}

	@Override
	public Figure getScaledCopy( double scale )
	{
		Rectangle r = getBounds();

		// Each coordinate and side is scaled and truncated on its own, so at scale 0.5 a rectangle
		// at 3,5 of 7x9 becomes 1,2 of 3x4.
		int newx = (int)(r.x * scale);
		int newy = (int)(r.y * scale);
		int neww = (int)(r.width * scale);
		int newh = (int)(r.height * scale);

		Rectangle newrec = new Rectangle( newx, newy, neww, newh );

		// The copy shares the definition, but its square flag starts false, so setBounds keeps the
		// scaled width and height as they are.
		RectangleFigure rectfig = new RectangleFigure( getDefinition() );

		rectfig.setBounds( newrec );

		// Colors are rebuilt from their RGB values rather than shared.
		rectfig.setForeground( new Color( foreground.getRGB() ) );
		rectfig.setBackground( new Color( background.getRGB() ) );
		rectfig.setFilled( isFilled );
		rectfig.setFillPattern( fillPattern );
		rectfig.setLinePattern( linePattern );

		return rectfig;
	}

	@Override
	public void paint( Graphics2D g2d, float zm, DirtyRegion dirty, ValueSetIdentifier vsid )
	{
		// The stroke is saved here and restored at the end, so whatever initializeFigurePaint sets
		// does not carry over into later painting with the same Graphics2D.
		Stroke prevStroke = g2d.getStroke();

		initializeFigurePaint( g2d );

		if( isFilled == true )
		{
			Rectangle r = new Rectangle( bounds );
			// drawRect's outline reaches one pixel further right and down than fill covers, so the
			// fill area is grown by one to cover the same pixels as the outline.
			r.setBounds( bounds.x, bounds.y, bounds.width + 1, bounds.height + 1 );
			g2d.fill( r );
		}
		else
		{
			g2d.drawRect( bounds.x, bounds.y, bounds.width, bounds.height );
		}

		g2d.setStroke( prevStroke );
	}

	/**
	 * Sets the bounds from two corner points. When shiftPressed is true
	 * the figure is made a square.
	 */
	public void setRectangle( Point p1, Point p2, boolean shiftPressed )
	{

		// Stored so that later setBounds calls keep the figure square.
		isSquare = shiftPressed;

		// if necessary adjust the point to reflect a square
		if( shiftPressed == true )
		{
			// The dragged corner is adjusted against the current bounds location, not against p1.
			p2 = ResizeAssistant.getPointForSquareRectangle( p2, bounds.getLocation() );
		}

		int x, y, width, height;

		// Corners may arrive in any order: the smaller coordinate becomes the origin and the
		// difference becomes the size, so 30,40 and 10,15 give x 10, y 15, width 20 and height 25.
		if( p1.x > p2.x )
		{
			x = p2.x;
			width = p1.x - p2.x;
		}
		else
		{
			x = p1.x;
			width = p2.x - p1.x;
		}

		if( p1.y > p2.y )
		{
			y = p2.y;
			height = p1.y - p2.y;
		}
		else
		{
			y = p1.y;
			height = p2.y - p1.y;
		}

		// A zero-length side is raised to 1, so a click with no drag still leaves a figure one
		// pixel across.
		if( width == 0 )
			width = 1;

		if( height == 0 )
			height = 1;

		// Writes into the existing bounds directly, bypassing the square trimming done in
		// setBounds.
		bounds.setBounds( x, y, width, height );
	}

	@Override
	public boolean isOnFigure( Point p, double margin )
	{
		// A negative margin is used by its size.
		margin = Math.abs( margin );
		boolean figureHit = false;

		// make sure the point is contained within the figure boundaries
		// expanded by the margin
		Rectangle growRect = new Rectangle( bounds );
		// The margin is truncated to an int, so any margin below 1 gives no tolerance.
		growRect.grow( (int)margin, (int)margin );
		if( growRect.contains( p ) == true )
		{
			// shrink to the figure boundaries reduced by the margin
			growRect.grow( -(int)margin * 2, -(int)margin * 2 );

			if( isFilled == true )
			{
				figureHit = true;
			}
			else
			{
				// since this isn't a filled figure, the point only hits when it
				// lies near the outline and not within the inner rectangle
				if( growRect.contains( p ) == false )
				{
					figureHit = true;
				}
			}
		}

		return figureHit;
	}

	@Override
	public boolean intersects( Rectangle r )
	{
		boolean rtnval = false;

		// note: line bounds set below
		Line2D.Double line = null;

		// A filled rectangle only needs a simple bounds intersection test.
		if( isFilled == true )
		{
			// A filled figure covers its whole area, so plain overlap of the bounds decides.
			rtnval = bounds.intersects( r );
		}
		else
		{
			// An unfilled figure only shows its outline, so r must cross one of its four edges,
			// and an r lying wholly inside the figure does not count. The edges are tried in the
			// order top, bottom, left, right, with one Line2D reused, and testing stops at the
			// first hit.
			Point p = bounds.getLocation();

			// Test each of the four sides of the rectangle used to represent this figure against
			// the incoming rectangle.  If any of the sides intersect then break out and return true.
			line = new Line2D.Double( p.getX(), p.getY(), p.getX() + bounds.getWidth(), p.getY() );
			if( r.intersectsLine( line ) == true )
			{
				rtnval = true;
			}
			else
			{
				line.setLine( p.getX(), p.getY() + bounds.getHeight(), p.getX() + bounds.getWidth(), p.getY() + bounds.getHeight() );
				if( r.intersectsLine( line ) == true )
				{
					rtnval = true;
				}
				else
				{
					line.setLine( p.getX(), p.getY(), p.getX(), p.getY() + bounds.getHeight() );
					if( r.intersectsLine( line ) == true )
					{
						rtnval = true;
					}
					else
					{
						line.setLine( p.getX() + bounds.getWidth(), p.getY(), p.getX() + bounds.getWidth(), p.getY() + bounds.getHeight() );
						if( r.intersectsLine( line ) == true )
						{
							rtnval = true;
						}
					}
				}
			}
		}

		return rtnval;
	}

	public void copyTo( RectangleFigure rect )
	{
		// Gives the target its own copy of the bounds and a foreground rebuilt from its RGB value;
		// this method copies nothing else.
		rect.bounds = new Rectangle( bounds );

		rect.foreground = new Color( foreground.getRGB() );
	}

	public boolean isSquare()
	{
		return isSquare;
	}

	@Override
	public String getDebugInfo()
	{
		StringBuffer sb = new StringBuffer( super.getDebugInfo() );
		if( isSquare == true )
		{
			sb.append( "(Square)\n" );
		}
		else
		{
			sb.append( "(Rectangle)\n" );
		}
		sb.append( "Line: " + linePattern );
		sb.append( "Fill: " + fillPattern );

		return sb.toString();
	}

	@Override
	public void generateTestSetupCode( String testFoundationName, String controlProgramName,
	                                   TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock )
	{
		String[] args;
		args = new String[ 9 ];

		String varname;

		// Selected figures get a different variable name, and each name keeps its own counter,
		// which is incremented after it is read, so the next figure with that name gets a new
		// index.
		if( interaction.isSelected( this, parentLogicBlock ) == true )
		{
			varname = "selectedRectangleFigure";
		}
		else
		{
			varname = "rectangleFigure";
		}

		args[ 0 ] = varname;
		args[ 1 ] = Integer.toString( interaction.getVariableIndex( varname ) );
		interaction.incrementVariableIndex( varname );
		args[ 2 ] = testFoundationName;
		args[ 3 ] = Integer.toString( bounds.x );
		args[ 4 ] = Integer.toString( bounds.y );
		// The second point is the bottom-right corner, x plus width and y plus height, the same
		// two-corner form that setRectangle takes.
		args[ 5 ] = Integer.toString( bounds.x + bounds.width );
		args[ 6 ] = Integer.toString( bounds.y + bounds.height );
		args[ 7 ] = controlProgramName;
		args[ 8 ] = generateCommonFigureTestSetupCode();

		String s = MessageFormat.format( RECT_FIGURE_FORMAT, (Object[])args );

		// The indentation is added as its own string before the statement; the pattern already
		// ends the statement with a newline.
		interaction.addString( interaction.getLineIndentionString() );

		interaction.addString( s );
	}

	protected String generateUnitTestPointInfo() {
		StringBuffer sb = new StringBuffer();
		// Only the top-left corner is reported.
		sb.append( " new Point( " + bounds.x + ", " + bounds.y + " )" );
		return sb.toString();
	}

	// Returns the figure's bounds in logic page coordinates.
	@Override
    public Rectangle getLogicPageBounds()
    {
		// Returns a new Rectangle, so changing the result does not move or resize the figure.
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }

}
