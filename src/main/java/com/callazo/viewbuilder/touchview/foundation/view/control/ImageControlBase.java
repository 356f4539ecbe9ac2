/*
 * Abstract base for image controls. It holds the main image key, an optional sized image key and
 * an optional conditional key, and the "irk.", "sirk." and "ck." prefixes put their properties
 * inline in the JSON. The class is serialized through the filter named "imageControlFilter", and
 * null members are left out. Subclasses create their own instance and pass it to
 * copy(ImageControlBase), which fills in the shared state.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ImageResourceUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import javax.swing.ImageIcon;

@JsonFilter("imageControlFilter")
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class ImageControlBase extends ControlBase implements ImageResourceUser, ConditionalUser {
    /**
     * Private, so each subclass reports "ImageControl" through getType unless it overrides that
     * method.
     */
    private static final String TYPE = "ImageControl";

    @JsonUnwrapped(prefix = "irk.")
    private ImageResourceKey imageResourceKey;

    /**
     * Null means no sized image; the setter keeps it null for any key whose inner key is null.
     */
    @JsonUnwrapped(prefix = "sirk.")
    private ImageResourceKey sizedImageResourceKey = null;

    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    public ImageControlBase() {
    }

    /**
     * Package-private; size is applied through setSize, not stored directly.
     */
    ImageControlBase(String controlId, Location location, ImageResourceKey imageResourceKey, Size size) {
        super(controlId, location);
        this.imageResourceKey = imageResourceKey;
        this.setSize(size);
    }

    @Override
    public Sizable.Type getSizableType() {
        // Reports Sizable.Type.All for these controls.
        return Sizable.Type.All;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Override
    public ImageResourceKey getImageResourceKey() {
        return imageResourceKey;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void setImageResourceKey(ImageResourceKey imageResourceKey) {
        this.imageResourceKey = imageResourceKey;
    }

    @Override
    public ImageResourceKey getSizedImageResourceKey() {
        return sizedImageResourceKey;
    }

    @Override
    public void setSizedImageResourceKey(ImageResourceKey key) {
        // A key whose inner key is null is treated the same as no key, so no empty "sirk."
        // properties are written.
        if (key == null || key.getKey() == null) {
            this.sizedImageResourceKey = null;
        } else {
            this.sizedImageResourceKey = key;
        }
    }

    /**
     * The subclass supplies the new instance. The id is blanked, the location and conditional key
     * are passed across, and the image key is rebuilt from its key and image type. This needs
     * imageResourceKey to be non-null. The sized image key is not copied, so it stays null in the
     * copy.
     */
    public TouchViewControl copy(ImageControlBase copy) {
        copy.setId("");
        copy.setLocation(location);
        copy.setConditionalKey(this.conditionalKey);

        copy.setSize(getSize());
        copy.setImageResourceKey(new ImageResourceKey(imageResourceKey.getKey(), imageResourceKey.getImageType()));
        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Copies image resources and the conditional together.
        return new CompoundResourceCopier(new ImageResourceUserCopier(this),
                new ConditionalUserCopier(this));
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.IMAGE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.image";
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A "none" conditional is stored as null, so fetchUsingConditional returns false and the
        // "ck." properties are omitted.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return this.conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }
}
