/*
 * A header-bar version of the optional-link image control. It carries an aspect type and a title,
 * and always starts at a fixed 48 by 41 size. Its theme image file name is built from the aspect
 * type. Copying first runs the parent's copy(OptionalLinkImageControl) step. It then adds the
 * aspect fields and carries over the source's id. Hit testing uses the location and size directly,
 * while the location is left out of JSON.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 *
 * Adds aspect type, title, and fixed size to an OptionalLinkImageControl
 *
 */
public class OptionalLinkImageHeaderControl extends OptionalLinkImageControl implements CustomHeaderButtonControl {

    private static final String TYPE = "OptionalLinkImageHeaderControl";
    /**
     * One shared Size instance, set on every new header control.
     */
    private static final Size FIXED_CUSTOM_BUTTON_SIZE = new Size(48, 41);
    private Aspect.Type aspectType;
    private String aspectTitle = "";

    public OptionalLinkImageHeaderControl() {
        // The aspect type stays null until setAspectType is called. getThemeName needs it to be
        // set.
        this.aspectType = null;
        setSize(FIXED_CUSTOM_BUTTON_SIZE);
    }

    /**
     * Left out of JSON only. The getter still returns the inherited location.
     */
    @JsonIgnore
    @Override
    public Location getLocation() {
        return super.getLocation();
    }

    @Override
    public Aspect.Type getAspectType() {
        return aspectType;
    }

    @Override
    public void setAspectType(Aspect.Type type) {
        this.aspectType = type;
    }

    @Override
    @JsonIgnore
    public String getThemeName() {
        // Example: aspect type Custom1 gives "header_custom1.svg".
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
        this.aspectTitle = name;
    }

    @Override
    public boolean contains(Point point) {
        // The bounds start at left and top and extend by the control's width and height.
        // Rectangle.contains includes the left and top edges but not the right and bottom ones.
        // For example, with left 0 and width 48, x 47 hits and x 48 misses.
        Rectangle bounds = new Rectangle(getLocation().getLeft(), getLocation().getTop(), getSize().getWidth(), getSize().getHeight());
        return bounds.contains(point);
    }

    @Override
    public TouchViewControl copy() {
        OptionalLinkImageHeaderControl copy = new OptionalLinkImageHeaderControl();
        return copy(copy);
    }

    public TouchViewControl copy(OptionalLinkImageHeaderControl copy) {
        super.copy(copy);
        copy.setAspectType(this.getAspectType());
        copy.setAspectTitle(this.getAspectTitle());
        // Runs after super.copy, so the copy ends up with the source's header id, such as header4.
        copy.setId(this.getId());
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Reflection-based, so the aspect type and title take part in equality along with the
        // inherited fields.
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
