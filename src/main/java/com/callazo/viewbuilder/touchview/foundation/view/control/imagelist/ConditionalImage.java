/*
 * Describes one alternate image in an image list control: a base image key, an optional sized
 * image key, an optional conditional key and a size. It implements ImageResourceUser and
 * ConditionalUser, so resource copying and condition handling treat it like any other image or
 * condition user, and fetchResourceCopier combines both kinds of copier. ImageListControlBase
 * keeps a list of these, pushes its own size into each, and duplicates them through copy().
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.imagelist;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ImageResourceUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * Serialization goes through the Jackson filter with this id, so the ObjectMapper that writes it
 * needs a filter provider that knows the id.
 */
@JsonFilter(value = "conditionalImageFilter")
public class ConditionalImage implements ImageResourceUser, ConditionalUser {
    /**
     * The three keys are flattened into the parent JSON object, and the distinct prefixes keep the
     * two image keys' fields from colliding.
     */
    @JsonUnwrapped(prefix = "irk.")
    private ImageResourceKey imageResourceKey;
    @JsonUnwrapped(prefix = "sirk.")
    private ImageResourceKey sizedImageResourceKey;
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;
    private Size size;

    public ConditionalImage() {}

    /**
     * The sized image key is left null here and is set only through setSizedImageResourceKey.
     */
    public ConditionalImage(ImageResourceKey imageResourceKey, ConditionalKey conditionalKey, Size size) {
        this.imageResourceKey = imageResourceKey;
        this.conditionalKey = conditionalKey;
        this.size = size;
    }

    @Override
    public ImageResourceKey getImageResourceKey() {
        return imageResourceKey;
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
        // A key whose inner key is null counts as absent, so getSizedImageResourceKey returns
        // either null or a key that carries a value.
        if (key == null || key.getKey() == null) {
            sizedImageResourceKey = null;
        } else {
            sizedImageResourceKey = key;
        }
    }

    @Override
    public void setSize(Size size) {
        this.size = size;
    }

    @Override
    public Size getSize() {
        return size;
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A key that ConditionalLibrarian reports as the none condition is stored as null, which
        // makes fetchUsingConditional return false.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }

    /**
     * Builds a new image that shares the same key and size references, then routes the conditional
     * key through setConditionalKey so that a none condition again becomes null.
     */
    public ConditionalImage copy() {
        ConditionalImage copy = new ConditionalImage(imageResourceKey, conditionalKey != null ? conditionalKey : null, size);
        copy.setConditionalKey(conditionalKey);

        return copy;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return new CompoundResourceCopier(new ImageResourceUserCopier(this), new ConditionalUserCopier(this));
    }
}
