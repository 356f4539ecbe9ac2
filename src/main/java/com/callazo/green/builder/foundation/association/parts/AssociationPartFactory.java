/*
 * Creates each kind of association part, either with default settings for a newly clicked point or
 * with explicit values. The default methods read one bit of the association flags to decide
 * whether their part starts enabled: 4 for label, 2 for navigation and 1 for variable color. The
 * painters are static, so every oval and label part from any factory instance shares the same
 * painter objects.
 */
package com.callazo.green.builder.foundation.association.parts;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.association.parts.label.LabelLinePainter;
import com.callazo.green.builder.foundation.association.parts.label.LabelPainter;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPart;
import com.callazo.green.builder.foundation.association.parts.oval.OvalMaskFactory;
import com.callazo.green.builder.foundation.association.parts.oval.OvalPainter;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AssociationPartFactory
{
    static final LabelPainter LABEL_PAINTER = new LabelPainter();
    static final LabelLinePainter LABEL_LINE_PAINTER = new LabelLinePainter();
    static final OvalPainter OVAL_PAINTER_SINGLETON = new OvalPainter(new OvalMaskFactory());

    public OvalAssociationPart createDefaultOvalPart(Point clickedPoint)
    {
        Point topLeftOfOval = getInitialTopLeftOfOval(clickedPoint);
        // The default oval is drawn large, is not prime, and has navigation.
        return createOvalPart(topLeftOfOval, true, false, true);
    }

    public OvalAssociationPart createOvalPart(Point origin, boolean drawingLarge, boolean prime, boolean hasNavigation)
    {
        return new OvalAssociationPart(OVAL_PAINTER_SINGLETON, origin, drawingLarge, prime, hasNavigation);
    }

    private Point getInitialTopLeftOfOval(Point originalPoint)
    {
        Dimension size = OvalAssociationPart.LARGE_SIZE;
        // Centers the large oval on the clicked point; integer halving rounds down, so a size of
        // 21 by 11 clicked at (100, 50) gives a top-left of (90, 45).
        return new Point(originalPoint.x - size.width / 2, originalPoint.y - size.height / 2);
    }

    public LabelAssociationPart createDefaultLabelPart(String labelText, Locale locale, Style style, int associations)
    {
        boolean isEnabled = (associations & 4) != 0;
        // The default label wraps the text in the given locale, uses alignment 1, shows a line and
        // starts with no line joints; a flags value of 5 enables it, 3 does not.
        return createLabelPart(new MultilingualString(labelText, locale), isEnabled, style, 1, true, new ArrayList<>());
    }

    public LabelAssociationPart createLabelPart(MultilingualString multilingualString, boolean isEnabled, Style style, int alignment, boolean hasLine, List<Point> lineJoints)
    {
        return new LabelAssociationPart(LABEL_PAINTER, LABEL_LINE_PAINTER, multilingualString, isEnabled, style, alignment, hasLine, lineJoints);
    }

    public NavigationRegionAssociationPart createDefaultNavigationRegionPart(int vectorTolerance, int associations)
    {
        // Starts with an empty, modifiable joint list and is enabled only when bit 2 is set.
        return createNavigationRegionPart(new ArrayList<Point>(), vectorTolerance, (associations & 2) != 0);
    }

    public NavigationRegionAssociationPart createNavigationRegionPart(List<Point> joints, int vectorTolerance, boolean isEnabled)
    {
        return new NavigationRegionAssociationPart(joints, vectorTolerance, null, isEnabled);
    }

    public VariableColorAssociationPart createDefaultVariableColorPart(int rasterTolerance, int associations)
    {
        // No mask is given at creation; the part is enabled only when bit 1 is set, so a flags
        // value of 6 leaves it disabled.
        return createVariableColorPart(rasterTolerance, null, (associations & 1) != 0);
    }

    public VariableColorAssociationPart createVariableColorPart(int rasterTolerance, Mask mask, boolean isEnabled)
    {
        return new VariableColorAssociationPart(rasterTolerance, mask, isEnabled);
    }
}
