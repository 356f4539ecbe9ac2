/*
 * Supplies the shared behaviour of touch-view screens: background painting, bounds checks within
 * the authoring area, and equality by screen id. Painting runs in two steps. The whole screen gets
 * either a translucent background image or a light gray frame. The authoring area, placed at the
 * subclass's origin, is then filled with the default color and tiled with the theme's
 * "view_background" image. Every painting and bounds method reads the attributes object given at
 * construction. Subclasses that are control containers can push a resource size down to their
 * scrollable controls through initControlContainers.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen;

import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.TiledImagePainter;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableControl;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseScreen implements Screen {
    /**
     * One tile painter per screen, reused on every paint of the authoring-area background.
     */
    private TiledImagePainter tile = new TiledImagePainter();

    /**
     * Serialized by Jackson under the short property name "cidx".
     */
    @JsonProperty("cidx")
    protected Integer controlIndex;
    /**
     * Left null by the no-argument constructor, yet every painting and bounds method dereferences
     * it, so it must be assigned before any of them run.
     */
    protected TouchViewAttributes touchViewAttributes;

    protected static final Color BOUNDING_BOX_COLOR = new Color(200, 200, 200);

    protected BaseScreen() {}

    protected BaseScreen(TouchViewAttributes touchViewAttributes) {
        this.touchViewAttributes = touchViewAttributes;
    }

    @Override
    public Integer getControlIndex() {
        return controlIndex;
    }

    @Override
    public void setControlIndex(Integer controlIndex) { this.controlIndex = controlIndex; }

    @Override
    public Point makePointRelative(Point point) {
        return null;
    }

    @Override
    public boolean canBeLinkedTo() { return true; }

    /**
     * Paints the screen-wide layer first, so the authoring area fill drawn afterwards covers it
     * wherever the two overlap.
     */
    protected void paintBackground(Graphics2D graphics, TouchViewAdapter touchViewAdapter) {
        paintAuthoringAreaBounds(graphics);
        Rectangle authoringAreaBounds = new Rectangle(getOrigin(), touchViewAttributes.getAuthoringAreaSize().dimension());
        paintAuthoringAreaBackground(graphics, authoringAreaBounds, touchViewAdapter);
    }

    /**
     * The gray frame is drawn only when no background image exists; an image replaces the frame
     * entirely.
     */
    protected void paintAuthoringAreaBounds(Graphics2D graphics) {
        if(!paintBackgroundImage(graphics))
            paintBoundingBorder(graphics, touchViewAttributes.getScreenSize());
    }

    /**
     * Returns whether an image was drawn, which is how the caller decides whether a border is
     * still needed.
     */
    protected boolean paintBackgroundImage(Graphics2D graphics) {
        BufferedImage backgroundImage = touchViewAttributes.getBackgroundImage();

        if (backgroundImage != null) {
            // The composite is saved and restored so the 40% opacity affects only this image and
            // not later drawing on the same Graphics2D.
            Composite oldComposite = graphics.getComposite();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            graphics.drawImage(touchViewAttributes.getBackgroundImage(), 0, 0, null);
            graphics.setComposite(oldComposite);
            return true;
        } else {
            return false;
        }
    }

    protected void paintBoundingBorder(Graphics2D graphics, Size borderedAreaSize) {
        Color oldColor = graphics.getColor();
        graphics.setColor(BOUNDING_BOX_COLOR);

        // AWT drawRect covers width+1 by height+1 pixels, so for an 800-wide screen the edges land
        // at x=-1 and x=800, framing pixels 0..799 from just outside.
        graphics.drawRect(-1, -1, borderedAreaSize.getWidth()+1, borderedAreaSize.getHeight()+1);
        graphics.setColor(oldColor);
    }

    /**
     * Fills with the default color before tiling, so any transparent parts of the theme image, or
     * a missing one, show that color.
     */
    protected void paintAuthoringAreaBackground(Graphics2D graphics, Rectangle bounds, TouchViewAdapter touchViewAdapter) {
        Color backgroundColor = touchViewAttributes.fetchDefaultBackgroundColor();
        BufferedImage backgroundImage = touchViewAdapter.getTouchView().findThemeImage(
                "view_background", null);

        graphics.setColor(backgroundColor);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        tile.paintTile(graphics, bounds, backgroundImage);
    }

    /**
     * Anchored at (0,0), unlike the painted area, which sits at getOrigin(); callers must pass
     * coordinates already relative to the authoring area.
     */
    private Rectangle getRelativeAuthoringAreaBounds() {
        return new Rectangle(new Point(0, 0), touchViewAttributes.getAuthoringAreaSize().dimension());
    }

    /**
     * True only if the whole rectangle lies inside the authoring area, not merely overlaps it.
     */
    public boolean withinRelativeAuthoringAreaBounds(Rectangle rectangle) {
        Rectangle screenBounds = getRelativeAuthoringAreaBounds();
        return screenBounds.contains(rectangle);
    }

    /**
     * Rectangle.contains is half-open: with a width of 800, x=799 is inside and x=800 is outside.
     */
    public boolean withinRelativeAuthoringAreaBounds(Point location) {
        Rectangle screenBounds = getRelativeAuthoringAreaBounds();
        return screenBounds.contains(location);
    }

    @Override
    public String toString() {
        return "Screen[id= '" + getId() + "]";
    }

    /**
     * Compares ids only, so two screens of different BaseScreen subclasses with the same id are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || !(o instanceof BaseScreen))
            return false;

        BaseScreen that = (BaseScreen) o;
        return this.getId().equals(that.getId());
    }

    /**
     * Hashes the same id that equals compares, which keeps hash-based collections consistent.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Does nothing unless this screen is a ControlContainer. Every adapted control must be a
     * TouchViewControlAdapter or the cast fails; of those, only scrollable controls receive the
     * size.
     */
    protected void initControlContainers(TouchViewResourceSize resourceSize) {
        if(this instanceof ControlContainer) {
            List<ScrollableControl> controls = ((ControlContainer) this).getAdaptedControls().stream()
                    .map(c -> ((TouchViewControlAdapter)c).getTouchViewControl())
                    .filter(c -> c instanceof ScrollableControl)
                    .map(c -> (ScrollableControl) c).collect(Collectors.toList());
            controls.forEach(c -> c.setResourceSize(resourceSize));
        }
    }
}
