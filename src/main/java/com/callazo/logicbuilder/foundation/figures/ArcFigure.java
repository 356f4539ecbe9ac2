/*
 * Draws an arc figure on a logic page and keeps its geometry in step as it is moved, scaled,
 * filled or written out as test setup code. The constructor stores the ellipse rectangle and the
 * three points, then builds an Arc2D whose angles come from the start and end points and whose
 * radius is the center-to-start distance; the inherited bounds are then copied from that arc.
 * setLocation shifts the ellipse, all three points and the arc frame by one offset, and setFilled
 * switches the arc between pie and open types. The points and ellipse rectangle are the objects
 * handed to the constructor and are changed in place.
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
import java.awt.geom.Arc2D;
import java.text.MessageFormat;

public class ArcFigure extends Figure
{

    private Point startPoint;
    private Point endPoint;
    private Point centerPoint;
    /**
     * The shape that is painted; bounds is copied from its bounding box after construction and
     * after setFilled.
     */
    private Arc2D arc;
    /**
     * Serves as the frame that createArc measures angles against; setLocation moves it and
     * getLogicPageBounds insets it.
     */
    private Rectangle ellipseBounds;

    /**
     * Placeholders are the variable base name and index, the foundation name, the center, start
     * and end coordinates, the logic block name and the common figure setup text.
     */
    private static final String ARC_FIGURE_FORMAT = "ArcFigure {0}{1} = {2}.addArcFigure( new Point( {3}, {4} ), new Point( {5}, {6} ), new Point( {7}, {8} ), controlProgram, {9}, {10} );\n";

    /**
     * isFilled is assigned before createArc runs, because createArc picks the pie or open arc type
     * from it.
     */
    public ArcFigure(Definition figureDefinition, Rectangle ellipseBounds, Point centerPoint, Point startPoint, Point endPoint, boolean isFilled)
    {
        super(figureDefinition);
        this.ellipseBounds = ellipseBounds;
        this.centerPoint = centerPoint;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.isFilled = isFilled;
        createArc();
    }

    private void createArc()
    {
        // The radius comes from the start point only; with center (0,0) and start (10,0) the
        // radius is 10 even if endPoint lies farther out, which then sets only the end angle.
        arc = createArc(ellipseBounds, startPoint, endPoint, centerPoint, isFilled, centerPoint.distance(startPoint));
        bounds.setRect(arc.getBounds2D());
    }

    /**
     * setAngles measures both angles from the center of the ellipse frame, and setArcByCenter then
     * replaces that frame with a square of side 2 * radius around centerPoint, keeping the angles.
     */
    private static Arc2D.Double createArc(Rectangle bounds, Point startPoint, Point endPoint, Point centerPoint, boolean isFilled, double radius)
    {
        Arc2D.Double arc = new Arc2D.Double();
        arc.setFrame(bounds);

        arc.setAngles(startPoint, endPoint);
        double angleStart = arc.getAngleStart();
        double angleExtent = arc.getAngleExtent();
        int arcType = isFilled ? Arc2D.PIE : Arc2D.OPEN;

        arc.setArcByCenter(centerPoint.getX(), centerPoint.getY(), radius, angleStart, angleExtent, arcType);
        return arc;
    }

    public Point getStartPoint()
    {
        return startPoint;
    }

    public Point getEndPoint()
    {
        return endPoint;
    }

    public Point getCenter()
    {
        return centerPoint;
    }

    /**
     * The super call keeps the inherited isFilled flag in step; bounds is recomputed because a
     * pie's bounding box also covers the center, while an open arc's covers only the curve.
     */
    public void setFilled(boolean isFilled)
    {
        super.setFilled(isFilled);
        int type = isFilled ? Arc2D.PIE : Arc2D.OPEN;
        arc.setArcType(type);
        bounds.setRect(arc.getBounds2D());
    }

    /**
     * Tests the grown bounding box, not the curve itself; the margin is truncated, so 2.7 grows
     * each side by 2.
     */
    public boolean isOnFigure(Point point, double marginOfError)
    {
        Rectangle outterBounds = new Rectangle(bounds);
        outterBounds.grow((int)marginOfError, (int)marginOfError);
        return outterBounds.contains(point);
    }

    public boolean intersects(Rectangle rectangle)
    {
        return bounds.intersects(rectangle);
    }

    /**
     * The offsets are measured against bounds as they stand before the super call; moving to
     * (50,30) from bounds at (40,20) shifts everything by (10,10).
     */
    public void setLocation(Point location)
    {
        int xOffset = location.x - bounds.x;
        int yOffset = location.y - bounds.y;

        super.setLocation(location);

        ellipseBounds.x += xOffset;
        ellipseBounds.y += yOffset;
        offsetPoint(centerPoint, xOffset, yOffset);
        offsetPoint(startPoint, xOffset, yOffset);
        offsetPoint(endPoint, xOffset, yOffset);

        // Only the frame is moved. The arc keeps its angles and radius, and stays centered on
        // centerPoint.
        arc.setFrame(arc.getX() + xOffset, arc.getY() + yOffset, arc.getWidth(), arc.getHeight());
    }

    /**
     * Changes the given Point itself, so any other holder of that object sees the move.
     */
    private void offsetPoint(Point point, int xOffset, int yOffset)
    {
        point.x += xOffset;
        point.y += yOffset;
    }

    /**
     * Coordinates are truncated after scaling: bounds (10,20,30,40) at scale 0.5 give
     * (5,10,15,20), which becomes the copy's ellipse rectangle.
     */
    @Override
    public Figure getScaledCopy(double scale)
    {
        Rectangle bounds = getBounds();
        int scaledX = (int)(bounds.x * scale);
        int scaledY = (int)(bounds.y * scale);
        int scaledWidth = (int)(bounds.width * scale);
        int scaledHeight = (int)(bounds.height * scale);

        Rectangle scaledBounds = new Rectangle(scaledX, scaledY, scaledWidth, scaledHeight);

        ArcFigure copy = new ArcFigure(getDefinition(), scaledBounds, scalePoint(centerPoint, scale), scalePoint(startPoint, scale), scalePoint(endPoint, scale), isFilled);
        // The copy's angles are overwritten with this arc's angles, so rounding in the scaled
        // points does not change its start or sweep.
        copy.setAngleStart(arc.getAngleStart());
        copy.setAngleExtent(arc.getAngleExtent());
        // New Color objects keep the copy from sharing colour instances with this figure.
        copy.setForeground(new Color(foreground.getRGB()));
        copy.setBackground(new Color(background.getRGB()));
        copy.setFillPattern(fillPattern);
        copy.setLinePattern(linePattern);

        return copy;
    }

    /**
     * Package-private; getScaledCopy uses this and setAngleStart to carry angles over to a copy.
     */
    void setAngleExtent(double angle)
    {
        arc.setAngleExtent(angle);
    }

    void setAngleStart(double angle)
    {
        arc.setAngleStart(angle);
    }

    /**
     * Truncates toward zero: (15,7) at scale 0.5 becomes (7,3).
     */
    private Point scalePoint(Point point, double scale)
    {
        return new Point((int)(point.x * scale), (int)(point.y * scale));
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier)
    {

        // The stroke of the graphics needs to be returned to its original state after the Figure completes its painting.
        Stroke oldStroke = graphics.getStroke();

        initializeFigurePaint(graphics);

        // A filled arc has the pie type, so fill covers the wedge back to the center.
        if(isFilled)
        {
            graphics.fill(arc);
        }
        else
        {
            graphics.draw(arc);
        }

        // Return the stroke to its original state.
        graphics.setStroke(oldStroke);
    }

    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock)
    {
        // Eleven slots, one for each placeholder {0} to {10} in ARC_FIGURE_FORMAT.
        String[] arguments = new String[11];

        String figureVariableBaseName;
        // Selected arcs use their own base name and so their own index counter.
        if(interaction.isSelected(this, parentLogicBlock))
        {
            figureVariableBaseName = "selectedArc";
        }
        else
        {
            figureVariableBaseName = "arc";
        }

        arguments[0] = figureVariableBaseName;
        // The index is read and then incremented, so the next arc with this base name gets the
        // following number.
        arguments[1] = Integer.toString(interaction.getVariableIndex(figureVariableBaseName));
        interaction.incrementVariableIndex(figureVariableBaseName);

        arguments[2] = testFoundationName;
        arguments[3] = Integer.toString(centerPoint.x);
        arguments[4] = Integer.toString(centerPoint.y);
        arguments[5] = Integer.toString(startPoint.x);
        arguments[6] = Integer.toString(startPoint.y);
        arguments[7] = Integer.toString(endPoint.x);
        arguments[8] = Integer.toString(endPoint.y);
        arguments[9] = logicBlockName;
        arguments[10] = generateCommonFigureTestSetupCode();

        // Passing strings keeps MessageFormat from applying locale number formatting, which would
        // turn an Integer 1234 into "1,234".
        String result = MessageFormat.format(ARC_FIGURE_FORMAT, (Object[])arguments);

        interaction.addString(interaction.getLineIndentionString());
        interaction.addString(result);
    }

    /**
     * Returns the live rectangle, not a copy.
     */
    public Rectangle getEllipseBounds()
    {
        return ellipseBounds;
    }

    @Override
    public Rectangle getLogicPageBounds()
    {
        // Insets the ellipse by one pixel per side: (10,10,100,50) becomes (11,11,98,48).
        return new Rectangle(ellipseBounds.x + 1, ellipseBounds.y + 1, ellipseBounds.width - 2, ellipseBounds.height - 2);
    }


}
