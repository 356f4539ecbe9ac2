/*
 * Models one image-map entry as a list of parts looked up by PartType, and routes label,
 * navigation-region and variable-color requests to the matching part. Each accessor finds its part
 * with getPart, which scans the parts list for the first part of that type. The label methods and
 * the label and variable-color toggles return empty values or do nothing when their part is
 * missing, while navigation calls go to the part directly. Geometry helpers use the navigation
 * part's Shape to test points, place a label center on the shape and compare two regions.
 * Subclasses supply the key, label text, label color, alignment and style.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.DummyPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ImageAssociation represent single entries in the area file.
 */
public abstract class ImageAssociation {
    /**
     * The constructor stores the list it receives, not a copy. List order decides which part wins
     * in getPart, getPartOrDummy and getPartAt when several parts match.
     */
    protected List<AssociationPart> parts;

    public static final Color BLACK = Color.black;
    public static final Color WHITE = new Color(146,146,146);

    private Point originalPoint;
    /**
     * Packed RGB value; debugText unpacks it with new Color(int), which ignores the top eight
     * bits.
     */
    private int originalColor;
    private String referenceName;

    public ImageAssociation(String referenceName, Point originalPoint, int originalColor, List<AssociationPart> initialParts) {
        this.referenceName = referenceName;
        this.originalPoint = originalPoint;
        this.originalColor = originalColor;
        this.parts = initialParts;
    }

    public Point getOriginalPoint() {
        return originalPoint;
    }

    public void setOriginalPoint(Point origPoint) {
        originalPoint = origPoint;
    }

    public int getOriginalColor() {
        return originalColor;
    }

    public void setOriginalColor(int origColor) {
        originalColor = origColor;
    }

    /**
     * Returns the smallest possible rectangle containing the card label.  Note, if this association does not use
     * a label, an empty Rectangle will be returned.
     */
    public Rectangle getLabelRectangle() {
        AssociationPart part = getPart(PartType.Label);
        if (part != null) {
            // Precondition: a part of type Label must be a LabelAssociationPart, or this cast
            // throws ClassCastException.
            return ((LabelAssociationPart) part).getLabelRectangle();
        } else {
            // A zero-size Rectangle at 0,0 contains no point, so labelContains is false for every
            // point when the label part is missing.
            return new Rectangle();
        }
    }

    public Point getLabelCenterPoint() {
        AssociationPart part = getPart(PartType.Label);
        if (part != null) {
            return ((LabelAssociationPart) part).getLabelCenterPoint();
        } else {
            // Without a label part the center reads as (0,0), and debugText prints that value.
            return new Point();
        }
    }

    public void setLabelPositionUsingCenterPoint(Point newCenterLabelPoint) {
        // Does nothing when there is no label part.
        AssociationPart part = getPart(PartType.Label);
        if (part != null) {
            ((LabelAssociationPart) part).setLabelPositionUsingCenterPoint(newCenterLabelPoint);
        }
    }

    public abstract Color getLabelColor();

    abstract public Style getStyle();

    abstract public void setStyle(Style style);

    /**
     * Returns the aggregated state of the constituent parts
     */
    public int getAssociations() {
        // Builds a bit set from the flag constants below. For example, variable color and label
        // enabled with navigation disabled gives 1 | 4 = 5.
        int result = 0;
        // Unlike hasVariableColor, the navigation call goes straight to the part, so it throws if
        // the navigation part is absent.
        if (hasVariableColor()) {
            result |= VARIABLE_COLOR;
        }
        if (getNavigationPart().isEnabled()) {
            result |= NAVIGATION_REGION;
        }
        if (hasLabel()) {
            result |= LABEL;
        }
        return result;
    }

    public List<Point> getNavigationRegionJoints() {
        return getNavigationPart().getNavigationRegionJoints();
    }

    public void setNavigationRegion(List<Point> navigationRegion) {
        getNavigationPart().setNavigationRegion(navigationRegion);
    }

    public void removeNavigationRegionPoint(Point pointToRemove) {
        // Edits work on a fresh copy that is handed back through setNavigationRegion, so the
        // part's own list is not mutated here. Copying a null joints list throws
        // NullPointerException. remove drops only the first Point equal in x and y, and leaves the
        // list unchanged when none matches.
        List<Point> points = new ArrayList<Point>(getNavigationRegionJoints());
        points.remove(pointToRemove);
        setNavigationRegion(points);
    }

    public void addNavigationRegionPoint(Point point) {
        List<Point> points = new ArrayList<Point>(getNavigationRegionJoints());
        points.add(point);
        setNavigationRegion(points);
    }

    public void addNavigationRegionPoint(int index, Point point) {
        List<Point> points = new ArrayList<Point>(getNavigationRegionJoints());
        // index must lie in 0..size, or ArrayList throws IndexOutOfBoundsException before the
        // region is set.
        points.add(index, point);
        setNavigationRegion(points);
    }

