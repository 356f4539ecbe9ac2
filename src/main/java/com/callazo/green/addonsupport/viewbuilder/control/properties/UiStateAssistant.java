/*
 * Lets a handler enable or show another property's editor UI by its ID, or look up that property's
 * custom component, which may be null.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UiStateAssistant
{
    void enable(@NotNull String propertyId, boolean enable);

    void show(@NotNull String propertyId, boolean show);

    @Nullable
    CustomComponent findCustomComponent(@NotNull String propertyId);
}
