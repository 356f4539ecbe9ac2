/*
 * Collects a mask, a color to vary and an optional custom expression for one color region. On
 * build() it pushes them into a RegionBuilder: the expression, the color paired with a
 * VariableColorMaskImpl wrapping the mask, and an outline traced around the mask. The setters may
 * be called in any order, but build() must come last, and without a mask it changes nothing.
 */
package com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.variablecolor;

import com.callazo.green.builder.addonsupport.view.controls.graphics.colormap.region.RegionBuilder;
import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.detection.OutlineDetector;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

public class VariableColorBuilder {
    /**
     * Tolerance handed to OutlineDetector.followEdge when tracing the outline of the mask.
     */
    private static final int VECTOR_TOLERANCE = 5;
    private RegionBuilder regionBuilder;
    private Mask mask;
    private Color colorToVary;
    private String customVariableColorExpression;

    public VariableColorBuilder (RegionBuilder regionBuilder){
        this.regionBuilder = regionBuilder;
    }

    public void setMask(Mask mask) {
        this.mask = mask;
    }

    public void setCustomVariableColorExpression(String customVariableColorExpression) {
        this.customVariableColorExpression = customVariableColorExpression;
    }

    public void build(Point originalImageOffset) {
        // With no mask there is no variable-color region, so the RegionBuilder is left untouched;
        // generateRegionOutline also relies on mask being non-null.
        if (mask == null) return;
        regionBuilder.setCustomVariableColorExpression(customVariableColorExpression);
        regionBuilder.setVariableColor(colorToVary, createVariableColorMask(originalImageOffset));
        regionBuilder.setColorRegionOutline(generateRegionOutline());
    }

    private VariableColorMaskImpl createVariableColorMask(Point originalImageOffset) {
        if (mask == null) return null;
        return new VariableColorMaskImpl(mask, originalImageOffset);
    }

    public void setColorToVary(Color colorToVary) {
        this.colorToVary = colorToVary;
    }

    private List<Point> generateRegionOutline() {
        AssociationImage associationImage = mask.createImage();
        OutlineDetector outlineDetector = new OutlineDetector();
        List<Point> colorRegionOutline = outlineDetector.followEdge(associationImage, VECTOR_TOLERANCE);
        // The outline is traced on the mask's own image, so each point is shifted in place by the
        // mask offsets; for example, offsets (10, 20) move (3, 4) to (13, 24).
        translatePoints(colorRegionOutline, mask.getXOffset(), mask.getYOffset());
        return colorRegionOutline;
    }

    private void translatePoints(List<Point> points, int xOffset, int yOffset) {
        for (Point point : points) {
            point.x +=xOffset;
            point.y +=yOffset;
        }
    }
}
