/*
 * Text field for re-entering the administrator password. It is valid only when it is non-empty and
 * equal to the password field it is linked to. The link must be set through
 * setAdministratorPasswordEditorField before validation runs in a product where the checks apply.
 * The password field calls Update on this field to re-check the match after its own value passes.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.CJProduct;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class AdministratorConfirmPasswordEditorField extends AbstractTextEditorField
{

    private AdministratorPasswordEditorField administratorPasswordEditorField;

    public AdministratorConfirmPasswordEditorField(boolean enabled){super(enabled);}

    @Override
    public boolean isValidCharacter(char c){
        return true;
    }


    /**
     * Validates the confirm password to create
     * a meaningful error message.
     *
     * @param value value to validate
     * @return Returns an error object or null if the value is valid.
     */
    @Override
    public EditorFieldError validate( String value){

        // All checks are skipped when the running product's name equals a fixed name, ignoring
        // case, so in that product the field is always valid.
        if(!isFieldAssistant()){
            if(value == null){
                return new BasicEditorFieldError("The Confirm Password is a required field.", ErrorLevel.Fatal);
            }

            if(value.length() == 0){
                return new BasicEditorFieldError("The Confirm Password is a required field.", ErrorLevel.Fatal);
            }

            // The match is exact and case-sensitive through equals. For example, a password of
            // "secret12" with a confirm value of "secret1" gives a fatal error.
            if(!administratorPasswordEditorField.getValue().equals(value)){
                return new BasicEditorFieldError("The Confirm Password must match the Login Name Password Field." ,ErrorLevel.Fatal);
            }
        }
        return null;
    }


    private boolean isFieldAssistant() {
        return CJProduct.getProduct().getName().equalsIgnoreCase("fieldassistant");
    }

    public void setAdministratorPasswordEditorField(AdministratorPasswordEditorField administratorPasswordEditorField) {
        this.administratorPasswordEditorField = administratorPasswordEditorField;
    }

    /**
     * Re-validates the given value and stores the result in the inherited error. UI observers are
     * notified when the error appears or clears, or on any call where fromSetValue is false.
     * Value-change observers are notified every time, and the method always returns true.
     */
    public boolean Update(String value, boolean fromSetValue){
        boolean setExistsError;
        boolean errorExists = error != null;

        error = validate(value);

        setExistsError = !(error == null);
        if(errorExists != setExistsError ){
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        else if(!fromSetValue){
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        editorFieldValueChangeObserverLord.notifyValueChanged();
        return true;
    }

}