    public void setNavigationRegionAndResetLabel(List<Point> navigation) {
        // Order matters: the center is computed from the navigation part's shape only after the
        // new region has been passed to that part.
        getNavigationPart().setNavigationRegionAndResetLabel(navigation);
        Point centerPoint = calculateCenterPointOfAssociation();
        setLabelPositionUsingCenterPoint(centerPoint);
    }

    public boolean labelContains(Point point) {
        Rectangle rect = getLabelRectangle();
        return rect.contains(point);
    }

    public boolean vectorContains(final Point point) {
        Shape shape = getShape();
        // A null shape contains no point.
        return shape != null && shape.contains(point.getX(), point.getY());
    }

    private Shape getShape() {
        return getNavigationPart().getShape();
    }

    public boolean hasVariableColor() {
        return isPartEnabled(PartType.VariableColor);
    }

    public void hasVariableColor(boolean hasVariableColor) {
        // Does nothing when there is no variable-color part, so hasVariableColor stays false.
        enabledPart(PartType.VariableColor, hasVariableColor);
    }


    public boolean hasNavigationRegion() {
        return getNavigationPart().isEnabled();
    }

    public void hasNavigationRegion(boolean hasNavigationRegion) {
        // Unlike the label and variable-color toggles, this has no check for a missing part.
        getNavigationPart().setEnabled(hasNavigationRegion);
    }


    public boolean hasLabel() {
        return isPartEnabled(PartType.Label);
    }

    public void hasLabel(boolean hasLabel) {
        enabledPart(PartType.Label, hasLabel);
    }

    /**
     * Shared toggle: a missing part of the given type is ignored rather than created.
     */
    public void enabledPart(PartType type, boolean isEnabled) {
        final AssociationPart part = getPart(type);
        if (part != null) {
            part.setEnabled(isEnabled);
        }
    }

    public boolean isPartEnabled(PartType partType) {
        // A missing part reads as disabled.
        AssociationPart part = getPart(partType);
        if (part != null) {
            return part.isEnabled();
        }
        return false;
    }

    /**
     * Starts from the center of the shape's bounding box. When that point falls outside the shape,
     * as it can for an L or ring shape, only x moves to the middle of the shape's span on that
     * row, and y keeps the box center. Returns null when the navigation part has no shape.
     */
    public Point calculateCenterPointOfAssociation() {
        Shape shape = getShape();
        if (shape == null) {
            return null;
        }

        Point centerPoint = getCenterPoint();
        if (!shape.contains(centerPoint)) {
            //adjust the x value so the point lies on the association
            centerPoint.x = (int) getTrueCenterX(shape);
        }
        return centerPoint;
    }

    private Point getCenterPoint() {

        Shape shape = getShape();
        if (shape == null) {
            return null;
        }

        // Both centers are truncated by the int cast. For bounds x=10 and width=21, the center x
        // is 20.5 and becomes 20.
        Rectangle rect = shape.getBounds();
        double right = rect.getCenterX();
        double top = rect.getCenterY();
        return new Point((int) right, (int) top);
    }

    /**
     * Calculates the x value of a shape's bounding rectangle that is on the shape (and roughly centered)
     *
     * @param shape the shape that the centerX x value is found
     * @return the returns the x value of the center
     */
    private double getTrueCenterX(Shape shape) {
        Rectangle rect = shape.getBounds();
        double top = rect.getCenterY();
        double tempLeft, tempRight, right, left;
        right = rect.getMaxX();
        tempLeft = right;
        tempRight = 0;

        //find the left and right boundries of the shape along a horizontal line at the center y of the rect
        for (double i=rect.getMinX(); i<rect.getMaxX(); i++) {
            if (shape.contains(i, top)) {
                if (i<tempLeft) {
                    tempLeft = i;
                }
                if (i>tempRight) {
                    tempRight = i;
                }
            }
        }
        left = tempLeft;
        right = tempRight;

        return ((right-left)/2) + left;
    }
    /**
     * Returns true if this ImageAssociation's navigation region contains at least one point in otherAssociation's
     * navigation region.
     */
    public boolean contains(ImageAssociation otherAssociation) {
        // Returns false when the other association has no joints or this one has no shape.
        // Otherwise the loop stops at the first joint of the other association that lies inside
        // this shape. Only the other's joints are tested, not its edges or interior.
        if (otherAssociation.getNavigationRegionJoints() == null) {
            return false;
        } else {
            Shape vector = getShape();
            if (vector == null) {
                return false;
            }
            boolean foundIt = false;
            Iterator trip = otherAssociation.getNavigationRegionJoints().iterator();

            while (trip.hasNext() && !foundIt) {
                Point point = (Point) trip.next();
                if (vector.contains(point)) {
                    foundIt = true;
                }
            }
            return foundIt;
        }
    }

    private NavigationRegionAssociationPart getNavigationPart() {
        // The cast assumes any NavigationRegion part is a NavigationRegionAssociationPart; a part
        // of another class throws ClassCastException.
        return (NavigationRegionAssociationPart) getPart(PartType.NavigationRegion);
    }

    private VariableColorAssociationPart getVariableColorPart() {
        return (VariableColorAssociationPart) getPart(PartType.VariableColor);
    }

