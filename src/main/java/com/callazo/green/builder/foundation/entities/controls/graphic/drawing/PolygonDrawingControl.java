package com.callazo.green.builder.foundation.entities.controls.graphic.drawing;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Controls of this type can be used to draw polygons on a graphic
 */
public class PolygonDrawingControl extends LineDrawingControl {

    /**
     * A polygon needs three points to enclose an area.
     */
    private static final int MINIMUM_POINT_COUNT = 3;

    public PolygonDrawingControl() {
        super();
        this.version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        // Set on the field directly, because setIsPolygon is overridden to ignore all changes in
        // this class.
        this.isPolygon = true;
    }

    public PolygonDrawingControl(DrawingAttributes da){
        this();
        if(da != null) this.setDrawingAttributes(da);
    }

    public PolygonDrawingControl(DrawingControl controlToCopy){
        // Any source's attributes are read before the type check, so a non-line source throws only
        // after this copy.
        this(controlToCopy.getDrawingAttributes().copy());
        if(controlToCopy instanceof LineDrawingControl lineDrawingControlToCopy) {
            this.setDrawingAttributes(lineDrawingControlToCopy.getDrawingAttributes().copy());
            this.setPoints(lineDrawingControlToCopy.copyPoints());
        } else throw new RuntimeException("Cannot build a "+PolygonDrawingControl.class.getName()+" from the control provided to constructor!");
    }

    /**
     * Just like the constructor {@link PolygonDrawingControl#PolygonDrawingControl(DrawingControl)} since this class is
     * semantically a copy constructor this method is added to make the interface clearer.
     * @return a deep copy of this drawing instance.
     */
    @Override
    public DrawingControl copy() {
        // The polygon flag is not copied; the constructor already fixes it to true.
        PolygonDrawingControl polygonDrawingControlCopy = new PolygonDrawingControl();
        polygonDrawingControlCopy.setDrawingAttributes(this.getDrawingAttributes().copy());
        polygonDrawingControlCopy.setPoints(this.copyPoints());
        return polygonDrawingControlCopy;
    }

    @Override
    public boolean isMinimumPointCountMet() {
        return this.points.size() >= MINIMUM_POINT_COUNT;
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public ImageIcon getIconForPalette() {
        return this.icon;
    }
    ImageIcon icon = new ImageIcon(image);

    private static BufferedImage image = ControlAbstract.loadImage("drawing/polygon-drawing-icon.png");

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public String getTitleResourceKey() {
        return "controls.polygon-drawing";
    }

    /**
     * {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public String getName() {
        return "polygon-drawing";
    }

    @Override
    protected void setIsPolygon(boolean isPolygon){
        //in case any other classes are setting a polygon value, the value is ignored so it stays true
        //since that is what is expected of us
    }

    @Override
    public void handleSecondaryEvent(DrawingEventInteraction drawingEventInteraction) {
        Point eventPoint = this.getModifiedEventPoint(drawingEventInteraction);
        // A click that closes onto the first point is dropped, since the shape closes anyway.
        if(!this.doesLastPointMakeAPolygon(this.points, eventPoint)){
            this.addEventPoint(eventPoint);
        }
    }

    @Override
    public void drawingEvent(Graphics2D g2d, DrawingEventInteraction drawingEventInteraction) {
        if(this.points.size() > 0) {
            ArrayList<Point> drawingPoints = new ArrayList<>(points);
            Point eventPoint = this.getModifiedEventPoint(drawingEventInteraction);
            // The cursor point is skipped when it repeats the last point or would close onto the
            // first, so the preview never shows a duplicate end vertex.
            if (!this.isEqualToLastPoint(eventPoint) && !this.doesLastPointMakeAPolygon(drawingPoints, eventPoint)) {
                drawingPoints.add(eventPoint);
            }
            if (drawingPoints.size() > 1) {
                //still pass in the boolean for isPolygon() to the paint methods just like we do for the line drawing
                this.paint(g2d, drawingPoints, isPolygon());
            }
        }
    }

}
