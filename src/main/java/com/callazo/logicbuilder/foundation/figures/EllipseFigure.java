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
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.text.MessageFormat;

//------------------------------------------------------------------------
//	A simple ellipse (or circle) figure.
//------------------------------------------------------------------------
public class EllipseFigure extends Figure
{
	/**
	 * The ellipse holds the drawn geometry and must be refitted to bounds whenever bounds change,
	 * because painting and hit tests read the ellipse rather than bounds.
	 */
	private Ellipse2D ellipse = new Ellipse2D.Double();
	private static final String ELLIPSE_FIGURE_FORMAT = "EllipseFigure {0}{1} = {2}.addEllipseFigure( {3}, {4}, controlProgram, {5}, {6} );\n";

	/**
	 *  @param definition Definition describing this figure
	 */
	public EllipseFigure(Definition definition)
	{
		super(definition);
	}

	//-----------------------------------------------------------------------
	//	Query and Update
	//-----------------------------------------------------------------------
	//	Setting the bounds and location means changing the ellipse bounds.

	/**
	 *  Position the top left of the ellipse wrt to its owner block
	 *
	 * @param newLocation New location.
	 */
	@Override
	public void setLocation(Point newLocation)
	{
		super.setLocation(newLocation);
		// Refit after the superclass has updated bounds, so the ellipse follows the new location.
		ellipse.setFrame(bounds);
	}

	/**
	 *  Position and size the figure within its owner block
	 *
	 * @param newRectangle New rectangle to position over
	 */
	@Override
	public void setBounds(Rectangle newRectangle)
	{
		super.setBounds(newRectangle);
		ellipse.setFrame(bounds);
	}

	/**
	 *  Return the position an dimensions of the figure within its owner block
	 */
	@Override
	public Rectangle getBounds()
	{
		// Bounds come from the ellipse rather than the bounds field, so they reflect the frame
		// last set by setLocation or setBounds.
		return ellipse.getBounds();
	}

	//-----------------------------------------------------------------------
	//
	/**
	 *  Make a copy of this item that has been scaled.
	 *
	 * @param scaleFactor factor by which to scale this item (to produce a copy)
	 */
	@Override
	public Figure getScaledCopy(double scaleFactor)
	{
		// Each value is scaled and truncated toward zero separately, so the scaled corner may
		// drift by up to one unit; for example x 15, width 15 at factor 0.5 give x 7, width 7.
		Rectangle aBounds = getBounds();
		int x = (int) (aBounds.x * scaleFactor);
		int y = (int) (aBounds.y * scaleFactor);
		int width = (int) (aBounds.width * scaleFactor);
		int height = (int) (aBounds.height * scaleFactor);

		Rectangle newBounds = new Rectangle(x, y, width, height);

		EllipseFigure newEllipse = new EllipseFigure(getDefinition());
		newEllipse.setBounds(newBounds);
		// New Color objects are made from the RGB values, so the copy does not share color objects
		// with this figure; any alpha is dropped.
		newEllipse.setForeground(new Color(foreground.getRGB()));
		newEllipse.setBackground(new Color(background.getRGB()));
		newEllipse.setFilled(isFilled);
		newEllipse.setFillPattern(fillPattern);
		newEllipse.setLinePattern(linePattern);

		return newEllipse;
	}

