/*
 * Immutable value holder that describes one control to render: the definition it comes from, its
 * instance id, its stored properties, its style and its pixel size. Each getter returns the value
 * given to the constructor, unchanged.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.web.control.ControlDescription;

import org.jetbrains.annotations.NotNull;

public class ControlDescriptionImpl implements ControlDescription {
    @NotNull
    private String definitionId;
    @NotNull
    private String id;
    @NotNull
    private ControlStorage controlStorage;
    @NotNull
    private ControlStyle textStyle;
    /**
     * Width and height are plain ints with no range check. IFrameHTMLControlWriter passes them as
     * bare numbers to the frame's onload function.
     */
    private int width;
    private int height;

    public ControlDescriptionImpl(@NotNull String definitionId, @NotNull String id, @NotNull ControlStorage controlStorage, @NotNull ControlStyle textStyle, int width, int height) {
        this.definitionId = definitionId;
        this.id = id;
        this.controlStorage = controlStorage;
        // The style is stored in a field named textStyle but is returned through getControlStyle.
        this.textStyle = textStyle;
        this.width = width;
        this.height = height;
    }

    @Override
    @NotNull
    public String getDefinitionId() {
        return definitionId;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    @NotNull
    public ControlStorage getControlStorage() {
        return controlStorage;
    }

    @Override
    @NotNull
    public ControlStyle getControlStyle() {
        return textStyle;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
