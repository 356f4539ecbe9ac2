package com.callazo.green.addonsupport.web.control;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;

import org.jetbrains.annotations.NotNull;

/**
 * Describes one HTML control instance to its provider: its definition, its id within the control
 * flow, its stored properties, its style and the pixel size of the DIV it is drawn into.
 */
public interface ControlDescription {
    /**
     * Returns the definition ID
     *
     * @return  the definition ID
     */
    @NotNull
    String getDefinitionId();

    /**
     * Returns the user ID used in the control flow definition. Note that this may
     * not necessarily be unique on the system.
     *
     * @return  the UID of the control node
     */
    @NotNull
    String getId();

    /**
     * Returns the {@link com.callazo.green.addonsupport.view.control.properties.ControlStorage} instance associated with this control.
     *
     * @return  the storage instance
     */
    @NotNull
    ControlStorage getControlStorage();

    /**
     * Returns the style for this control.
     *
     * @return  the style
     */
    @NotNull
    ControlStyle getControlStyle();

    /**
     * Returns the width of the containing DIV in pixels
     *
     * @return the width in pixels
     */
    int getWidth();

    /**
     * Returns the height of the containing DIV in pixels
     *
     * @return the height in pixels
     */
    int getHeight();
}
