/*
 * Common base for touch view controls. It holds the id, an optional control index, location, size
 * and a lock flag, and supplies defaults that subclasses override: a no-op resource copier, zero
 * border width, no errors, empty post-add and post-paste hooks, and the None sizable type.
 * Equality and hash code use only the id. Two controls with the same id are therefore equal
 * whatever their class, location or size, and changing the id of a control held in a hash set
 * breaks its lookup. JSON output puts type, controlId and location first, with location and size
 * flattened under "loc." and "size." prefixes.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewUpdateUIListener;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Lockable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.DoNothingResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@JsonPropertyOrder({"type", "controlId", "location"})
public abstract class ControlBase implements TouchViewControl, Lockable {

    // A single instance is shared by every control that does not override fetchResourceCopier.
    private static final ResourceCopier DO_NOTHING_CONTROL_COPIER = new DoNothingResourceCopier();

    // Held as an Integer, so it stays null until setControlIndex is called. It is written to JSON
    // as "cidx".
    @JsonProperty("cidx")
    private Integer controlIndex;

    protected String id;

    private boolean isLocked = false;

    @JsonUnwrapped(prefix = "loc.")
    protected Location location = new Location(0, 0);

    // Null until a subclass or caller sets it. Button and checkbox bases set a default in their
    // constructors.
    @JsonUnwrapped(prefix = "size.")
    protected Size size;

    protected ControlBase() {
    }

    protected ControlBase(String id, Location location) {
        this.id = id;
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Size getSize() {
        return size;
    }

    @Override
    public void setSize(Size size) { this.size = size; }

    @Override
    public Integer getControlIndex() {
        return controlIndex;
    }

    @Override
    public void setControlIndex(Integer controlIndex) {
        this.controlIndex = controlIndex;
    }

    // Defaults to the runtime class's simple name. Subclasses such as the button and checkbox
    // bases return a fixed string instead.
    @JsonProperty()
    public String getType() {
        return getClass().getSimpleName();
    }

    /**
     * this is optionally implemented if a control supports it
     */
    @Override
    public void doPostAddControlInitialization(TouchViewUpdateUIListener updateUIListener, TouchViewAttributes touchViewAttributes) {
    }

    /**
     * This is implemented by those controls that need something during the paste operation.
     * @param updateUIListener class that helps interface between UI and backend
     */
    @Override
    public void doPostPasteInitialization(TouchViewUpdateUIListener updateUIListener) {
    }

    @Override
    public boolean equals(Object that) {
        // Compares ids only, through EqualsBuilder, so two null ids count as equal. Any
        // ControlBase subclass can equal any other subclass.
        if (that instanceof ControlBase) {
            ControlBase other = (ControlBase) that;
            EqualsBuilder eb = new EqualsBuilder();
            eb.append(this.id, other.id);
            return eb.isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the id alone, matching equals, so controls that are equal always hash the
        // same.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.id);
        return hcb.hashCode();
    }

    @Override
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        return DO_NOTHING_CONTROL_COPIER;
    }

    @Override
    public int fetchBorderWidth() { return 0; }

    @Override
    @JsonIgnore
    public boolean isAggregateControl() {
        // Derived from the runtime type. JsonIgnore keeps it out of serialized output.
        return this instanceof AggregateControl;
    }

    @Override
    @JsonIgnore
    public boolean isScreenLink() {
        return this instanceof ScreenLink;
    }

    @Override
    public boolean hasErrors() {
        return false;
    }

    protected int getPathIndex(Path path) {
        // Returns -1 when there is no path, so callers can tell "no path" apart from any index the
        // path reports.
        if (path != null) {
            return path.getIndex();
        }
        return -1;
    }

    // ControlAdapterFactory maps None to the plain, non-sizable adapter.
    @Override
    public Sizable.Type getSizableType() {
        return Sizable.Type.None;
    }
}
