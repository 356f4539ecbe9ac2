/*
 * Image list control whose link goes either to a screen, through the inherited screen link, or to
 * a BACnet device given by a path. The link type, Screen by default, decides which: the device
 * path is reported, serialized and used by isLinkEnabled only when the type is BACnetDeviceID.
 * copy() reuses the screen link copy and then carries over the type and a new BACnetPath.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.imagelist;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.BACnetPathUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class OptionalLinkImageListControl extends ScreenLinkImageListControl implements OptionalLink {
    /**
     * Holds the device path whatever the link type, while getDeviceIdPath hides it unless the type
     * is BACnetDeviceID.
     */
    private BACnetPathUser bacnetPathUser = new BACnetPathUser();
    private OptionalLink.Type optionalLinkType = OptionalLink.Type.Screen;

    public OptionalLinkImageListControl() {}

    OptionalLinkImageListControl(String controlId, Location location, ImageResourceKey imageResourceKey, Size size,
                                 List<ConditionalImage> conditionalImages, String linkedScreenId,
                                 OptionalLink.Type linkType, Path path) {
        super(controlId, location, imageResourceKey, size, conditionalImages, linkedScreenId);
        setOptionalLinkType(linkType);
        setDeviceIdPath(new BACnetPath(path));
    }

    @Override
    public TouchViewControl copy() {
        OptionalLinkImageListControl copy = new OptionalLinkImageListControl();
        // Overload resolution picks copy(ScreenLinkImageListControl), so the linked screen id and
        // extended parameters are copied too.
        super.copy(copy);
        copy.setOptionalLinkType(getOptionalLinkType());
        // The path comes from getDeviceIdPath, which is null unless the type is BACnetDeviceID.
        copy.setDeviceIdPath(new BACnetPath(getDeviceIdPath()));
        return copy;
    }

    @Override
    public OptionalLink.Type getOptionalLinkType() {
        return optionalLinkType;
    }

    @Override
    public int getOptionalLinkTypeIndex() {
        // The type must not be null, since ordinal() is called on it.
        return getOptionalLinkType().ordinal();
    }

    @Override
    public void setOptionalLinkType(OptionalLink.Type type) {
        optionalLinkType = type;
    }

    @Override
    @JsonProperty("bdidBACP")
    public Path getDeviceIdPath() {
        if (getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID) {
            return bacnetPathUser.getPath();
        } else {
            return null;
        }
    }

    @Override
    @JsonProperty("bdidBACP.index")
    public int getDeviceIdIndex() {
        // Gives -1 when no path is visible, which covers every link type other than
        // BACnetDeviceID.
        if (getDeviceIdPath() != null) {
            return getDeviceIdPath().getIndex();
        }
        return -1;
    }

    @Override
    public void setDeviceIdPath(Path path) {
        bacnetPathUser.setPath(path);
    }

    @Override
    public Boolean isLinkEnabled() {
        if (getOptionalLinkType() == OptionalLink.Type.BACnetDeviceID) {
            // A device link is enabled only when its path exists and is populated; other types
            // defer to the screen link.
            return(getDeviceIdPath() != null && getDeviceIdPath().isPopulated());
        } else {
            return super.isLinkEnabled();
        }
    }

}
