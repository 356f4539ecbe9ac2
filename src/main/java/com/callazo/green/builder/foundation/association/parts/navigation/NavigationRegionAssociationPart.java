package com.callazo.green.builder.foundation.association.parts.navigation;

import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Navigation region
 */
public class NavigationRegionAssociationPart implements AssociationPart{
    public static final int DEFAULT_VECTOR_TOLERANCE = 5;
    private static final int IS_ON_LINE_BUFFER = 5;

    private List<Point> navigationRegionJoints = null;
    private int vectorTolerance = 0;
    private Shape myShape = null;
    private boolean isEnabled;

    public NavigationRegionAssociationPart(final List<Point> navigationRegionJoints, int vectorTolerance, Shape myShape, boolean isEnabled) {
        this.navigationRegionJoints = navigationRegionJoints;
        this.vectorTolerance = vectorTolerance;
        this.myShape = myShape;
        this.isEnabled = isEnabled;
    }

    public int getVectorTolerance() {
        return vectorTolerance;
    }

    @Override
    public PartType getType() {
        return PartType.NavigationRegion;
    }

    @Override
    public boolean contains(@NotNull Point point) {
        if (!isEnabled) {
            return false;
        }
        // Only a click near the outline counts, not a click inside the filled region.
        return isOnNavigationOutline(point) != -1;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public void paintEditorPreview(Graphics2D g, Locale locale) {

    }

    @Override
    public boolean isDrawnOnVariableColorImage() {
        return false;
    }

    @Override
    public void drawOnVariableColor(BufferedImage image, Point offsetFromUpperLeftOfSourceImageToUpperLeftOfAssociation, Color imageBackGroundColorToIgnore) {

    }

    @Override
    public void sizeToAccommodateVariableColor(SmallestRectangle sizeToAccomodate) {

    }

    @Override
    public void drawOnForegroundImage(Graphics2D g, BufferedImage sourceImage, Point offsetRelativeToUpperLeftOfSourceImage) {

    }

    @Override
    public void sizeToAccommodateForeground(SmallestRectangle sizeToAccomodate) {
        // Disabled or empty regions leave the rectangle unchanged.
        if (!isEnabled || navigationRegionJoints.isEmpty()) return;

        sizeToAccomodate.sizeToAccomodate(navigationRegionJoints);
    }

    @Override
    public boolean requiresForegroundImage(Rectangle sourceImageRectangle) {

        // Only an enabled, non-empty region can force a foreground image, and only when it extends
        // past the source image.
        if (isEnabled && !navigationRegionJoints.isEmpty()) {

            // check if navigation rect goes outside of source image rectangle
            SmallestRectangle navigationRegionRectangle = new SmallestRectangle();
            navigationRegionRectangle.sizeToAccomodate(navigationRegionJoints);
            Rectangle navigationRect = navigationRegionRectangle.getRectangle();
            return (navigationRect != null && !sourceImageRectangle.contains(navigationRect));
        }

        return false;
    }

    public List<Point> getNavigationRegionJoints() {
        // Read-only view over the live list, so later changes by the owner of that list still show
        // through.
        return Collections.unmodifiableList(navigationRegionJoints);
    }

    public void setNavigationRegion(final List<Point> navigation) {
        // Clearing the cached shape makes the next getShape rebuild it from the new points.
        navigationRegionJoints = navigation;
        myShape = null;
    }

    /**
     * Replaces the navigation points and clears the cached shape.
     *
     * @param navigation a list of points.
     */
    public void setNavigationRegionAndResetLabel(final List<Point> navigation) {
        navigationRegionJoints = navigation;
        myShape = null;
    }

    /**
     * Determine if a vector contains this point
     *
     * @param pointRelativeImage Point that might be in the vector.
     * @return true if the navigation region's shape contains the point
     */
    public boolean vectorContains(final Point pointRelativeImage) {
        Shape _myShape = getShape();
        return _myShape != null && _myShape.contains(pointRelativeImage.getX(), pointRelativeImage.getY());
    }

    /**
     * If the user has redrawn this vector, make sure to update the shape.
     */
    public void updateVectorShape() {
        //Set the navigation Shape to null and force it to regenerate.
        myShape = null;
    }

    public Shape getShape() {
        // The shape is cached until a setter or updateVectorShape clears it. If the joints list is
        // changed in place, the cache goes stale.
        if (myShape != null) {
            return myShape;
        }

        // A null or empty joint list leaves the shape null, so vectorContains returns false.
        if (navigationRegionJoints != null && !navigationRegionJoints.isEmpty()) {
            PointToShapeConverter pointToShapeConverter = new PointToShapeConverter();
            myShape = pointToShapeConverter.getShape(navigationRegionJoints);
        }
        return myShape;
    }

    /**
     * Same as {@link #vectorContains(Point)}.
     */
    public boolean navigationContains(final Point p) {

        return vectorContains(p);

    }

    /**
     * checks to see if a point is on the navigation line bu checking if it is between each
     * set of points.  if one is found to be true then the loop breaks and returns the index
     * of the end point of the line that was clicked on
     *
     * @param pointRelativeImage point we are trying to see is on the line
     * @return index of the end point of the line, returns -1 if not on the line
     */
    public int isOnNavigationOutline(final Point pointRelativeImage) {

        int index = 1;
        boolean foundIt = false;

        // A null joint list throws here. A single joint is tested as a zero-length edge from the
        // point to itself.
        if (navigationRegionJoints.size() < 1)
            return -1;

       
        Point p1 = navigationRegionJoints.get(0);
        // This walks the edges (i-1,i) and stops at the first one within the buffer. The returned
        // index is that edge's end joint, so earlier edges win where edges overlap near shared
        // corners.
        while (index < navigationRegionJoints.size() && !foundIt) {
            Point p2 = navigationRegionJoints.get(index);

            if (isOnLine(pointRelativeImage, p2, p1)) {
                foundIt = true;
            } else {
                index++;
                p1 = p2;
            }
        }

        //this is the last line, so check against the first point.
        if (!foundIt) {

            // The closing edge from the last joint back to joint 0 reports index 0, so 0 means the
            // closing edge and never the first joint.
            Point p2 = navigationRegionJoints.get(0);
            foundIt = isOnLine(pointRelativeImage, p1, p2);
            if (foundIt) index = 0;
            else index = -1;
        }

        return index;
    }

    private boolean isOnLine(Point pointRelativeImage, Point p1, Point p2) {
        final Line2D.Double line = new Line2D.Double(p1, p2);
        // ptLineDist measures to the infinite line, so isBetween is needed to keep points beyond
        // the segment ends from matching.
        final double distance = line.ptLineDist(pointRelativeImage);

        return distance < IS_ON_LINE_BUFFER && isBetween(pointRelativeImage, p1, p2);

    }

    //is the point between the given points.
    private boolean isBetween(Point arrowTip, Point p1, Point p2) {
        int higherX;
        int lowerX;
        if (p1.x > p2.x) {
            higherX = p1.x;
            lowerX = p2.x;
        } else {
            higherX = p2.x;
            lowerX = p1.x;
        }

        int higherY;
        int lowerY;
        if (p1.y > p2.y) {
            higherY = p1.y;
            lowerY = p2.y;
        } else {
            higherY = p2.y;
            lowerY = p1.y;
        }

        //add in a buffer which will allow for the same user leeway as above.
        higherY += IS_ON_LINE_BUFFER;
        // Example: an edge from (10,10) to (50,10) accepts x in 5..55 and y in 5..15.
        lowerY -= IS_ON_LINE_BUFFER;
        higherX += IS_ON_LINE_BUFFER;
        lowerX -= IS_ON_LINE_BUFFER;

        return arrowTip.x <= higherX && arrowTip.x >= lowerX && arrowTip.y <= higherY && arrowTip.y >= lowerY;
    }

   ////////////////////////////////////////////////////////////////////////////
    //
    //        Object compare methods
    //
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean equals(final Object that) {
        // Reflection compares every field except the lazily cached shape, so the result does not
        // depend on whether getShape has been called.
        return EqualsBuilder.reflectionEquals(this, that, new String[]{"myShape"});
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[]{"myShape"});
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
