/*
 * Adds to a screen link a choice of target type: either a screen or a BACnet device id read from a
 * path. Both the type and the device id can also be read as an index.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.attributes;

import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;

public interface OptionalLink extends ScreenLink {

    enum Type {Screen, BACnetDeviceID}

    Type getOptionalLinkType();

    int getOptionalLinkTypeIndex();

    void setOptionalLinkType(Type optionalLinkType);

    /**
     * Jackson always writes this property, even when the path is null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    Path getDeviceIdPath();

    int getDeviceIdIndex();

    void setDeviceIdPath(Path deviceIdPath);
}
