/*
 * Holds a control's position in a java.awt.Point, mapping left to x and top to y, and writes it to
 * JSON as top then left through the getter pairs. Equality, hashing and text form all come from
 * reflection over the single point field.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.support;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.awt.Point;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object that represents the x,y location of a control, optionally represented as top and left when
 * serialized
 */
@JsonPropertyOrder({ "top", "left" })
public class Location {
    // Starts at (-1, -1) until a constructor or setter places it.
    private Point point = new Point(-1, -1);

    public Location() { }

    // Arguments arrive as top, left, but Point takes x first, so left goes to x.
    public Location(int top, int left) {
        point = new Point(left, top);
    }

    // Keeps the caller's Point itself, so the setters here change that same object.
    public Location(Point point) {
        this.point = point;
    }

    // Copy constructor
    public Location(Location location) {
        this.point = new Point(location.getLeft(), location.getTop());
    }

    // Used to rationalize names between top/left and x/y
    public int getLeft() {
        return point.x;
    }

    public void setLeft(int left) {
        point.x = left;
    }

    public int getTop() {
        return point.y;
    }

    public void setTop(int top) {
        point.y = top;
    }

    // Returns the live Point, so changes to it move this location.
    public Point point() {
        return point;
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
