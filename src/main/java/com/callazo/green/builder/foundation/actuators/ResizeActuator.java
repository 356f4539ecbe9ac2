package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.LockedAspectRatio;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Drives an interactive resize in three steps: startResize picks the entity and records its
 * starting bounds, resize is called for each drag step, and endResize registers one undo step for
 * the whole drag and clears the state.
 */
public class ResizeActuator extends ActuatorAbstract {

    //Required fields
    private ResizeActuator(){}
    /**
     * Hint sent to the undo component by endResize and resizeAtomically; resize builds its own
     * hint on every step.
     */
    private ModificationObservable modificationObservable;
    private EntityModificationHint hint;

    private View activatingView = null;
    private Object activatingObject = null;
    /**
     * Set only by resize and cleared by endResize; it decides whether endResize registers an undo
     * step.
     */
    private boolean resizeOccurred = false;
    private String descriptorKey = "event-descriptor.resize";
    private Entity resizeableEntity;
    private Rectangle originalBounds;
    private boolean isResizing = false;

    /**
     *
     * @return Is the actuator currently resizing an entity?
     */
    public boolean isResizing(){
        return isResizing;
    }

    /**
     * Public Constructor
     * @param modificationObservable The ModificationObservable for this Actuator
     * @param undoRedoTokenActuator The TokenActuator for this Actuator
     */
    public ResizeActuator(ModificationObservable modificationObservable,TokenActuator undoRedoTokenActuator){
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;

        hint = new EntityModificationHint();
        hint.addHint(Hint.BoundaryChanged);
    }

    /**
     * Start's the resizing operation by setting up beginning state criteria. i.e. Enables undo redo functionality,
     * sets the original bounds, determines the element being resized etc. Must be initialized before resize can
     * be performed
     * @param control Entity contained by the View
     * @param activatingObject Event
     * @param view View
     */
    public void startResize(Control control, Object activatingObject,View view){
        this.activatingObject = activatingObject;
        this.activatingView = view;

        if(!(control instanceof Sizable))return;

        // Grouped controls, controls the view will not let be edited, and controls that report
        // themselves as not sizable leave isResizing false, so resizeableEntity keeps its previous
        // value.
        this.isResizing = !control.isGrouped() && view.canEdit(control) && ((Sizable) control).isSizable();
        if(isResizing){
            resizeableEntity = control;
            // Cloned so that later setCustomBounds calls cannot change the baseline that every
            // drag step is measured from.
            originalBounds = (Rectangle) control.getBounds().clone();
        }
    }

    /**
     * Resizes the entity by dragging the specified corner handle.
     * @param newLocation Point
     * @param originalLocation Point
     * @param corner int Specified corner of resize bounds (0 top left, 1 top right, 2 bottom right, 3 bottom left)
     * @param maintainAspectRatio boolean overrides entity rules on locking aspectRatio
     * @return boolean flag = true if element is resized at this point
     */
    public boolean resize(Point newLocation,Point originalLocation,int corner,boolean maintainAspectRatio){
        return resize(newLocation, originalLocation, corner, maintainAspectRatio, null);
    }

    /**
     * Resizes the entity by dragging the specified corner handle.
     * If encapsulatingBounds is given, the new boundaries of the element cannot exceed it.
     * @param newLocation Point
     * @param originalLocation Point
     * @param corner int Specified corner of resize bounds (0 top left, 1 top right, 2 bottom right, 3 bottom left)
     * @param maintainAspectRatio boolean overrides entity rules on locking aspectRatio
     * @param encapsulatingBounds Rectangle, may be null
     * @return boolean flag = true if element is resized at this point
     */
    public boolean resize(Point newLocation, Point originalLocation, int corner, boolean maintainAspectRatio,
                          Rectangle encapsulatingBounds){
        // The snapshot is taken only on the first drag step; endResize clears it through
        // resetToken, so the whole drag becomes one undo step. resizeableEntity must already be
        // set by startResize, or the code below throws.
        if(beforeState == null)
            beforeState = undoRedoTokenActuator.takeSnapshot(activatingView);

        Rectangle currentBounds = (Rectangle)resizeableEntity.getBounds().clone();
        Rectangle resizedBounds = null;
        Dimension minimumSize = getMinimumSize(resizeableEntity);
        boolean isAspectRatioLocked = isAspectRatioLocked(resizeableEntity) || maintainAspectRatio;
        boolean resizeWidthOnly = ((Sizable)resizeableEntity).getSizableType() == Sizable.Type.Horizontal;
        // Entities without a MinimumSize fall back to a 1x1 minimum.
        if(minimumSize!=null){
            resizedBounds = getNewBounds(originalBounds, currentBounds,newLocation, originalLocation, corner,
            isAspectRatioLocked, encapsulatingBounds, resizeWidthOnly, minimumSize);
        }else{
            resizedBounds = getNewBounds(originalBounds, currentBounds,newLocation, originalLocation, corner,
            isAspectRatioLocked, encapsulatingBounds, resizeWidthOnly);
        }

        // When a step gives the same bounds as the last one, there is no repaint and no
        // notification, and the earlier resizeOccurred value is returned.
        if(!resizedBounds.equals(currentBounds)){
            ((Sizable) resizeableEntity).setCustomBounds(resizedBounds);
            resizeableEntity.renderPreview(activatingView);
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LoadEntityPropertiesWindow);
            hint.addHint(Hint.BoundaryChanged);

            //Every corner except the bottom right one can move the entity's location
            if (corner != 2) {
                hint.addHint(Hint.LocationChanged);
            }
            modificationObservable.notifyChange(resizeableEntity, activatingView, this, hint);
            // Compared with the bounds at the start, not the previous step, so dragging back to
            // the start point counts as no resize.
            resizeOccurred = !originalBounds.equals(resizedBounds);
        }

