/*
 * A screen-link image button for a screen header with a fixed size of 48 by 41. It adds an aspect
 * type and title, which drive the theme file name. The location is excluded from JSON, while hit
 * testing still uses the location and size. copy() reuses the parent copy chain and then adds the
 * aspect fields and the id. Equality, hash code and string form are reflective, so they include
 * the aspect fields.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ScreenLinkImageHeaderControl extends ScreenLinkImageControl implements CustomHeaderButtonControl {
    private static final String TYPE = "ScreenLinkImageHeaderControl";
    /**
     * A single static Size instance is handed to every header control by both constructors.
     */
    private static final Size FIXED_CUSTOM_BUTTON_SIZE = new Size(48, 41);
    /**
     * Starts as null and stays null until setAspectType is called, and getThemeName depends on it
     * being set.
     */
    private Aspect.Type aspectType = null;
    private String aspectTitle;

    public ScreenLinkImageHeaderControl() {
        // The default constructor applies the fixed size itself because it does not pass through
        // the sizing constructor of the parent.
        aspectTitle = "";
        setSize(FIXED_CUSTOM_BUTTON_SIZE);
    }

    public ScreenLinkImageHeaderControl(String controlId, Location location, ImageResourceKey imageResourceKey, String linkedScreenId) {
        super(controlId, location, imageResourceKey, FIXED_CUSTOM_BUTTON_SIZE, linkedScreenId);
        aspectTitle = "";
    }

    @Override
    @JsonIgnore
    public Location getLocation() {
        return super.getLocation();
    }

    @Override
    public Aspect.Type getAspectType() {
        return aspectType;
    }

    @Override
    public void setAspectType(Aspect.Type type) {
        aspectType = type;
    }

    @Override
    @JsonIgnore
    public String getThemeName() {
        // A null aspect type throws a NullPointerException here. For example, a constant named ABC
        // yields "header_abc.svg".
        return "header_" + aspectType.name().toLowerCase() + ".svg";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getAspectTitle() {
        return aspectTitle;
    }

    @Override
    public void setAspectTitle(String name) {
        aspectTitle = name;
    }

    @Override
    public boolean contains(Point point) {
        // java.awt.Rectangle includes the left and top edges but excludes the right and bottom
        // edges. For example, a location of (10,20) with size 48x41 accepts x from 10 to 57 and y
        // from 20 to 60.
        final Rectangle bounds = new Rectangle(getLocation().getLeft(), getLocation().getTop(), getSize().getWidth(), getSize().getHeight());
        return bounds.contains(point);
    }

    @Override
    public TouchViewControl copy() {
        final ScreenLinkImageHeaderControl copy = new ScreenLinkImageHeaderControl();
        return copy(copy);
    }

    public TouchViewControl copy(final ScreenLinkImageHeaderControl copy) {
        // Resolves to the parent's copy(ScreenLinkImageControl), so the image and link fields are
        // filled before the header-specific ones.
        super.copy(copy);
        copy.setAspectType(getAspectType());
        copy.setAspectTitle(getAspectTitle());
        // The id is set again explicitly after the parent copy chain has run.
        copy.setId(getId());
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
