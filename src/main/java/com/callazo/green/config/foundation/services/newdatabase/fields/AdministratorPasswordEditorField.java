/*
 * Text field for the administrator password, which must be at least eight characters long except
 * in the product that skips validation. It holds a link to the confirm field so that a password
 * passing its own checks makes the confirm field re-check its match, keeping that field's error in
 * step with the new password.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.CJProduct;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class AdministratorPasswordEditorField  extends AbstractTextEditorField
{

    private AdministratorConfirmPasswordEditorField administratorConfirmPasswordEditorField;

    public AdministratorPasswordEditorField(boolean enabled){super(enabled);}

    @Override
    public boolean isValidCharacter(char c){
        return true;
    }


    /**
     * Validates the AdministratorPasswordEditorField to create
     * a meaningful error message.
     *
     * @param value value to validate
     * @return Returns an error object or null if the value is valid.
     */
    @Override
    public EditorFieldError validate(String value) {

        if (!isFieldAssistant()) {

            if (value == null) {
                return new BasicEditorFieldError("The Login Password must be a minimum of 8 characters.", ErrorLevel.Fatal);
            }

            // The length counts chars, so exactly 8 characters passes and 7 fails; a null value
            // gets the same message.
            if (value.length() < 8) {
                return new BasicEditorFieldError("The Login Password must be a minimum of 8 characters.", ErrorLevel.Fatal);
            }

            // Reached only once the password itself is valid. The confirm field is re-validated
            // into its own error state, while this method still returns null for the password.
            validateConfirmPassword();
        }
        return null;
    }


    private boolean isFieldAssistant() {
        return CJProduct.getProduct().getName().equalsIgnoreCase("fieldassistant");
    }

    public void setAdministratorConfirmPasswordEditorField(AdministratorConfirmPasswordEditorField administratorConfirmPasswordEditorField) {
        this.administratorConfirmPasswordEditorField = administratorConfirmPasswordEditorField;
    }

    /**
     * Skips the re-check while the confirm field is unset, null or empty, so an untouched confirm
     * field does not show a mismatch as soon as the password is typed. Passing false as
     * fromSetValue makes Update notify UI observers even when the confirm field's error state does
     * not change.
     */
    public void validateConfirmPassword(){
        if(administratorConfirmPasswordEditorField != null)
        {
            if(administratorConfirmPasswordEditorField.getValue() != null)
            {
                if(administratorConfirmPasswordEditorField.getValue().length() > 0)
                {
                    administratorConfirmPasswordEditorField.Update(administratorConfirmPasswordEditorField.getValue(), false);
                }
            }
        }
    }

}
