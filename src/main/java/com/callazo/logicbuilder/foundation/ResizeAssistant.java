/*
 * Supports dragging a rectangle's corner to resize it. createRectangleForResize picks the corner
 * near the press point and returns an EditableRectangle whose opposite corner stays fixed as the
 * anchor. Each drag then goes through setWayPoint, which may square the shape around the anchor,
 * stores the new corner and rebuilds the normalised rectangle that getRectangle returns. Width and
 * height inside an EditableRectangle may go negative when the corner is dragged past the anchor;
 * only trueRectangle is kept with positive size.
 */
package com.callazo.logicbuilder.foundation;

import java.awt.Point;
import java.awt.Rectangle;

public class ResizeAssistant {

    public static EditableRectangle creatPlaceholderEditableRectangle(Rectangle rect){
        return new PlaceholderEditableRectangle(rect);
    }

    /**
     * Corners are tried in the order top-left, bottom-left, top-right, bottom-right, and the first
     * within marginOfError wins. The test uses straight-line distance and is inclusive, so on a
     * rectangle smaller than the margin the top-left corner takes precedence. Null means the press
     * missed every corner.
     */
    public static EditableRectangle createRectangleForResize(Rectangle rect, Point origin, int marginOfError){
        if(isAMatch(rect.x, rect.y, origin, marginOfError)){
            return new TopLeftEditableRectangle(rect);
        }

        if(isAMatch(rect.x, rect.y + rect.height, origin, marginOfError)){
            return new BottomLeftEditableRectangle(rect);
        }

        if(isAMatch(rect.x + rect.width, rect.y, origin, marginOfError)){
            return new TopRightEditableRectangle(rect);
        }

        if(isAMatch(rect.x + rect.width, rect.y + rect.height, origin, marginOfError)){
            return new BottomRightEditableRectangle(rect);
        }

        return null;
    }

    public static EditableRectangle createBottomRightEditableRectangle(Rectangle rect) {
        return new BottomRightEditableRectangle(rect);
    }

    private static boolean isAMatch(int x, int y, Point mousePoint, int marginOfError){
        Point that = new Point(x, y);
        double distance = mousePoint.distance(that);
        return distance <= marginOfError;

    }

    public static void setWayPoint(EditableRectangle item, Point wayPoint, boolean maintainsShape){
        if(maintainsShape) {
            Point anchorPoint = item.getAnchorPoint();
            wayPoint = getPointForSquareRectangle(wayPoint, anchorPoint);
        }
        // The way point must be stored before updateTrueRectangle, which reads the fields
        // setWayPoint has just written.
        item.setWayPoint(wayPoint);
        item.updateTrueRectangle();
    }

    // moves the way point so that it and the anchor span a square
    public static Point getPointForSquareRectangle(Point wayPoint, Point anchorPoint) {
        int offsetX = wayPoint.x - anchorPoint.x;
        int offsetY = wayPoint.y - anchorPoint.y;

        // The larger of the two offsets becomes the side length, and an offset of zero is sent in
        // the negative direction. For anchor (0,0) and way point (5,-2) the result is (5,-5).
        int realOffset = Math.max(Math.abs(offsetX), Math.abs(offsetY));

        int realOffsetX = offsetX > 0 ? realOffset : -realOffset;
        int realOffsetY = offsetY > 0 ? realOffset : -realOffset;

        Point realPoint = new Point(anchorPoint.x + realOffsetX, anchorPoint.y + realOffsetY);

        return realPoint;
    }


    public static abstract class EditableRectangle {

        /**
         * Working corner and signed size, which may be negative while the corner is past the
         * anchor.
         */
        protected int x;
        protected int y;
        protected int width;
        protected int height;
        /**
         * A copy of the input, so editing never changes the caller's rectangle. It holds the same
         * box with positive width and height.
         */
        protected Rectangle trueRectangle;

        protected EditableRectangle(Rectangle rect){
            this.x = rect.x;
            this.y = rect.y;
            this.width = rect.width;
            this.height = rect.height;
            trueRectangle = new Rectangle(rect);
        }

        public Rectangle getRectangle(){
            return trueRectangle;
        }

        protected void updateTrueRectangle(){
            // Negative width means x is the right edge, so with x 10 and width -4 the true box
            // starts at 6 and is 4 wide. Height is handled the same way.
            if(width < 0){
                trueRectangle.x = x + width;
                trueRectangle.width = -width;
            }else {
                trueRectangle.x = x;
                trueRectangle.width = width;
            }

            if(height < 0){
                trueRectangle.y = y + height;
                trueRectangle.height = -height;
            }else {
                trueRectangle.y = y;
                trueRectangle.height = height;
            }
        }
        protected abstract void setWayPoint(Point wayPoint);

        protected abstract Point getAnchorPoint();
    }

    private static class PlaceholderEditableRectangle extends EditableRectangle{

        protected PlaceholderEditableRectangle(Rectangle rect){
            super(rect);
        }

        protected void setWayPoint(Point wayPoint){
            // The placeholder ignores way points, so its rectangle keeps its starting bounds.
            System.out.println("Cannot edit the placeholder");
        }

        protected Point getAnchorPoint() {
            return new Point(x, y);
        }
    }

    private static class TopLeftEditableRectangle extends EditableRectangle{
        private Point bottomRight;

        protected TopLeftEditableRectangle(Rectangle rect){
            super(rect);
            // The bottom-right corner is fixed at creation, and the dragged point becomes the new
            // top-left.
            this.bottomRight = new Point(rect.x + width, rect.y + height);
        }

        protected void setWayPoint(Point wayPoint){
            x = wayPoint.x;
            y = wayPoint.y;
            width = bottomRight.x - x;
            height = bottomRight.y - y;
        }


        protected Point getAnchorPoint() {
            return bottomRight;
        }

    }

    private static class BottomRightEditableRectangle extends EditableRectangle{
        private Point topLeft;

        protected BottomRightEditableRectangle(Rectangle rect){
            super(rect);
            this.topLeft = rect.getLocation();
        }

        protected void setWayPoint(Point wayPoint){
            // x and y stay put as the anchor; only the size follows the pointer.
            width = wayPoint.x - x;
            height = wayPoint.y - y;
        }

        protected Point getAnchorPoint() {
            return topLeft;
        }
    }


    private static class BottomLeftEditableRectangle extends EditableRectangle{
        private Point topRightPoint;

        protected BottomLeftEditableRectangle(Rectangle rect){
            super(rect);
            topRightPoint = new Point(x + width, y);
        }

        protected void setWayPoint(Point wayPoint){
            x = wayPoint.x;
            // The bottom-left corner follows the pointer, so x and the bottom edge move while y
            // and the right edge stay. Width is measured back from the fixed right edge.
            height = wayPoint.y - y;
            width = topRightPoint.x - wayPoint.x;
        }

        protected Point getAnchorPoint() {
            return topRightPoint;
        }
    }

    private static class TopRightEditableRectangle extends EditableRectangle{
        private Point bottomLeftPoint;

        protected TopRightEditableRectangle(Rectangle rect){
            super(rect);
            bottomLeftPoint = new Point(rect.x, rect.y + rect.height);
        }

        protected void setWayPoint(Point wayPoint){
            // The top-right corner follows the pointer, so y and the right edge move while x and
            // the bottom edge stay.
            y = wayPoint.y;
            width = wayPoint.x - x;
            height = bottomLeftPoint.y - wayPoint.y;
        }

        protected Point getAnchorPoint() {
            return bottomLeftPoint;
        }
    }

}
