/*
 * Text field for the administrator login name. It must be present and non-empty unless the running
 * product's name matches the fixed name that turns validation off.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.common.CJProduct;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class AdministratorUserNameEditorField extends AbstractTextEditorField
{

    public AdministratorUserNameEditorField(boolean enabled){super(enabled);}

    @Override
    public boolean isValidCharacter(char c){
        return true;
    }


    /**
     * Validates the administrator login name to create
     * a meaningful error message.
     *
     * @param value value to validate
     * @return Returns an error object or null if the value is valid.
     */
    @Override
    public EditorFieldError validate( String value){

        // Null and empty values get the same required-field message. Any other text is accepted,
        // since isValidCharacter allows every char.
        if(!isFieldAssistant()){
            if(value == null){
                return new BasicEditorFieldError("The Administrator Login Name is a required field.", ErrorLevel.Fatal);
            }

            if(value.length() == 0){
                return new BasicEditorFieldError("The Administrator Login Name is a required field.", ErrorLevel.Fatal);
            }

            validateConfirmUserName();
        }
        return null;
    }


    private boolean isFieldAssistant() {
        return CJProduct.getProduct().getName().equalsIgnoreCase("fieldassistant");
    }

    public void validateConfirmUserName(){

    }

}
