package com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking;

import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Handles making changes to fields as the result of property changes.</p>
 * <p>This class is not thread safe.</p>
 */
public class ChangeNotifier
{
    @NotNull
    private ChangeTrackingValueChangeListenerFactory changeTrackingValueChangeListenerFactory;
    @NotNull
    private StandardPropertyAssistant propertyAssistant;
    @NotNull
    private ControlInstanceInternal control;
    @NotNull
    private ControlPropertiesDefinition definition;

    public ChangeNotifier(@NotNull ChangeTrackingValueChangeListenerFactory changeTrackingValueChangeListenerFactory,
                          @NotNull StandardPropertyAssistant propertyAssistant,
                          @NotNull ControlInstanceInternal control,
                          @NotNull ControlPropertiesDefinition definition)
    {
        this.changeTrackingValueChangeListenerFactory = changeTrackingValueChangeListenerFactory;
        this.propertyAssistant = propertyAssistant;
        this.control = control;
        this.definition = definition;
    }

    /**
     * <p>Notifies this change notifier class that a property value change has occurred.</p>
     * <p>This will notify the PropertyAssistant to force updates to fields, as well as firing
     * ValueChangeListeners defined in the ControlPropertiesDefinition</p>
     * <p>This will also call the UiStateHandler.updateUiState if declared in the
     * ControlPropertiesDefinition</p>
     * <p>This will also notify any other properties if they need to validate again, as defined in the
     * ControlPropertiesDefinition</p>
     * @param propertyID id of the property that was changed
     * @param newValue new value the property was changed to
     */
    public void notifyOfChange(@NotNull String propertyID,
                               @Nullable String newValue)
    {
        // Runs the value change listener before the validation and UI state steps, so both see any
        // properties that listener changed.
        fireValueChangedAndTrackChanges(propertyID, newValue);
        notifyOtherFieldsThatRequireValidation(propertyID);
        handleUiStateChanges(propertyID, newValue);
    }

    private void fireValueChangedAndTrackChanges(@NotNull String propertyID,
                                                 @Nullable String newValue)
    {
        ValueChangeListener valueChangeListener = definition.getValueChangeListener(propertyID);
        if (valueChangeListener == null)
            return;

        // A fresh tracking listener is made for each change, so the set of changed ids holds only
        // what this one call wrote.
        ChangeTrackingValueChangeListener changeTrackingValueChangeListener = changeTrackingValueChangeListenerFactory.create(valueChangeListener, control);

        changeTrackingValueChangeListener.valueChanged(newValue, control);

        Set<String> changedPropertyIds = changeTrackingValueChangeListener.getChangedPropertyIds();
        // Only the properties the listener actually wrote get a field update; if no listener is
        // defined for the property, no field is updated.
        notifyUIFieldsOfChanges(changedPropertyIds);
    }

    private void notifyUIFieldsOfChanges(@NotNull Set<String> changedPropertyIds)
    {
        for (String changedPropertyId : changedPropertyIds)
        {
            propertyAssistant.notifyPropertyOfValueChange(changedPropertyId);
        }
    }

    /**
     * With no UiStateHandler declared for the property this returns without touching the UI state.
     */
    private void handleUiStateChanges(@NotNull String propertyID, @Nullable String newValue)
    {
        UiStateHandler uiStateHandler = definition.getUiStateHandler(propertyID);
        if (uiStateHandler == null)
            return;

        uiStateHandler.updateUiState(newValue, control, propertyAssistant);
    }




    /**
     * Other properties are revalidated in the order the definition lists them; an empty list does
     * nothing.
     */
    private void notifyOtherFieldsThatRequireValidation(@NotNull String changedPropertyID)
    {
        List<String> propertiesToValidateOnChange = definition.getPropertiesToValidateOnChange(changedPropertyID);

        for (String otherPropertyId : propertiesToValidateOnChange)
        {
            propertyAssistant.validateNow(otherPropertyId);
        }
    }

    /**
     * Equality, hash and string form come from all fields by reflection, including the control and
     * the definition.
     */
    @Override
    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
