/*
 * Tracks a drag of one or more touch-view controls over the authoring area and decides where, and
 * whether, they may be dropped. Subclasses build the drag image and the pointer offset while the
 * object is being constructed. Each call to update records the pointer and derives the drop
 * location from it, and drawDrag, isLegalDrop and getOffsetDropLocation then read those values.
 * Table containers ignore the offset and are tested as a single point, while containers that
 * support snapping pull the drop location back inside their bounds.
 */
package com.callazo.viewbuilder.touchview.foundation.view.drag;

import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractTouchViewDragHelper implements DragHelper {

    protected TouchViewAdapter view;
    protected List<TouchViewControlAdapter> selectedControls = new ArrayList<TouchViewControlAdapter>();
    /**
     * Distance from the drag image's top-left corner to the pointer; set by initDragImageAndOffset
     * and subtracted from the pointer to place the image.
     */
    protected Dimension dragOffset;
    protected Image dragImage = null;
    /**
     * Top-left corner where the dragged controls would land; update rewrites its coordinates in
     * place and snapping may shift it.
     */
    protected Point dropLocation = new Point();
    /**
     * Latest pointer position passed to update; the caller's Point object is kept, not copied.
     */
    protected Point dropPoint = new Point();

    /**
     * Margin by which a control may overhang each edge of a snapping container and still count as
     * a legal drop.
     */
    private static final int DROP_TOLERANCE = 10;


    /**
     * Must set dragImage and dragOffset. It runs from the base constructor, before the subclass's
     * own field initializers, so it can rely only on fields declared here.
     */
    abstract protected void initDragImageAndOffset(Point dragPoint);

    AbstractTouchViewDragHelper(TouchViewAdapter view, List<TouchViewControlAdapter> selectedControls, Point dragPoint) {
        this.view = view;
        // The list is copied, so later changes to the caller's list do not affect this drag.
        this.selectedControls.addAll(selectedControls);
        initDragImageAndOffset(dragPoint);
    }

    @Override
    public Image getDragImage(DragHelperInfo dragHelperInfo) {
        return dragImage;
    }

    @Override
    public Point getOffsetDropLocation() {
        return snapToDropLocation();
    }

    @Override
    public Point getActualDropLocation() {
        return dropPoint;
    }

    @Override
    public Dimension getDragOffset() {

        return dragOffset;
    }

    @Override
    public void update(Point dragPoint) {
        dropPoint = dragPoint;

        // Outside a table, subtracting the offset turns the pointer into the image's top-left: a
        // pointer at (100, 80) with an offset of (20, 10) gives a drop location of (80, 70).
        if (!view.activeControlContainer().isType(ControlContainerType.table)) {
            dropLocation.x = dropPoint.x - getDragOffset().width;
            dropLocation.y = dropPoint.y - getDragOffset().height;
        } else {
            dropLocation.x = dropPoint.x;
            dropLocation.y = dropPoint.y;
        }
    }

    @Override
    public void drawDrag(Graphics graphics, DragHelperInfo dragHelperInfo) {

        Graphics2D g2d = (Graphics2D) graphics;
        Composite oldComposite = g2d.getComposite();
        // Paints the image at half opacity over whatever lies beneath; the old composite is put
        // back at the end so later painting is unaffected.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        // translate g2d to authoringArea
        Point authoringAreaOrigin = view.getAuthoringAreaBounds().getLocation();
        g2d.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);

        // The drop point is relative to the authoring area, which is why the translation above is
        // applied first and undone afterwards.
        graphics.drawImage(dragImage, dropPoint.x - getDragOffset().width, dropPoint.y - getDragOffset().height, null);

        // restore original offset
        graphics.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
        g2d.setComposite(oldComposite);
    }


    @Override
    public boolean isLegalDrop() {

        Image dragImage = getDragImage(new DragHelperInfo());

        // In a table only the drop point itself is tested, as a one-pixel rectangle; elsewhere the
        // whole image footprint must fit.
        Rectangle controlRectangle = new Rectangle(dropLocation, new Dimension(1, 1));

        if (!view.activeControlContainer().isType(ControlContainerType.table)) {
            controlRectangle = new Rectangle(dropLocation, new Dimension(dragImage.getWidth(null), dragImage.getHeight(null)));
        }

        if (view.activeControlContainer().supportsSnapToDropLocation()) {
            return withinDropToleranceAreaBounds(controlRectangle);
        } else {
            return view.getTouchView().withinRelativeAuthoringAreaBounds(controlRectangle);
        }
    }

    private boolean withinDropToleranceAreaBounds(Rectangle rectangle) {

        Dimension containerSize = view.activeControlContainer().getSize().dimension();

        // Container bounds grown by the tolerance on every side: a 320 by 480 container accepts
        // rectangles lying within (-10, -10) to (330, 490).
        Rectangle screenBounds = new Rectangle(-DROP_TOLERANCE,
                -DROP_TOLERANCE,
                containerSize.width + DROP_TOLERANCE + DROP_TOLERANCE,
                containerSize.height + DROP_TOLERANCE + DROP_TOLERANCE);

        return screenBounds.contains(rectangle);
    }

    private Point snapToDropLocation() {
        Image dragImage = getDragImage(new DragHelperInfo());
        Size size = new Size(dragImage.getWidth(null), dragImage.getHeight(null));

        if (view.activeControlContainer().supportsSnapToDropLocation()) {
            // Replaces the field with the snapped point, so getOffsetDropLocation both returns and
            // stores the snapped position until the next update.
            dropLocation = snapToDropLocation(dropLocation, size, view.activeControlContainer().getSize());
        }
        return dropLocation;
    }

    public Point snapToDropLocation(Point dropLocation, Size controlSize, Size containerSize) {
        // The point is adjusted in place and returned, so the caller's Point changes too.
        Point snapToLocation = dropLocation;
        Rectangle controlRectangle = new Rectangle(dropLocation, controlSize.dimension());
        Rectangle screenRectangle = new Rectangle(new Point(0, 0), containerSize.dimension());

        // Each axis is corrected on one side only: a negative start moves to 0, otherwise an
        // overhang past the far edge is pulled back by its size. A 100 by 50 control at (250, -20)
        // in a 320 by 480 container becomes (220, 0). A control larger than the container still
        // overhangs after snapping.
        if (!screenRectangle.contains(controlRectangle)) {
            Point controlTopLeft = new Point(controlRectangle.x, controlRectangle.y);
            Point controlTopRight = new Point(controlRectangle.x + controlRectangle.width, controlRectangle.y);
            Point controlBottomLeft = new Point(controlRectangle.x, controlRectangle.y + controlRectangle.height);
            Point screenTopRight = new Point(screenRectangle.x + screenRectangle.width, screenRectangle.y);
            Point screenBottomLeft = new Point(screenRectangle.x, screenRectangle.y + screenRectangle.height);

            if (controlTopLeft.x < 0) {
                snapToLocation.x = 0;
            } else if (controlTopRight.x > screenTopRight.x) {
                snapToLocation.x = dropLocation.x - (controlTopRight.x - screenTopRight.x);
            }

            if (controlTopLeft.y < 0) {
                snapToLocation.y = 0;
            } else if (controlBottomLeft.y > screenBottomLeft.y) {
                snapToLocation.y = dropLocation.y - (controlBottomLeft.y - screenBottomLeft.y);
            }
        }

        return snapToLocation;
    }

    @Override
    public void drop(DragHelperInfo dragHelperInfo) {
    }

    @Override
    public void restore() {
    }

}
