/*
 * Keeps two maps supplied by the caller, one from property id to editor element and one to custom
 * component, which the register overloads fill; per-property UI requests are then routed to the
 * element found by id. Enable, show, value-change notification and immediate validation each look
 * up the element and do nothing when no element is registered under that id. Registration must
 * therefore come first for these calls to have effect. Registering an id again replaces the
 * earlier entry.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponent;
import com.callazo.green.addonsupport.viewbuilder.control.editor.PropertyEditorField;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyAssistant;
import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;

import java.util.HashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardPropertyAssistant implements PropertyAssistant, UiStateAssistant {
    @NotNull
    private HashMap<String, PropertyEditorUIElement> propertyIdToUiElementMap;

    @NotNull
    private HashMap<String, CustomComponent> propertyIdToCustomComponentMap;

    /**
     * The maps are kept by reference, so entries the caller adds to them later are visible here,
     * and registrations made here are visible to the caller.
     */
    public StandardPropertyAssistant(@NotNull HashMap<String, PropertyEditorUIElement> propertyIdToUiElementMap,
                                     @NotNull HashMap<String, CustomComponent> propertyIdToCustomComponentMap) {
        this.propertyIdToUiElementMap = propertyIdToUiElementMap;
        this.propertyIdToCustomComponentMap = propertyIdToCustomComponentMap;
    }

    public void register(String propertyID, PropertyEditorUIElement field) {
        propertyIdToUiElementMap.put(propertyID, field);
    }

    public void register(String propertyID, CustomComponent customComponent) {
        propertyIdToCustomComponentMap.put(propertyID, customComponent);
    }

    @Nullable
    public CustomComponent findCustomComponent(String propertyID) {
        return propertyIdToCustomComponentMap.get(propertyID);
    }

    /**
     * Returns null for an unregistered id; the stored PropertyEditorUIElement is returned through
     * its PropertyEditorField type.
     */
    public PropertyEditorField find(String id) {
        return propertyIdToUiElementMap.get(id);
    }

    /**
     * The lookup by id is the same in the four methods below; a missing id is ignored rather than
     * reported.
     */
    public void enable(String propertyID, boolean isEnabled) {
        PropertyEditorUIElement propertyField = propertyIdToUiElementMap.get(propertyID);
        if (propertyField != null) {
            propertyField.enable(isEnabled);
        }
    }

    public void show(String propertyID, boolean isShown) {
        PropertyEditorUIElement propertyField = propertyIdToUiElementMap.get(propertyID);
        if (propertyField != null) {
            propertyField.show(isShown);
        }
    }

    public void notifyPropertyOfValueChange(String propertyID) {
        PropertyEditorUIElement propertyField = propertyIdToUiElementMap.get(propertyID);
        if (propertyField != null) {
            propertyField.propertyValueHasChanged();
        }
    }

    public void validateNow(String propertyID) {
        PropertyEditorUIElement propertyField = propertyIdToUiElementMap.get(propertyID);
        if (propertyField != null) {
            propertyField.validateNow();
        }
    }

    /**
     * Equality and hash are computed reflectively over both maps, so two assistants are equal when
     * their registrations are equal, and registering anything changes the hash code.
     */
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