    public boolean navigationContains(final Point point) {
        return getNavigationPart().vectorContains(point);
    }

    public int isOnNavigationOutline(Point point) {
        return getNavigationPart().isOnNavigationOutline(point);
    }

    public void setMask(Mask mask) {
        // Needs a variable-color part; unlike hasVariableColor, there is no check for its absence.
        getVariableColorPart().setMask(mask);
    }

    public Mask getMask() {
        return getVariableColorPart().getMask();
    }

    public String debugText() {
        final StringBuilder buffer = new StringBuilder();

        if (originalPoint != null) {
            buffer.append("Original Point: (" + originalPoint.x + "," + originalPoint.y + ")\n");
        }

        final Color temp = new Color(originalColor);
        buffer.append("Original Color: (" + temp.getRed() + "," + temp.getGreen() + "," + temp.getBlue() + ")\n");
        buffer.append("Associations: Variable Color " + hasVariableColor() + ". Navigation" + hasNavigationRegion() + ". Label" + hasLabel() + ".\n");
        buffer.append("Label: Center (" + getLabelCenterPoint().x + "," + getLabelCenterPoint().y + ").\n");
        return buffer.toString();
    }

    public void updateVectorShape() {
        getNavigationPart().updateVectorShape();
    }

    /**
     * Distinct bits, so getAssociations can OR them together and callers can test each one with &;
     * NONE is the empty set.
     */
    public static final int NONE = 0;
    public static final int VARIABLE_COLOR = 1;
    public static final int NAVIGATION_REGION = 2;
    public static final int LABEL = 4;

    /**
     * These values are not distinct bits, so unlike the flags above they cannot be combined with
     * OR.
     */
    public static final int LEFT_ALIGNED = 0;
    public static final int CENTER_ALIGNED = 1;
    public static final int RIGHT_ALIGNED = 2;

    abstract public String getKey();

    /**
     * returns the text in the label appropriate for the locale.
     * @param locale the locale to get the label text for
     */
    abstract public String getLabelText(Locale locale);

    abstract public int getLabelAlignment();

    abstract public void setLabelAlignment(int alignment);

    abstract public void updateLabelRectangleSize(Locale locale, Theme theme, ImageMap imageMap);

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(final String referenceName) {
        this.referenceName = referenceName;
    }

    @SuppressWarnings("unchecked")
    public List<AssociationPart> getParts() {
        // Read-only view: writes through it throw UnsupportedOperationException, but later changes
        // to the parts list still show through.
        return Collections.unmodifiableList(parts);
    }

    /**
     * Will not return null. Will return DummyPart. Convenience method for accessing association part that may not exist.
     * @param partType the type to get
     * @return returns a part that may be dummy part but not null
     */
    @NotNull
    public AssociationPart getPartOrDummy(@NotNull PartType partType) {
        // Same first-match lookup as getPart, but a missing part yields the shared
        // DummyPart.SINGLETON instead of null.
        return parts.stream().filter(part -> part.getType() == partType).findFirst().orElse(DummyPart.SINGLETON);
    }

    /**
     * Returns part that may not exist
     * @return returns the part else null if it does not exist
     */
    @Nullable
    public AssociationPart getPart(@NotNull PartType partType) {
        return parts.stream().filter(part -> part.getType() == partType).findFirst().orElse(null);
    }

    public boolean hasPart(@NotNull PartType partType) {
        return getPart(partType) != null;
    }

    @Nullable
    public AssociationPart getPartAt(@NotNull Point aPoint, @NotNull EnumSet<PartType> partsToExclude) {
        // Parts are tried in list order, so an earlier part wins when several contain the point.
        // Excluded types are skipped before the hit test.
        return parts.stream()
                .filter(part -> !partsToExclude.contains(part.getType()))
                .filter(part -> part.contains(aPoint))
                .findFirst().orElse(null);
    }

    public boolean isDrawnOnVariableColorImage() {
        // The && order matters. hasVariableColor is false when the variable-color part is absent,
        // so getMask, which dereferences that part, only runs when the part exists.
        if (hasVariableColor() && getMask() != null) {
            return true;
        }
        for (AssociationPart part : parts) {
            if (part.isDrawnOnVariableColorImage()) {
                return true;
            }
        }
        return false;
    }

    public void sizeToAccommodateVariableColor(SmallestRectangle smallestRectangle) {
        // Only parts that pass the same per-part test used in isDrawnOnVariableColorImage may grow
        // the rectangle.
        for (final AssociationPart part : parts) {
            if (part.isDrawnOnVariableColorImage()) {
                part.sizeToAccommodateVariableColor(smallestRectangle);
            }
        }
    }

    public void drawOnVariableColorImage(BufferedImage graphic, Point delta, Color variableColor) {
        // Unlike sizeToAccommodateVariableColor, this calls every part without the
        // isDrawnOnVariableColorImage filter.
        for (final AssociationPart part : parts) {
            part.drawOnVariableColor(graphic, delta, variableColor);
        }
    }

}
