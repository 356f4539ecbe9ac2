/*
 * A text field control whose link goes either to a screen or to a BACnet device ID, depending on
 * its optional link type. With the default Screen type it behaves as the inherited screen link;
 * with BACnetDeviceID it exposes a device-ID path kept in a BACnetPathUser. The path is stored
 * whatever the type, but getDeviceIdPath returns it only for BACnetDeviceID, so the index, link
 * enablement and copy all see null for any other type. Metadata is a separate string that is
 * carried over on copies.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.textfield;

import com.callazo.viewbuilder.touchview.foundation.view.control.BACnetPathUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OptionalLinkTextFieldControl extends ScreenLinkTextFieldControl implements OptionalLink
{

    private BACnetPathUser bacnetPathUser = new BACnetPathUser();
    /**
     * Screen is the default, so an instance built with the no-argument constructor shows no
     * device-ID path until its type is changed.
     */
    private Type optionalLinkType = Type.Screen;
    private String metadata = null;

    public OptionalLinkTextFieldControl()
    {
        super();
    }

    OptionalLinkTextFieldControl(String controlId, Location location, String linkedScreenId, Type linkType, Path path,
                                 String metadata)
    {
        super(controlId, location, linkedScreenId);
        setOptionalLinkType(linkType);
        // The given path is wrapped in a new BACnetPath before storage, so later changes to the
        // caller's Path object do not reach this control through this reference.
        setDeviceIdPath(new BACnetPath(path));
        setMetadata(metadata);
    }

    @Override
    public TouchViewControl copy()
    {
        // The superclass fill step sets the base fields and the linked screen; this override then
        // adds the link type, a new BACnetPath built from the visible device path, and the
        // metadata.
        OptionalLinkTextFieldControl copy = new OptionalLinkTextFieldControl();
        super.copy(copy);
        copy.setOptionalLinkType(getOptionalLinkType());
        copy.setDeviceIdPath(new BACnetPath(getDeviceIdPath()));
        copy.setMetadata(getMetadata());
        return copy;
    }

    @Override
    public OptionalLink.Type getOptionalLinkType()
    {
        return optionalLinkType;
    }

    @Override
    public int getOptionalLinkTypeIndex()
    {
        return getOptionalLinkType().ordinal();
    }

    @Override
    public void setOptionalLinkType(OptionalLink.Type type)
    {
        optionalLinkType = type;
    }

    @Override
    @JsonProperty("bdidBACP")
    public Path getDeviceIdPath()
    {
        // The stored path stays in bacnetPathUser even when it is hidden, so switching the type
        // back to BACnetDeviceID exposes it again.
        if (getOptionalLinkType() == Type.BACnetDeviceID)
        {
            return bacnetPathUser.getPath();
        }
        // No Path object
        return null;
    }

    @Override
    @JsonProperty("bdidBACP.index")
    public int getDeviceIdIndex()
    {
        if (getDeviceIdPath() != null )
        {
            return getDeviceIdPath().getIndex();
        }
        // -1 means there is no visible path, for example when the type is Screen.
        return -1;
    }

    @Override
    public void setDeviceIdPath(Path path)
    {
        bacnetPathUser.setPath(path);
    }

    @Override
    public Boolean isLinkEnabled()
    {
        // For a device link, the link counts as enabled only when a path exists and reports itself
        // populated; any other type falls back to the screen link's rule.
        if (getOptionalLinkType() == Type.BACnetDeviceID)
        {
            return getDeviceIdPath() != null && getDeviceIdPath().isPopulated();
        }
        else
        {
            return super.isLinkEnabled();
        }
    }

    /**
     * NON_DEFAULT inclusion leaves null metadata out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