	/**
	 *  Returns true if the point p is contained within the component of the outerRegion not covered by innerRegion. The
	 *  pick region extends 4 units to either side of the ellipse outline.
	 *
	 * @param targetPoint     Point at which to check containment.
	 * @param pickArea  Requested pick margin
	 */
	@Override
	public boolean isOnFigure(Point targetPoint, double pickArea)
	{
		boolean isOnFigure = false;
		//this shape gets filled and then its hole is cut out

		pickArea = Math.abs(pickArea);  // to be sure

		Area outerRegion = null;

		//create the outer outterEllipse
		Ellipse2D outterEllipse = new Ellipse2D.Double(ellipse.getX() - 4d,
				ellipse.getY() - 4d, ellipse.getWidth() + 8d,
				ellipse.getHeight() + 8d);

		// A filled ellipse is picked anywhere inside the enlarged outline, not just near its edge.
		// The pickArea argument is not used by this test; the margin is always 4 units.
		if (isFilled) return outterEllipse.contains(targetPoint);

		// An outline is picked only within 4 units of the edge: the ring between an ellipse 8
		// units larger and one 8 units smaller. With a 6 by 6 ellipse the inner size is negative,
		// so the inner ellipse is empty and the whole outer ellipse counts.
		if (outterEllipse.contains(targetPoint))
		{
			outerRegion = new Area(outterEllipse);
			//create the inner ellipse
			Ellipse2D innerEllipse = new Ellipse2D.Double(ellipse.getX() + 4d,
					ellipse.getY() + 4d, ellipse.getWidth() - 8d,
					ellipse.getHeight() - 8d);

			//create the area for the inner ellipse and keep only the ring between both
			Area innerRegion = new Area(innerEllipse);
			// exclusiveOr leaves the ring, because the inner ellipse lies entirely inside the
			// outer one.
			outerRegion.exclusiveOr(innerRegion);
		}

		if ((null != outerRegion) && outerRegion.contains(targetPoint)) isOnFigure = true;

		return isOnFigure;
	}

	/**
	 *  Returns true if the rect r touches the component of the outerRegion not covered by the innerRegion. The
	 *  sizing/positioning logic uses the intersects method of the rectangle class to see if a rectangles borders touch.
	 *  This method allows multiple figures to be sized together based on how they pass over a border of another figure
	 *  they may not totally overlap.
	 *
	 * @param rect Rectangle to check intersection.
	 */
	@Override
	public boolean intersects(Rectangle rect)
	{
		boolean intersects = false;
		//this shape gets filled and then its hole is cut out
		Area outerRegion = null;

		// A filled ellipse counts as touched by any overlap with its interior.
		if (isFilled) return ellipse.intersects(rect);

		// An outline counts as touched only where the rectangle crosses a band of 1 unit on either
		// side of the edge, so a rectangle lying wholly inside an unfilled ellipse does not
		// intersect it.
		if (ellipse.intersects(rect))
		{
			//create the outer outterEllipse
			Ellipse2D outterEllipse = new Ellipse2D.Double(ellipse.getX() - 1d, ellipse.getY() - 1d,
					ellipse.getWidth() + 2d, ellipse.getHeight() + 2d);

			outerRegion = new Area(outterEllipse);
			//create the inner ellipse
			Ellipse2D innerEllipse = new Ellipse2D.Double(ellipse.getX() + 1d, ellipse.getY() + 1d,
					ellipse.getWidth() - 2d, ellipse.getHeight() - 2d);

			//create the area for the inner ellipse and keep only the ring between both
			Area innerRegion = new Area(innerEllipse);
			outerRegion.exclusiveOr(innerRegion);
		}

		if ((null != outerRegion) && outerRegion.intersects(rect)) intersects = true;

		return intersects;
	}

	/**
	 *  Paint this figure into the editor's graphic context.
	 *
	 * @param g2d             Graphics context that receives this figure
	 * @param zoomMagnitude    Level of zoom
	 * @param updateRegion    Area that is being repainted
	 * @param valueSetId Indicates the current value set
	 */
	@Override
	public void paint(Graphics2D g2d, float zoomMagnitude, DirtyRegion updateRegion,
					  ValueSetIdentifier valueSetId)
	{
		// save old stroke
		Stroke saveStroke = g2d.getStroke();

		// The figure's paint settings are applied before drawing; the caller's stroke is saved
		// above so it can be put back afterward.
		initializeFigurePaint(g2d);

		if (isFilled)
		{
			g2d.fill(ellipse);
		}
		else
		{
			g2d.draw(ellipse);
		}

        g2d.setStroke(stroke);
        // Restoring the saved stroke last leaves the graphics context as the caller had it.
        g2d.setStroke(saveStroke);        // restore old stroke
	}

	//  ------------------------------------------------------------------------------------------

