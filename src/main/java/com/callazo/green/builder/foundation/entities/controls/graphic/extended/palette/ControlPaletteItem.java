package com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette;

import com.callazo.green.builder.common.arrangement.AbstractArrangeableItem;

import org.jetbrains.annotations.NotNull;

/**
 * One control on the palette: its arrangement key, the title shown and the control class it makes.
 * A built-in control is keyed by its class name.
 */
public class ControlPaletteItem extends AbstractArrangeableItem {
    @NotNull
    private final Class controlClass;

    public ControlPaletteItem(@NotNull Class controlClass) {
        // The key is the fully qualified class name and the title is the simple name. For example,
        // java.util.Date gives key "java.util.Date" and title "Date".
        super(controlClass.getName(), controlClass.getSimpleName());
        this.controlClass = controlClass;
    }

    public ControlPaletteItem(@NotNull String key, @NotNull String displayText, @NotNull Class controlClass) {
        super(key, displayText);
        this.controlClass = controlClass;
    }

    @NotNull
    public Class getControlClass() {
        return controlClass;
    }

    @Override
    public String toString() {
        // Returns the key, not the title shown.
        return getKey();
    }
}
