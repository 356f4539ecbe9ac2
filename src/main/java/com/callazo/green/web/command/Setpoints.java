/*
 * Sends the browser to the parameters page of a node that has a PARAMETERS attribute, or else to
 * its properties page, using a jump script from Go.createJumpFunction. The target is the current
 * node, or a node evaluated from an expression given after the command name.
 */
package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Jumps to the parameters or properties page of the current node, or of a node
 * evaluated relative to it from the text following the command name.
 */
public class Setpoints extends AbstractCommand
{
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if (null != thisContext.node)
        {
            try
            {
                CoreNode newNode;
                // For any action other than the bare command, the text from index 10 on is the
                // expression; e.g. "setpoints ../x" evaluates "../x" relative to the current node.
                if (thisContext.action.equals("setpoints"))
                    newNode = thisContext.node;
                else
                    newNode = thisContext.node.evalToNode(thisContext.action.substring(10));

                String action = null;
                String newNodePathStr = newNode.getPath();
                if (newNode.hasAttribute(CoreNode.PARAMETERS))
                    action = "parameters";
                else
                    action = "properties";

                JscriptSimple jumpMessage = Go.createJumpFunction(newNodePathStr, action, null, null, null);
                thisContext.list.addItem(jumpMessage);
                return AbstractCommand.SUCCESS;
            }
            catch(CoreExpressionException ex)
            {
                // An expression that cannot be evaluated yields FAILURE with no message, as does a
                // missing current node.
                return AbstractCommand.FAILURE;
            }
        }
        return AbstractCommand.FAILURE;
    }

}
