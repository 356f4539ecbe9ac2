/*
 * Text-list control whose link targets either a screen or a BACnet device ID, chosen by
 * optionalLinkType, which starts as Screen. The device-ID path always sits in a BACnetPathUser,
 * but getDeviceIdPath exposes it only while the type is BACnetDeviceID and returns null otherwise.
 * getDeviceIdIndex and isLinkEnabled both read through that getter. As a result, a stored path has
 * no effect in Screen mode, where link state falls back to the parent screen link.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textlist;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.BACnetPathUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OptionalLinkTextListControl extends ScreenLinkTextListControl implements OptionalLink {
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();
    private OptionalLink.Type optionalLinkType = OptionalLink.Type.Screen;

    public OptionalLinkTextListControl() { }

    /**
     * Order matters: the type is set before the path, and the path is wrapped in a new BACnetPath
     * before storing.
     */
    OptionalLinkTextListControl(String controlId, Location location, Size size, String linkedScreenId, OptionalLink.Type linkType, Path path) {
        super(controlId, location, size, linkedScreenId);
        setOptionalLinkType(linkType);
        setDeviceIdPath(new BACnetPath(path));
    }

    @Override
    public TouchViewControl copy() {
        OptionalLinkTextListControl copy = new OptionalLinkTextListControl();
        // The parent copy(copy) fills the inherited control and screen-link fields into this
        // instance before the link type and device path are added.
        super.copy(copy);

        copy.setOptionalLinkType(getOptionalLinkType());
        copy.setDeviceIdPath(new BACnetPath(getDeviceIdPath()));

        return copy;
    }

    @Override
    public OptionalLink.Type getOptionalLinkType() {
        return optionalLinkType;
    }

    @Override
    public int getOptionalLinkTypeIndex() { return getOptionalLinkType().ordinal(); }

    @Override
    public void setOptionalLinkType(OptionalLink.Type type) {
        this.optionalLinkType = type;
    }

    @Override
    @JsonProperty("bdidBACP")
    public Path getDeviceIdPath() {
        if (this.getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID) {
            return this.bacnetPathUser.getPath();
        } else {
            return null;
        }
    }

    @Override
    @JsonProperty("bdidBACP.index")
    public int getDeviceIdIndex() {
        // Because getDeviceIdPath is null outside BACnetDeviceID mode, the index is -1 there even
        // when a path is stored.
        if (this.getDeviceIdPath() != null) {
            return this.getDeviceIdPath().getIndex();
        }
        return -1;
    }

    @Override
    public void setDeviceIdPath(Path path) {
        this.bacnetPathUser.setPath(path);
    }

    @Override
    public Boolean isLinkEnabled() {
        if (this.getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID) {
            // In device-ID mode, the link counts as enabled only when a path exists and reports
            // itself populated.
            return (this.getDeviceIdPath() != null) && (this.getDeviceIdPath().isPopulated());
        } else {
            return super.isLinkEnabled();
        }
    }
}