        return resizeOccurred;
    }

    /**
     * A TouchViewControlAdapter is checked through the touch control it wraps, because that
     * control carries the MinimumSize capability.
     */
    private Dimension getMinimumSize(Entity entity){
        Object objectOfInterest;
        objectOfInterest = entity;

        if(objectOfInterest instanceof TouchViewControlAdapter)
            objectOfInterest = ((TouchViewControlAdapter)entity).getTouchViewControl();

        if(objectOfInterest instanceof MinimumSize)
            return ((MinimumSize)objectOfInterest).getMinimumSize();

        return null;
    }

    /**
     * Unwraps TouchViewControlAdapter the same way getMinimumSize does; entities without
     * LockedAspectRatio are not locked.
     */
    private boolean isAspectRatioLocked(Entity entity){
        Object objectOfInterest;
        objectOfInterest = entity;

        if(objectOfInterest instanceof TouchViewControlAdapter)
            objectOfInterest = ((TouchViewControlAdapter)entity).getTouchViewControl();

        if(objectOfInterest instanceof LockedAspectRatio)
            return ((LockedAspectRatio)objectOfInterest).isAspectRatioLocked();

        return false;
    }

    /**
     * Ends the Resize Actuator. This method must be called at the end of a resize operation to register with the
     * undo redo component, and reset beginning criteria if resize was done multiple times.
     */
    public void endResize(){

        // After a resize, the undo step is registered before any state is cleared, because the
        // after snapshot needs activatingView.
        isResizing = false;
        if(resizeOccurred){
            afterState = undoRedoTokenActuator.takeSnapshot(activatingView);
            undoRedoTokenActuator.actuate(beforeState,afterState,activatingView,hint,descriptorKey);
        }

        resizeOccurred = false;
        activatingObject = null;
        activatingView = null;
        resizeableEntity = null;
        originalBounds = null;

        resetToken();
    }

    /**
     *
     * @param newDimension New Sizing for this control
     * @param control Resizable Object
     * @param activatingObject Event
     * @param view The view containing the control to resize/
     */
    public void resizeAtomically(Dimension newDimension, Control control,Object activatingObject, View view){
        // Returns early when the size is unchanged, so no empty undo step is recorded.
        if(control.getBounds().getSize().equals(newDimension))
            return;
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        control.setSize(newDimension);
        control.renderPreview(view);
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState,afterState,view,hint,descriptorKey);
        resetToken();
        // This adds LocationChanged to the shared field hint and it is never removed, so the hints
        // endResize sends later also carry it.
        hint.addHint(Hint.LocationChanged);
        modificationObservable.notifyChange(control,view,this,hint);
    }





    /**
     * Returns the new bounds of the element to be resized. Bounds are limited by the specified encapsulatingBounds
     * If no dimension is specified the smallest resize block is assumed to be 1X1.
     * Wraps the getBounds method making the minimum bounds defaulted to 1X1.
     * @see ResizeActuator#getNewBounds(java.awt.Rectangle, java.awt.Rectangle, java.awt.Point, java.awt.Point, int, boolean, java.awt.Rectangle, boolean, java.awt.Dimension)
     * @param originalBounds Rectangle
     * @param currentBounds Rectangle
     * @param newLocation Point
     * @param originalLocation Point
     * @param corner int
     * @param isAspectRatoLocked boolean
     * @param encapsulatingBounds Rectangle
     * @param resizeWidthOnly boolean
     * @return Rectangle
     */
    private Rectangle getNewBounds(Rectangle originalBounds, Rectangle currentBounds, Point newLocation, Point originalLocation, int corner,
                                   boolean isAspectRatoLocked, Rectangle encapsulatingBounds, boolean resizeWidthOnly){
        return getNewBounds(originalBounds,currentBounds, newLocation, originalLocation, corner, isAspectRatoLocked,
        encapsulatingBounds, resizeWidthOnly, new Dimension(1,1));
    }

    /**
     * Returns the new bounds of the element to be resized. Bounds are limited by the specified encapsulatingBounds
     * and the minimum dimensions
     * @param originalBounds Rectangle
     * @param currentBounds Rectangle
     * @param newLocation Point
     * @param originalLocation Point
     * @param corner int
     * @param isAspectRatoLocked boolean
     * @param encapsulatingBounds Rectangle
     * @param resizeWidthOnly boolean
     * @param minDimension Dimension
     * @return Rectangle
     */
    private Rectangle getNewBounds(Rectangle originalBounds, Rectangle currentBounds, Point newLocation, Point originalLocation, int corner, boolean isAspectRatoLocked,Rectangle encapsulatingBounds,boolean resizeWidthOnly,Dimension minDimension){
        // All offsets are taken from originalBounds and originalLocation, not from the current
        // bounds. Each call therefore gives the absolute result for the whole drag so far, and
        // rounding does not build up from step to step.
        Point boundsLimitedLocation = null;
        boolean useEncapsulatingBounds = false;

        if(encapsulatingBounds!=null){
            useEncapsulatingBounds = true;
            // getBoundsLimitedPoint changes newLocation in place, so the caller's Point is clamped
            // as well.
            boundsLimitedLocation = getBoundsLimitedPoint(encapsulatingBounds, newLocation);
        }

        int xDifference = (useEncapsulatingBounds ? boundsLimitedLocation.x : newLocation.x) - originalLocation.x;
        int yDifference = (useEncapsulatingBounds ? boundsLimitedLocation.y : newLocation.y) - originalLocation.y;

        int newX = 0;
        int newY = 0;
        int newWidth = 0;
        int newHeight = 0;
        //Aspect ratio of the original bounds, rounded to two decimals
        double aspectRatio = BigDecimal.valueOf(originalBounds.getWidth() / originalBounds.getHeight()).setScale(2,
        RoundingMode.HALF_UP).doubleValue();

        switch (corner) {
            case 0: // top left
                // Dragging the left edge right shrinks the width. Example: width 50, minimum 10,
                // xDifference 45 gives 5 <= 10, so xDifference becomes 40 and the width becomes
                // exactly 10. Because the test uses <=, a width that lands exactly on the minimum
                // is adjusted too, which is a no-op.
                if (originalBounds.width - (xDifference) <= minDimension.width)
                    xDifference -= minDimension.width - (originalBounds.width - (xDifference));
                if (originalBounds.height - (yDifference) <= minDimension.height)
                    yDifference -= minDimension.height - (originalBounds.height - (yDifference));

                newX = originalBounds.x + (xDifference);
                newY = originalBounds.y + (resizeWidthOnly ? 0 : yDifference);
                newWidth = originalBounds.width - (xDifference);
                newHeight = originalBounds.height - (resizeWidthOnly ? 0 : (yDifference));

                // With the ratio locked, the left and top edges move, so the bottom-right corner
                // stays fixed. If the top or left edge would cross the encapsulating bounds, it is
                // pinned there and the other side is worked out again from the ratio.
                if (isAspectRatoLocked && !resizeWidthOnly) {
                    if (aspectRatio >= 1) {
                        // Example: new width 150 and ratio 1.5 give a height of 100, and newY
                        // moves down by original height minus 100.
                        int suggestedHeight = BigDecimal.valueOf(newWidth / aspectRatio).setScale(0, RoundingMode.HALF_UP).intValue();
                        int tempDifference = (originalBounds.height - suggestedHeight);
                        newY = originalBounds.y + tempDifference;
                        if (useEncapsulatingBounds && newY < encapsulatingBounds.y) {
                            newY = encapsulatingBounds.y;
                            newHeight = originalBounds.y + originalBounds.height - encapsulatingBounds.y;
                            newWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                            newX = (originalBounds.x + originalBounds.width) - newWidth;
                        } else {
                            newHeight = suggestedHeight;
                        }
                    } else {
                        int suggestedWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        int tempDifference = (originalBounds.width - suggestedWidth);
                        newX = originalBounds.x + tempDifference;
                        if (useEncapsulatingBounds && newX < encapsulatingBounds.x) {
                            newWidth = originalBounds.x + originalBounds.width - encapsulatingBounds.x;
                            newX = encapsulatingBounds.x;
                            newHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                            newY = (originalBounds.y + originalBounds.height) - newHeight;
                        } else {
                            newWidth = suggestedWidth;
                        }
                    }
                }

                break;
            case 1: // top right

                // For the right edge, a larger xDifference widens the box, so the minimum clamp
                // adds to xDifference instead of subtracting.
                if (originalBounds.width + (xDifference) <= minDimension.width)
                    xDifference += minDimension.width - (originalBounds.width + (xDifference));
                if (originalBounds.height - (yDifference) <= minDimension.height)
                    yDifference -= minDimension.height - (originalBounds.height - (yDifference));

                newX = originalBounds.x;
                newY = originalBounds.y + (resizeWidthOnly ? 0 : (yDifference));
                newWidth = originalBounds.width + (xDifference);
                newHeight = originalBounds.height - (resizeWidthOnly ? 0 : (yDifference));


                if (isAspectRatoLocked && !resizeWidthOnly) {
                    if (aspectRatio >= 1) {

                        int suggestedHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        int tempDifference = (originalBounds.height - suggestedHeight);
                        newY = originalBounds.y + tempDifference;
                        if (useEncapsulatingBounds && newY < encapsulatingBounds.y) {
                            newHeight = originalBounds.y + originalBounds.height - encapsulatingBounds.y;
                            newY = encapsulatingBounds.y;
                            newWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        } else {
                            newHeight = suggestedHeight;
                        }

                    } else {
                        int suggestedWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        // Only the right edge is tested against the encapsulating bounds, because
                        // newX stays at the original left edge for this corner.
                        if (useEncapsulatingBounds && newX + suggestedWidth > encapsulatingBounds.x + encapsulatingBounds.width) {
                            newWidth = (encapsulatingBounds.x + encapsulatingBounds.width) - newX;
                            newHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                            int tempDifference = (originalBounds.height - newHeight);
                            newY = originalBounds.y + tempDifference;
                        } else {
                            newWidth = suggestedWidth;
                        }

                    }
                }

                break;
            // The top-left point never moves for this corner. That is why resize leaves out the
            // LocationChanged hint for corner 2.
            case 2: // bottom right

                if (originalBounds.width + (xDifference) <= minDimension.width)
                    xDifference += minDimension.width - (originalBounds.width + (xDifference));
                if (originalBounds.height + (yDifference) <= minDimension.height)
                    yDifference += minDimension.height - (originalBounds.height + (yDifference));

                newX = originalBounds.x;
                newY = originalBounds.y;
                newWidth = originalBounds.width + (xDifference);
                newHeight = originalBounds.height + (resizeWidthOnly ? 0 : (yDifference));

                if (isAspectRatoLocked && !resizeWidthOnly) {
                    if (aspectRatio >= 1) {

                        int suggestedHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        // Example: newY 0, bounds height 100 and suggested height 120 give a
                        // height of 100; with ratio 1.5 the width is refitted to 150.
                        if (useEncapsulatingBounds && newY + suggestedHeight > encapsulatingBounds.y + encapsulatingBounds.height) {
                            newHeight = encapsulatingBounds.y + encapsulatingBounds.height - newY;
                            newWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        } else {
                            newHeight = suggestedHeight;
                        }

                    } else {
                        int suggestedWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        if (useEncapsulatingBounds && newX + suggestedWidth > encapsulatingBounds.x + encapsulatingBounds.width) {
                            newWidth = (encapsulatingBounds.x + encapsulatingBounds.width) - newX;
                            newHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        } else {
                            newWidth = suggestedWidth;
                        }
                    }
                }
                break;
            case 3: // bottom left

                if (originalBounds.width - (xDifference) <= minDimension.width)
                    xDifference -= minDimension.width - (originalBounds.width - (xDifference));
                if (originalBounds.height + (yDifference) <= minDimension.height)
                    yDifference += minDimension.height - (originalBounds.height + (yDifference));

                newX = originalBounds.x + (xDifference);
                newY = originalBounds.y;
                newWidth = originalBounds.width - (xDifference);
                newHeight = originalBounds.height + (resizeWidthOnly ? 0 : (yDifference));

                if (isAspectRatoLocked && !resizeWidthOnly) {
                    if (aspectRatio >= 1) {
                        int suggestedHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        if (useEncapsulatingBounds && newY + suggestedHeight > encapsulatingBounds.y + encapsulatingBounds.height) {
                            newHeight = encapsulatingBounds.y + encapsulatingBounds.height - newY;
                            newWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                            // The right edge stays fixed after the width is refitted, so x is
                            // worked out from it.
                            newX = (originalBounds.x + originalBounds.width) - newWidth;
                        } else {
                            newHeight = suggestedHeight;
                        }

                    } else {
                        int suggestedWidth = (new BigDecimal(newHeight * aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();

                        int tempDifference = (originalBounds.width - suggestedWidth);
                        newX = originalBounds.x + tempDifference;
                        if (useEncapsulatingBounds && newX < encapsulatingBounds.x) {
                            newWidth = originalBounds.x + originalBounds.width - encapsulatingBounds.x;
                            newX = encapsulatingBounds.x;
                            newHeight = (new BigDecimal(newWidth / aspectRatio)).setScale(0, RoundingMode.HALF_UP).intValue();
                        } else {
                            newWidth = suggestedWidth;
                        }
                    }

                }
                break;
        }

        // A corner value outside 0 to 3 leaves every value at 0. The check below then returns
        // currentBounds unchanged.
        Rectangle resizedBoundary = new Rectangle(newX, newY, newWidth, newHeight);

        // Aspect-ratio rounding can still give a zero or negative side even after the minimum
        // clamp; in that case the current bounds are kept.
        if (newHeight < 1 || newWidth < 1)
           resizedBoundary = currentBounds;

        return resizedBoundary;
    }


    /**
     * Resizes the entity based on the specified resize handle constants and ensures
     * that the boundary does not exceed the encapsulatingBounds
     * @param encapsulatingBounds Rectangle bounds to limit element resize too
     * @param newLocation Point new resize handle location
     * @param originalLocation Point original resize handle  location
     * @param corner int Resize handle for resize
     * @param isAspectRatoLocked boolean does this resize operation maintain the aspect ratio of the element.
     * @return boolean
     * True if the element's bounds differ from its bounds at the start of the resize
     */
    public boolean boundedResize(Rectangle encapsulatingBounds, Point newLocation, Point originalLocation,int corner,boolean isAspectRatoLocked){
        return boundedEntityResize(encapsulatingBounds, newLocation, originalLocation, corner, isAspectRatoLocked);
    }

    /**
     * See method resize
     * @param encapsulatingBounds Rectangle bounds to limit element resize too
     * @param newLocation Point new resize handle location
     * @param originalLocation Point original resize handle  location
     * @param corner int Resize handle for resize
     * @param isAspectRatoLocked boolean does this resize operation maintain the aspect ratio of the element.
     * @return boolean
     */
    private boolean boundedEntityResize(Rectangle encapsulatingBounds, Point newLocation, Point originalLocation,int corner,boolean isAspectRatoLocked){
        return resize(newLocation, originalLocation, corner, isAspectRatoLocked,encapsulatingBounds);
    }


    /**
     * Clamps newLocation in place to the upper and lower boundaries and returns it
     * @param encapsulatingBounds Rectangle The boudary limitng the possible return point
     * @param newLocation Point The suggested newPoint
     * @return Point newLocation, limited to the encapsulatingBounds
     */
    private Point getBoundsLimitedPoint(Rectangle encapsulatingBounds, Point newLocation){

        Point boundsLimitedLocation = newLocation;

        int minXValue = encapsulatingBounds.x;
        int minYValue = encapsulatingBounds.y;
        // The maximum is the last pixel inside the bounds: width 100 starting at x 0 gives a
        // maximum x of 99.
        int maxXValue = encapsulatingBounds.x + (encapsulatingBounds.width-1);
        int maxYValue = encapsulatingBounds.y + (encapsulatingBounds.height-1);

        if(boundsLimitedLocation.x <= minXValue)
            boundsLimitedLocation.x = minXValue;
        if(boundsLimitedLocation.y <= minYValue)
            boundsLimitedLocation.y = minYValue;
        if(boundsLimitedLocation.x >= maxXValue)
            boundsLimitedLocation.x = maxXValue;
        if(boundsLimitedLocation.y >= maxYValue)
            boundsLimitedLocation.y = maxYValue;

        return boundsLimitedLocation;
    }

}