	/**
	 *  Copy the bounds and foreground color of this figure into another one
	 *
	 * @param copy Object to copy into
	 */
	public void copyTo(EllipseFigure copy)
	{
		// Only bounds and foreground are copied, and the ellipse of the copy is refitted to the new bounds.
		copy.bounds = new Rectangle(bounds);
		copy.ellipse.setFrame(copy.bounds);
		copy.foreground = new Color(foreground.getRGB());
	}

	//-----------------------------------------------------------------------
	//	Test and Diagostic methods
	//-----------------------------------------------------------------------
	public boolean isCircle()
	{
		// A circle is decided by equal width and height of bounds.
		return bounds.width == bounds.height;
	}

	//	Answer information about this figure as a String

	/**
	 *  Returns a string representation of this ellipse
	 *
	 * @return String representation.
	 */
	@Override
	public String getDebugInfo()
	{
		StringBuffer buff = new StringBuffer(super.getDebugInfo());

		buff.append("(Ellipse)\n");

		return buff.toString();
	}

	//-------------------------------------------------------------------------------------
	/**
	 *  Generates the test setup line that recreates this ellipse in a unit test.
	 *
	 * @param foundationName    Name of the test foundation variable
	 * @param logicBlockName    Name of the logic block variable
	 * @param interactionHelper Allows selection and creation of objects as needed to describe this definitionable uniquely in the logic block in which 
	 *                          it is contained
	 * @param logicBlock        Logic block containing this figure
	 */
	@Override
	public void generateTestSetupCode(String foundationName, String logicBlockName,
											   TestSetupGenerator.GeneratorInteraction interactionHelper, LogicBlock logicBlock)
	{
		// The seven arguments fill placeholders {0} through {6} of ELLIPSE_FIGURE_FORMAT in order.
		Boolean isCircle = new Boolean(isCircle());
		String[] args = new String[7];
		String ellipseVariablePrefix = "ellipse";

		if (interactionHelper.isSelected(this, logicBlock))
		{
			// Selected ellipses get their own variable prefix, so they are numbered separately
			// from unselected ones.
			ellipseVariablePrefix = "selectedEllipse";
		}
		//first index
		args[0] = ellipseVariablePrefix;                                                                          //Ellipse variable prefix name (selected etc.)
			//second index
		args[1] = Integer.toString(interactionHelper.getVariableIndex(ellipseVariablePrefix));                    //Ellipse index number
			//increment index
		interactionHelper.incrementVariableIndex(ellipseVariablePrefix);
		//third index
		args[2] = foundationName;
			//forth index
		args[3] = generateUnitTestPointInfo();
		//fifth index
		args[4] = isCircle.toString();                                                                            //Whether its a circle or not
		//sixth index
		args[5] = logicBlockName;                                                                                 //Logic Block Name
		//seventh index
		args[6] = generateCommonFigureTestSetupCode();
		// In MessageFormat a single quote starts quoted text, so any quote in the arguments must
		// be doubled to come out as written.
		String out = MessageFormat.format(ELLIPSE_FIGURE_FORMAT, (Object[]) args);

		interactionHelper.addString(interactionHelper.getLineIndentionString());

		interactionHelper.addString(out);
	}

	/**
	 *  Returns the corner points of this ellipse's bounds as they would be written in the generated JUnit test.
	 *
	 * @return Values of the object as would be interpreted by the Unit Test.
	 */
	private String generateUnitTestPointInfo()
	{
		StringBuffer buff = new StringBuffer();

		//top-left and bottom-right corners of the bounds
		buff.append(" new Point( " + bounds.x + ", " + bounds.y + " )");
		// The second point is the bottom-right corner, x plus width and y plus height; for example
		// bounds 10, 20, 30, 40 give the points (10, 20) and (40, 60).
		buff.append(", new Point( " + (bounds.x + bounds.width) + ", " +
				(bounds.y + bounds.height) + " )");

		return buff.toString();
	}

	//returns a copy of the figure bounds
	@Override
	public Rectangle getLogicPageBounds()
	{
		// A new Rectangle is returned, so callers may change it without moving this figure.
		return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}
}
