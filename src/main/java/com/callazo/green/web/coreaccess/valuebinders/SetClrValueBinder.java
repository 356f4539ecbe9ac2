/*
 * Yields a color string only while a boolean node is true, finding the color by an expression
 * evaluated from the boolean node's parent. Errors reading the boolean or evaluating the path give
 * null instead of an exception.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/*
SetClrValueBinder - returns the value of the color node when the boolean input node is true, otherwise null
*/

public class SetClrValueBinder extends PrimitiveValueBinder
{

    private static final CJTrace trace = new CJTrace(SetClrValueBinder.class);
    /**
     * Expression evaluated relative to the input node's parent; it is null until set and is
     * replaced by Color on first use.
     */
    private String pathToColor;

    public void setPathToColor(String path){
        pathToColor = path;
    }

    public String getValue(Association assoc) throws CoreExpressionException
    {
        // The superclass result is not used.
        super.getValue(assoc);
        try
        {
            CoreAssociation coreAssoc = (CoreAssociation)assoc;
            CoreNode inputNode = coreAssoc.getNode();

            if(inputNode.asBoolean().getValue())
            {
                if(trace.detail)
                    trace.info("Getting color value because the input is true");
                if(pathToColor == null)
                    pathToColor = "Color";
                return coreAssoc.getNode().getParent().evalToNode(pathToColor).getValueString();
            }
            else
            {
                if(trace.detail)
                    trace.info("value set to null because the input is false");
                return null;
            }
        }
        catch(CJDataValueException ex)
        {
            // A value that cannot be read as a boolean is treated like false and gives null.
            if(trace.detail)
                trace.info("Getting null value because of input value " + ex);
            return null;
        }
        catch(CoreExpressionException ex)
        {
            trace.error("Getting null value because of error getting color node value", ex);
        }
        return null;
    }

}
