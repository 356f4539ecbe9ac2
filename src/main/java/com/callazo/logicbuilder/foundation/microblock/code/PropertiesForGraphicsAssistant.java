/*
 * Contract that, for a single microblock property, suggests a view builder control and tells
 * whether the property is common for graphics.
 */
package com.callazo.logicbuilder.foundation.microblock.code;

import com.callazo.logicbuilder.foundation.microblock.code.properties.MicroblockProperty;

public interface PropertiesForGraphicsAssistant {
    public String getSuggestedViewBuilderControl(final MicroblockProperty microblockProperty);

    public boolean isCommonPropertyForGraphic(final MicroblockProperty microblockProperty);
}
