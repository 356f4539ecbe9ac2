/*
 * Presents one user menu number stored on a node as a true/false checkbox. init resolves the node
 * holding the number, wraps it in a PrimitiveAssociation and caches the number. After that,
 * getValue reports true only when the stored value equals the cached number, and setValue writes
 * either that number or 0. init must therefore run before the other methods.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class UserMenuValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    PrimitiveAssociation userMenuNumberAssoc;
    int userMenuNumber = 0;
    String additionalPath = "";


    private static final String USER_MENU_NUMBER = "user_menu_number";
    private static final String LOCAL_USER_MENU_NUMBER = "local_user_menu_number";

    public void init(CoreNode mbNode, String path)
            throws CoreExpressionException
    {
        String userMenuNumberPath = USER_MENU_NUMBER;
        String primId = LOCAL_USER_MENU_NUMBER;
        // With an empty path the expression is just user_menu_number; a path such as a/b gives
        // a/b/user_menu_number.
        if (!"".equalsIgnoreCase(path))
        {
            userMenuNumberPath = new StringBuffer(path).append("/").append(userMenuNumberPath).toString();
            primId  = new StringBuffer(primId).append("_").append(path).toString();
        }          
        CoreNode.ExpInfo menuInfo = mbNode.evalToExpInfo(userMenuNumberPath);

        userMenuNumberAssoc = new PrimitiveAssociation(LOCAL_USER_MENU_NUMBER, menuInfo, new PrimitiveValueBinder());
        // This reads the node's default attribute as an int, falling back to 0, and a 0 makes
        // isActive return false.
        userMenuNumber = menuInfo.node.getIntAttribute(CoreNode.DEFAULT_UNS_VALUE, 0);

    }

    public boolean isActive()
    {
        return (userMenuNumber != 0);
    }

    @Override
    public void setValue(Association assoc, String value)
            throws CJException
    {
        int newValue = 0;
        // When the cached number is 0 or below, 0 is always stored whatever is passed in. With
        // number 3, "true" stores 3 and anything else stores 0.
        if (userMenuNumber > 0)
        {
            newValue = ("true".equalsIgnoreCase(value)) ? userMenuNumber : 0;
        }
        userMenuNumberAssoc.setValue(""+newValue);
    }

    @Override
    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        String valueString = userMenuNumberAssoc.getLatestValue();
        if (valueString != null)
        {
            // A stored value that is not an integer makes parseInt throw NumberFormatException.
            // With number 3, a stored 3 reads as true and a stored 0 as false.
            int value = Integer.parseInt(valueString);
            if (userMenuNumber == 0)
                valueString = "false";
            else
                valueString = value == userMenuNumber ? "true" : "false";
        }
        return valueString;
    }

    // Re-reads the user menu number from the node.
    void recheckNumber()
    {
        userMenuNumber = userMenuNumberAssoc.getNode().getIntAttribute(CoreNode.DEFAULT_UNS_VALUE, 0);
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation) assoc).setValueType((short) 1);

        if (userMenuNumberAssoc.isWritable())
            assoc.setWritable();
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try
        {
            return association.getLastValue() != association.getLatestValue();
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }
}
