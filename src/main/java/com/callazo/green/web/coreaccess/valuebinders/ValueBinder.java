package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 * Base class for reading and writing one string value per association; subclasses may override
 * validate, close and setParameter.
 */
public abstract class ValueBinder {
    /**
     * Package name that other code can use to resolve short binder class names.
     */
    public static final String DEFAULT_PACKAGE = "com.callazo.green.web.coreaccess.valuebinders";

    /**
     * Called to set the value of the association described by assoc to the value described by value.
     *
     * @param assoc    the description of the association
     * @param newValue the string value to be set
     * @throws CJException in case of error
     */
    public abstract void setValue(Association assoc, String newValue) throws CJException;

    /**
     * Returns the {@link String} value for the given {@link Association}
     *
     * @param assoc the association to read
     * @return the {@link String} value
     * @throws CoreExpressionException if the value cannot be evaluated
     */
    public abstract String getValue(Association assoc)
            throws CoreExpressionException;


    /**
     * Does nothing by default.  Intended to be overridden by descendent classes
     * that need to release resources.
     */
    public void close() {

    }


    /**
     * Validates the value; returns VALID by default.
     * @param assoc the association being validated
     * @param value the value to validate
     * @return the validation result
     */
    public ValidationDetails validate(Association assoc, String value) {
       // Any value is accepted unless a subclass overrides this.
       return  ValidationDetails.VALID;
    }


    /**
     *
     * @param operatorNode node that represents the operator to validate the password for. Only use in instances where the password
     *             is set and saved to the operator node.
     * @return ValidationDetails containing details of the exception if the password is invalid
     */
    public ValidationDetails validateIvuInstallerPassword(CoreNode operatorNode)
    {
        try
        {
            // The operator's password must already be stored on the node, because validation reads
            // it from there.
            PasswordPolicyManager.getInstance().validateIvuInstallerPassword(operatorNode);
        }
        catch (PasswordPolicyException e)
        {
            // The message is looked up in the "main" resource bundle for the current operator's
            // locale, not for the operator being validated.
            PropertyResource mainText = new PropertyResource(operatorNode.getSession().getOperator().getUserLocale(), "main");
            // Every PasswordPolicyException gets the same "cannot be empty" message, whatever its
            // cause.
            return  new ValidationDetails(mainText.lookup("Password_Cannot_Be_Empty_For_Installer"),true);
        }
        return ValidationDetails.VALID;
    }
    /**
     * Allows the parameter field (if any) to be passed
     * to the binder, which can process that value.
     * NOTE: This default binder does nothing.
     */
    public void setParameter(String value) {

    }

}
