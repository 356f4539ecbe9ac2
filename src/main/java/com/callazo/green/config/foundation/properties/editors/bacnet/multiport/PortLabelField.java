/*
 * Provides an editor field in which the user picks a port by its display label and which writes
 * the matching numeric port identifier back to a node. The labels come from a map of port
 * parameters to labels, and that map's values form the choice list. initialize maps an identifier
 * to its label, while save and getCurrentPortIdentifier map the current label back to an
 * identifier. Each error change notifies the UI observer after the error state is updated.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ErrorCodes;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PortLabelField extends AbstractEnumerationEditorField<String, PortLabelField.PortIdentifierChoice>
{
    private final Map<InstanceOverrideParameter, String> supportedPorts;

    public PortLabelField(boolean isEnabled, Map<InstanceOverrideParameter, String> supportedPorts)
    {
        // The field is enabled only when the caller enables it and the map has at least two ports,
        // because with zero or one port there is nothing to choose.
        super(isEnabled && supportedPorts.size() > 1);
        this.supportedPorts = supportedPorts;
    }

    public class PortIdentifierChoice implements EnumerationEditorField.EnumerationChoice<String>
    {
        private String id;

        private PortIdentifierChoice(String id)
        {
            this.id = id;
        }

        public String getValue()
        {
            return id;
        }

        public String toString()
        {
            return id;
        }
    }

    public void initialize(int portIdentifier, PropertiesEditor propertiesEditor)
    {
        for (InstanceOverrideParameter overrideParameter : supportedPorts.keySet())
        {
            final String portLabelName = supportedPorts.get(overrideParameter);
            // Every parameter whose identifier matches triggers initializeFromInternalValue, in
            // map iteration order. If none matches, no initialization call is made.
            if (portIdentifier == overrideParameter.getPortIdentifier())
            {
                initializeFromInternalValue(portLabelName, propertiesEditor);
            }
        }
    }

    protected List<PortIdentifierChoice> buildChoiceList()
    {
        // Choices follow the map's values iteration order. A label shared by several parameters
        // yields one choice per parameter.
        return supportedPorts.values().stream().map(portName -> new PortIdentifierChoice(portName)).collect(Collectors.toList());
    }

    public EditorFieldError validate()
    {
        // Since canEnterAnyValue returns false, only labels from the built choice list are valid.
        if (!containsChoice(getCurrentChoice()))
        {
            return new BasicEditorFieldError("Invalid choice");
        }
        // A null result means the field has no error.
        return null;
    }

    public PortIdentifierChoice createChoiceFromTextualValue(String value)
    {
        return new PortIdentifierChoice(value);
    }

    public PortIdentifierChoice createChoiceFromInternalValue(String value)
    {
        return new PortIdentifierChoice(value);
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }

    protected void fireStateUpdatedNotificationToUI()
    {
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public void setError(EditorFieldError error)
    {
        this.error = error;
        fireStateUpdatedNotificationToUI();
    }

    @Override
    public void removeError()
    {
        error = null;
        fireStateUpdatedNotificationToUI();
    }

    public void save(CoreNode targetNode)
    {
        // Unchanged fields leave the node's PORT_IDENTIFIER attribute as it is.
        if (hasMadeChanges())
        {
            // convert port label to port identifier and save it
            String currentChoice = getValueOfCurrentChoice();
            for(InstanceOverrideParameter overrideParameter : supportedPorts.keySet())
            {
                final String portDisplayName = supportedPorts.get(overrideParameter);
                // Labels are compared with equals, so a null current choice matches nothing and
                // nothing is written. If several parameters share the label, each match is written
                // in turn and the last one in iteration order remains.
                if (portDisplayName.equals(currentChoice))
                {
                    targetNode.setIntAttribute(CoreNode.PORT_IDENTIFIER, overrideParameter.getPortIdentifier());
                }
            }
        }
    }

    public int getCurrentPortIdentifier()
    {
        String currentChoice = getValueOfCurrentChoice();

        if (currentChoice != null)
        {
            // Takes the identifier of the first parameter, in key iteration order, whose label
            // equals the current choice.
            Optional<Integer> portIdOptional = supportedPorts.keySet().stream()
                .filter(k -> supportedPorts.get(k).equals(currentChoice))
                .map(InstanceOverrideParameter::getPortIdentifier)
                .findFirst();

            if (portIdOptional.isPresent())
            {
                return portIdOptional.get();
            }
        }

        // Returns -1 when there is no current choice or no parameter carries that label.
        return -1;
    }

    /**
     * Has the same effect as removeError: it clears the error and notifies the UI observer.
     */
    public void clearErrorOnUI() {
        error = null;
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * A Fatal error with the DuplicatePorts code and a fixed message that asks the user to move
     * this or another network to a different port.
     */
    public static class DuplicatePortError implements EditorFieldError {

        public String getMessage() {
            return "The current port assignment is not available for this media type. \nChange this network's port, or modify another network's port to allow this network to be added on the selected port.";
        }

        public ErrorLevel getErrorLevel() {
            return ErrorLevel.Fatal;
        }

        public ErrorCode getErrorCode() {
            return ErrorCodes.DuplicatePorts;
        }

    }
}
