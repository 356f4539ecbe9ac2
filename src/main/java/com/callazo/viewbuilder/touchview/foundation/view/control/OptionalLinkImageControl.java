/*
 * An image control that links either to a screen or to a BACnet device id. Its device path
 * accessor is stricter than the button's: the stored path is reported only in BACnetDeviceID mode,
 * and null otherwise. getDeviceIdIndex, isLinkEnabled and copy all read through that accessor. As
 * a result, in Screen mode they see no path even when one is stored. Equality, hashing and
 * toString use reflection over the instance fields, so the link type and path holder take part in
 * all three.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Jackson serializes this class through the filter registered under this id. The properties that
 * filter drops are decided wherever the filter is configured.
 */
@JsonFilter("imageControlFilter")
public class OptionalLinkImageControl extends ScreenLinkImageControl implements OptionalLink {

    private BACnetPathUser bacnetPathUser;
    private OptionalLink.Type optionalLinkType;


    /**
     * Starts in Screen mode with an empty path holder.
     */
    public OptionalLinkImageControl() {
        this.bacnetPathUser = new BACnetPathUser();
        this.optionalLinkType = Type.Screen;
    }

    /**
     * Applies the link type and a newly wrapped device path through the setters, after the
     * defaults are set.
     */
    OptionalLinkImageControl(String controlId, Location location, ImageResourceKey imageResourceKey, Size size, String linkedScreenId, Type linkType, Path devicePath) {
        super(controlId, location, imageResourceKey, size, linkedScreenId);
        this.bacnetPathUser = new BACnetPathUser();
        this.optionalLinkType = Type.Screen;

        setOptionalLinkType(linkType);
        setDeviceIdPath(new BACnetPath(devicePath));
    }

    @Override
    public Type getOptionalLinkType() {
        return optionalLinkType;
    }

    @Override
    public int getOptionalLinkTypeIndex() {
        return getOptionalLinkType().ordinal();
    }

    @Override
    public void setOptionalLinkType(Type type) {
        optionalLinkType = type;
    }

    @Override
    @JsonProperty("bdidBACP")
    public Path getDeviceIdPath() {
        // Mode gate: in Screen mode callers get null even when a path is stored. This also affects
        // the serialized bdidBACP property.
        if (getOptionalLinkType() == Type.BACnetDeviceID) {
            return bacnetPathUser.getPath();
        } else {
            return null;
        }
    }

    @Override
    @JsonProperty("bdidBACP.index")
    public int getDeviceIdIndex() {
        // The accessor already returns null outside BACnetDeviceID mode. So this null check alone
        // produces -1 for Screen mode and for a missing path.
        if (getDeviceIdPath() != null) {
            return getDeviceIdPath().getIndex();
        } else {
            return -1;
        }
    }

    @Override
    public void setDeviceIdPath(Path path) {
        this.bacnetPathUser.setPath(path);
    }

    @Override
    public TouchViewControl copy() {
        OptionalLinkImageControl copy = new OptionalLinkImageControl();
        // Delegates to the public overload below.
        return copy(copy);
    }

    /**
     * Split out so that a subclass can pass in its own new instance and reuse this step.
     * OptionalLinkImageHeaderControl does this.
     */
    public TouchViewControl copy(OptionalLinkImageControl copy) {
        super.copy(copy);
        copy.setOptionalLinkType(this.getOptionalLinkType());
        // The path is read through the mode-gated accessor. In Screen mode the copy therefore gets
        // new BACnetPath(null) instead of the stored path.
        copy.setDeviceIdPath(new BACnetPath(this.getDeviceIdPath()));
        return copy;
    }


    @Override
    public Boolean isLinkEnabled() {
        if (getOptionalLinkType() == Type.BACnetDeviceID) {
            // Only a populated device path enables a BACnetDeviceID link. In Screen mode the
            // inherited screen-link check decides.
            return getDeviceIdPath() != null && getDeviceIdPath().isPopulated();
        } else {
            return super.isLinkEnabled();
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares fields by reflection, so the link type and path holder both affect equality.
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
