/*
 * An image control that links to another screen. Link id, index and enabled state are forwarded to
 * an owned ScreenLinkImpl, and extended parameters are kept alongside. copy() fills a fresh
 * instance through copy(target): the base image copy runs first, then the link id and parameters
 * are added. Equality, hash code and string form are all derived by reflection over the instance
 * fields. Serialization goes through a named Jackson filter and omits null properties.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Jackson fails to serialize a class that carries a filter id unless the writer's filter provider
 * supplies a filter for this name.
 */
@JsonFilter("imageControlFilter")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScreenLinkImageControl extends ImageControlBase implements ScreenLink, ExtendedParametersLink {

    /**
     * Each instance gets its own delegate, so copies made through copy(target) never share link
     * state with the source.
     */
    private ScreenLink screenLink = new ScreenLinkImpl();
    private ScreenLinkParameterData dataObject;

    public ScreenLinkImageControl() {
    }

    /**
     * Package-private, so controls built with this constructor come from within the control
     * package.
     */
    ScreenLinkImageControl(String controlId, Location location, ImageResourceKey imageResourceKey, Size size, String linkedScreenId) {
        super(controlId, location, imageResourceKey, size);
        setLinkedScreenId(linkedScreenId);
    }

    @Override
    public Boolean isLinkEnabled() {
        return screenLink.isLinkEnabled();
    }

    @Override
    @JsonProperty("lsid")
    public String getLinkedScreenId() {
        return screenLink.getLinkedScreenId();
    }

    @Override
    public void setLinkedScreenId(String linkedScreenId) {
        screenLink.setLinkedScreenId(linkedScreenId);
    }

    @Override
    public void updateLinkedScreenIndex(Integer linkedScreenIndex) {
        screenLink.updateLinkedScreenIndex(linkedScreenIndex);
    }

    @Override
    @JsonProperty("lsidx")
    public Integer getLinkedScreenIndex() {
        return screenLink.getLinkedScreenIndex();
    }

    @Override
    public TouchViewControl copy() {
        final ScreenLinkImageControl copy = new ScreenLinkImageControl();
        return copy(copy);
    }

    /**
     * Link parameters are assigned by reference, so the source and the copy point at the same
     * parameter object. The linked index is not transferred.
     */
    public TouchViewControl copy(final ScreenLinkImageControl copy) {
        super.copy(copy);
        copy.setLinkedScreenId(getLinkedScreenId());
        copy.setExtendedLinkParameters(getExtendedLinkParameters());
        return copy;
    }

    @Override
    @JsonProperty("lspars")
    public ScreenLinkParameterData getExtendedLinkParameters() {
        return dataObject;
    }

    @Override
    public void setExtendedLinkParameters(ScreenLinkParameterData newObject) {
        this.dataObject = newObject;
    }

    @Override
    public boolean equals(final Object other) {
        // Reflection compares the non-transient fields, including inherited ones, so equality
        // depends on the delegate's and the parameter object's own equals methods.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        // Uses the same reflective field set as equals, which keeps hash codes consistent with
        // equality for controls held in hash-based collections.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // SIMPLE_STYLE prints the field values without their field names.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
