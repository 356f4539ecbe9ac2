package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * "go &lt;expression&gt;": jumps the browser to the node the expression names, evaluated relative to
 * the current node ("go" alone stays at the current node). Also builds the jump script the other
 * commands use.
 */
public class Go extends AbstractCommand
{
    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        // Without a current node there is nothing to evaluate the expression against.
        if (null == thisContext.node)
            return FAILURE;
        try
        {
            String args = thisContext.getArgs() == null ? "" : thisContext.getArgs().trim();
            // Missing or blank arguments jump to the current node itself.
            CoreNode newNode = args.isEmpty() ? thisContext.node : thisContext.node.evalToNode(args);
            thisContext.list.addItem(createJumpFunction(newNode.getPath(), null, null, null, null));
            return SUCCESS;
        }
        catch (CoreExpressionException ex)
        {
            // An expression that cannot be evaluated fails the command without adding any script.
            return FAILURE;
        }
    }

    /**
     * Script that makes the main window jump to a location: the tree path, then the action, the
     * action category, the action instance and the tab (facet); null parts are left to the page.
     */
    public static JscriptSimple createJumpFunction(String path, String action, String actionCategory, String actionInstance, String facet)
    {
        // Every part is escaped with CJIO.js and placed inside single quotes. The path is passed
        // to CJIO.js directly, while the other parts go through js().
        return new JscriptSimple("top.jumpToTreeLocation('" + CJIO.js(path) + "'," +
                "'" + js(action) + "'," +
                "'" + js(actionCategory) + "'," +
                "'" + js(actionInstance) + "'," +
                "'" + js(facet) + "');");
    }

    private static String js(String value)
    {
        // Null becomes an empty string literal ''.
        return value == null ? "" : CJIO.js(value);
    }
}
