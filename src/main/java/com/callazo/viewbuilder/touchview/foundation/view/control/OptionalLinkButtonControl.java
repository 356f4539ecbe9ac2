/*
 * A button that links either to another screen or to a BACnet device id. An OptionalLink.Type flag
 * chooses the mode and defaults to Screen. The device path is held in a BACnetPathUser next to the
 * inherited linked screen id, so both targets are kept at once. Only the flag decides which target
 * isLinkEnabled and getDeviceIdIndex read. The package constructor and copy both wrap the path in
 * a new BACnetPath, so each instance gets its own BACnetPath object.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * TouchViewControl that is a Screen to Screen button.
 * It may instead link by a BACnet device id.
 * <p/>
 * Any object that has integration with optional link can be cast to OptionalLink to
 * determine which linking mode it is in. Changing modes should be done by changing the
 * type, _along with_ instantiating the other side of the link.
 *
 */
public class OptionalLinkButtonControl extends ScreenLinkButtonControl implements OptionalLink {

    /**
     * Holds the device path. The path is kept even in Screen mode, so switching modes does not
     * lose it.
     */
    private BACnetPathUser bacnetPathUser;
    private OptionalLink.Type optionalLinkType;


    /**
     * Starts in Screen mode with an empty path holder. The package constructor sets up this same
     * state before it applies its arguments.
     */
    public OptionalLinkButtonControl() {
        this.bacnetPathUser = new BACnetPathUser();
        this.optionalLinkType = Type.Screen;
    }

    /**
     * Fields are first set to the defaults, then the arguments are applied through the setters.
     * The given path is wrapped in a new BACnetPath, not stored directly.
     */
    OptionalLinkButtonControl(String controlId, Location location, String linkedScreenId, Type linkType, Path path) {
        super(controlId, location, linkedScreenId);
        this.bacnetPathUser = new BACnetPathUser();
        this.optionalLinkType = Type.Screen;

        setOptionalLinkType(linkType);
        setDeviceIdPath(new BACnetPath(path));
    }

    @Override
    public TouchViewControl copy() {
        OptionalLinkButtonControl copy = new OptionalLinkButtonControl();
        // super.copy fills in the inherited screen-link state first. The path read on the next
        // lines is whatever is stored, whatever the current mode.
        super.copy(copy);
        copy.setOptionalLinkType(this.getOptionalLinkType());
        copy.setDeviceIdPath(new BACnetPath(this.getDeviceIdPath()));
        return copy;
    }

    @Override
    public String fetchButtonText(TouchView touchView) {
        // Custom link text takes priority. Otherwise the linked screen's display name is used. If
        // findScreenById does not resolve the id, the literal placeholder is returned.
        if (isUseCustomLinkText()) {
            return touchView.retrieveLanguageValue(getLanguageValueKey()).getValue();
        }
        Screen linkedScreen = touchView.findScreenById(getLinkedScreenId());
        if (linkedScreen != null) {
            return linkedScreen.fetchDisplayName(touchView);
        }
        return "<no link>";
    }

    @Override
    public Type getOptionalLinkType() {
        return optionalLinkType;
    }

    @Override
    public void setOptionalLinkType(Type type) {
        optionalLinkType = type;
    }

    @Override
    public int getOptionalLinkTypeIndex() {
        // Uses the enum ordinal, so reordering the Type constants changes the index this reports.
        return getOptionalLinkType().ordinal();
    }

    @Override
    @JsonProperty("bdidBACP")
    public Path getDeviceIdPath() {
        return bacnetPathUser.getPath();
    }

    @Override
    @JsonProperty("bdidBACP.index")
    public int getDeviceIdIndex() {
        // -1 means no device index. It is returned in Screen mode, or when no path is stored.
        if (getOptionalLinkType() == Type.BACnetDeviceID && getDeviceIdPath() != null) {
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
    public Boolean isLinkEnabled() {
        // In BACnetDeviceID mode the screen link is ignored, and only a populated device path
        // enables the link. In Screen mode the inherited check decides.
        if (getOptionalLinkType() == Type.BACnetDeviceID) {
            return getDeviceIdPath() != null && getDeviceIdPath().isPopulated();
        } else {
            return super.isLinkEnabled();
        }
    }
}
