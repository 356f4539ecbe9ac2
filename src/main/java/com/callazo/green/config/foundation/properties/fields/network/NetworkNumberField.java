/*
 * Edits a network's number as text. validate checks only the content, while save runs full
 * validation against the session, including uniqueness for the current port identifier. A
 * duplicate is either fatal at once or passed to NetworkNumberInteraction for the user to accept.
 * hasDuplicateNetworkNumber, setError and clearErrorOnUI let callers drive the error state
 * directly, and each notifies the UI observers. setPortIdentifier should be called before save or
 * hasDuplicateNetworkNumber, since the identifier stays 0 until it is set.
 */
package com.callazo.green.config.foundation.properties.fields.network;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.util.EnumSet;

public class NetworkNumberField extends AbstractNumberEditorCoreNodeField<CoreNetwork>
{
    /**
     * Asked only during save, and only for a non-unique number whose error code is not
     * NetworkNumberMustBeUnique.
     */
    private NetworkNumberInteraction interaction;
    private int portIdentifier;

    public interface NetworkNumberInteraction
    {
        boolean confirmDuplicateNetworkNumber(String value);

    }

    /**
     * Always Fatal, with a fixed message whatever the validation actually reported.
     */
    public static class DuplicateNetworkNumberError implements EditorFieldError
    {
        @Override
        public String getMessage()
        {
            return "The Network Number is not unique. Only peer networks that share media types and network ports (if applicable) can share network numbers.";
        }

        @Override
        public ErrorLevel getErrorLevel()
        {
            return ErrorLevel.Fatal;
        }

        @Override
        public ErrorCode getErrorCode()
        {
            return ErrorCodes.NetworkNumberMustBeUnique;
        }
    }

    public enum ErrorCodes implements ErrorCode
    {
        NetworkNumberMustBeUnique
    }

    public NetworkNumberField(NetworkNumberInteraction interaction, boolean enabled)
    {
        super(enabled);
        this.interaction = interaction;
    }

    @Override
    public String getFieldName()
    {
        return "Network Number";
    }

    @Override
    public void initialize(CoreNetwork coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        int number = coreNode.getNetworkNumber();
        String numberAsText = Integer.toString(number);
        // The number is converted to text because the base field is initialized from a textual
        // value.
        initialize(numberAsText, propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        // No session or node is passed, so this cannot detect duplicates; save does that.
        return ValidationService.validateNetworkNumberContentOnly(getFieldName(), value);
    }

    @Override
    public EditorFieldError save(CoreNetwork saveToNode)
    {
        boolean previousHadAnError = error != null;

        ValidationService.ErrorInfo errorInfo = ValidationService.validateNetworkNumber(getFieldName(), getValue(), saveToNode.getSession(), saveToNode, portIdentifier, true);
        if (errorInfo != null)
        {
            error = errorInfo.getError();
            if (errorInfo.isNotUnique())
            {
                // A NetworkNumberMustBeUnique code is fatal without asking. For any other
                // duplicate the user is asked: declining keeps the same message as a Fatal error,
                // and accepting clears the error so the number is saved.
                if ( (errorInfo.getError().getErrorCode() == ErrorCodes.NetworkNumberMustBeUnique) ||
                        !interaction.confirmDuplicateNetworkNumber(getValue()))
                {
                    error = new BasicEditorFieldError(error.getMessage(), ErrorLevel.Fatal);
                }
                else
                {
                    error = null;
                }
            }
        }

        if (error == null)
        {
            // Reached only with no error left, so any non-duplicate validation error also blocks
            // writing the number.
            saveToNode.setNetworkNumber(getNumericValue());
        }

        if (error != null || previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    public boolean hasDuplicateNetworkNumber(CoreNode networkNode)
    {
        ValidationService.ErrorInfo errorInfo = ValidationService.validateNetworkNumber(getFieldName(), getValue(), networkNode.getSession(), networkNode, portIdentifier, true);
        // Any Fatal validation result, not only a uniqueness one, is reported as a
        // DuplicateNetworkNumberError.
        if (errorInfo != null && errorInfo.getError().getErrorLevel() == ErrorLevel.Fatal)
        {
            setError(new DuplicateNetworkNumberError());
            return true;
        }
        return false;
    }

    @Override
    public void setError(EditorFieldError error)
    {
        this.error = error;
        // Notifies every time, even when the same error is set again.
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        return types.contains(CoreEditorFieldTypes.Address);
    }

    public void clearErrorOnUI()
    {
        // Notifies only when there was an error to clear.
        if (error != null)
        {
            error = null;
            editorFieldUIObserverLord.notifyStateUpdated();
        }
    }

    public void setPortIdentifier(int portId)
    {
        this.portIdentifier = portId;
    }

}
