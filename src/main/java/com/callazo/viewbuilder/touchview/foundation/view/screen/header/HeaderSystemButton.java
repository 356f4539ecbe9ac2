package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The HeaderSystemButton class is a screen link button in the touch view header bar.
 * It holds the id of the linked screen, the image of the button and the resource key of that image.
 * {@link #getImage()} may also be null.
 * {@link HeaderSystemButtonAspect} holds an instance of this class.
 * {@link HeaderAspectFactory} creates the {@link HeaderSystemButton}.
 */
public class HeaderSystemButton implements ScreenLink {

    /**
     * Bounds start at the origin with zero size until an image or explicit size is set.
     */
    private final Aspect.Type type;
    private final InternalImageResourceMap.ResourceKey imageResourceKey;
    private Rectangle bounds = new Rectangle();
    private BufferedImage renderImage;
    private String linkedScreenId;

    /**
     * Constructor
     */
    public HeaderSystemButton(Aspect.Type type, BufferedImage renderImage, String linkedScreenId, InternalImageResourceMap.ResourceKey imageResourceKey) {
        this.type = type;
        this.linkedScreenId = linkedScreenId;
        this.imageResourceKey = imageResourceKey;
        // Goes through setImage so the bounds size matches the image from the start.
        setImage(renderImage);
    }

    /**
     * @return The image for the button
     */
    public BufferedImage getImage() {
        return renderImage;
    }

    /**
     * @param renderImage The image to set to the button
     */
    public void setImage(BufferedImage renderImage) {
        this.renderImage = renderImage;
        // Replacing the image always resizes the bounds, overriding any size set earlier with
        // setSize.
        resetDimension();
    }

    /* Resize the bounds to the size of the current image. */
    private void resetDimension() {
        if (renderImage != null)
            bounds.setSize(new Dimension(renderImage.getWidth(), renderImage.getHeight()));
        else
            bounds.setSize(new Dimension(0, 0));
    }

    public InternalImageResourceMap.ResourceKey getImageResourceKey() {
        return imageResourceKey;
    }

    public Aspect.Type getAspectType() {
        return type;
    }

    public boolean contains(Point point) {
        return bounds.contains(point);
    }

    public Point getLocation() {
        return bounds.getLocation();
    }

    public void setLocation(Point location) {
        bounds.setLocation(location);
    }

    public Dimension getSize() {
        return bounds.getSize();
    }

    public void setSize(Dimension size) {
        bounds.setSize(size);
    }

    @Override
    public Boolean isLinkEnabled() {
        // System header buttons are always treated as links.
        return true;
    }

    @Override
    public String getLinkedScreenId() {
        return linkedScreenId;
    }

    /**
     * Set the linked screen id of this button.
     */
    @Override
    public void setLinkedScreenId(String linkedScreenId) {
        this.linkedScreenId = linkedScreenId;
    }

    @Override
    public void updateLinkedScreenIndex(Integer linkedScreenIndex) {
    }

    @Override
    public Integer getLinkedScreenIndex() {
        // These buttons link by screen id only; index updates are ignored and the index is always
        // -1.
        return -1;
    }
}
