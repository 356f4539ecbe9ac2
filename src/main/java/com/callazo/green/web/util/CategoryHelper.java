package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class CategoryHelper
{
    /**
     * A category with no system_category child counts as not a system category.
     */
    public static boolean isSystemCategory(CoreNode categoryDefNode)
    {
        try
        {
            return categoryDefNode.getChild("system_category").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Evaluates the category definition given in the <code>categoryDefNode</code> parameter and returns true if the
     * operator of the current context has the specified privilege. By default, true is returned. If any part of the
     * calculation fails, the method returns <code>true</code>.
     *
     * @param categoryDefNode the category definition for a given block type
     * @param currentLocation the node whose operator privileges are checked
     * @return whether the category should be shown
     */
    public static boolean isOperatorPriviledgedForCategory(CoreNode categoryDefNode, CoreNode currentLocation)
    {
        // default
        boolean showCategory = true;

        // Returns true unless a privilege check actually fails. Lookup or evaluation errors also
        // leave the category visible.
        try
        {
            // get the category def node and thence the privilege level for this category
            int priv = 0;
            try
            {
                // A privilege value that is not a number is read as 0, so the category is always
                // shown.
                priv = categoryDefNode.getChild("privilege").getIntAttribute(CoreNode.VALUE);
            }
            catch (NumberFormatException e)
            {}

            // if priv is 0, this category is always visible
            if (priv != 0)
            {
                showCategory = currentLocation.hasFuncPriv(priv);

                // if it is the security domains category, check UI settings
                if ((priv == 201) &&
                    (showCategory))
                {
                    CoreBooleanNode enabled = (CoreBooleanNode) currentLocation.evalToNode("/trees/config/system/uisettings/enablesecuritydomains");
                    showCategory = enabled.getValue();
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            // return default of true
        }
        catch (CoreExpressionException e)
        {
            // return default of true
        }
        catch (CJDataValueException e)
        {
            // return default of true
        }

        return showCategory;
    }
}
