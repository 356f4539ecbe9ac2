/*
 * Reads or assigns a database expression relative to the current node. builtinMain parses the
 * arguments and blocks assignment for non-developer users. It then delegates to doEvalHelper,
 * retrying once with a leading dot when an interactive user agrees. doEvalHelper resolves the
 * expression to a node and attribute and checks view and edit privileges. It then either prints
 * the value or sets it and optionally commits the session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Eval extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Evaluate or set expressions.";
        info.usage = "eval [-n] [<expression> [<value> [commit] ]]\r\n" +
                "  <expression> = the database expression; defaults to '.value'\r\n" +
                "  <value> = the new value for the expression\r\n" +
                "            Use 'java.null' to clear the value/attribute\r\n" +
                "  -n indicates that the result should not be returned in quotes\r\n" +
                "  optionally follow the value with the word 'commit'";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // Arguments are positional: "-n" counts only as the first word, and "commit" is read only
        // after a value. So "eval .value 5 commit" sets and commits, while "eval commit" evaluates
        // the expression "commit".
        boolean quotes = !nextStringArgIs("-n");
        String expression = nextStringArg(".value");
        String value = nextStringArg(null);
        boolean commit = (value != null) && nextStringArgIs("commit");

        // Setting is refused with status 2 before any evaluation; reading needs no developer
        // status.
        if ((value != null) && !CoreProduct.isDeveloper(getUser()))
        {
            stdout.println("values can only be set in developer mode");
            return 2;
        }

        try
        {
            doEvalHelper(expression, value, commit, quotes);
            return 0;
        }
        catch (CoreExpressionException e)
        {
            // try it 1 time, if not found and box mode then allow the ability to re-type it.
            // if attribute name, or suspicious expression, allow ability to re-type it.

            if (expression.startsWith("."))
            {
                stdout.println("Attribute \"" + expression + "\" not found.");
                return 2;
            }
            else if (isInteractive() && (expression.indexOf('.') == -1))
            {
                stdout.println("Expression \"" + expression + "\" didn't work.");
                stdout.print("Do you want to try \"." + expression + "\" instead? ");
                if (getYesNo())
                {
                    expression = "." + expression; // try it
                    try
                    {
                        doEvalHelper(expression, value, commit, quotes);
                    }
                    catch (Exception ee)
                    {
                        stdout.println("expression " + expression + " error: " + ee.getMessage());
                        return 2;
                    }
                }
                return 0;
            }
            else
            {
                stdout.println("expression " + expression + " error: " + e.getMessage());
                return 2;
            }
        }
        catch (CJException e)
        {
            stdout.println("expression " + expression + " error: " + e.getMessage());
            return 2;
        }
        catch (CoreNodeLockedException e)
        {
            stdout.println("expression " + expression + " error: " + e.getMessage());
            return 2;
        }
    }

    /**
     * Privilege denials print to stderr and return normally, so builtinMain still reports 0 for
     * them.
     */
    private void doEvalHelper(String expression, String value, boolean commit, boolean quotes) throws CJException
    {
        CoreNode.ExpInfo info = getCurrentNode().evalToExpInfo(expression);
        if (!info.node.hasViewPriv())
        {
            stderr.println("Access denied, no privilege to view");
            return;
        }
        if (value != null)
        {
            if (value.equals("java.null"))
                value = null;

            if (info.node.hasEditPriv(info.attribute))
                info.set(value);
            else
            {
                // The message names the required privilege. A developer user then gets the set
                // anyway, while anyone else stops with nothing changed.
                stderr.println("Access denied, no privilege to edit. Required privilege: " + PrivilegeSet.getPrivilegeDisplayName(info.node.getPrivilegeRequired(CoreNode.PRIV_EDIT)));
                if (!CoreProduct.isDeveloper(getUser()))
                    return;
                else
                {
                    stdout.println("BYPASSING due to developer license. ");
                    info.set(value);
                }
            }

            // Without commit the change stays pending in the session, and only interactive users
            // are told so.
            if (commit)
                getCurrentNode().getSession().commit();
            else
            {
                if (isInteractive())
                    stdout.println("changes pending.");
            }

        }
        else
        {
            // The value is printed wrapped in double quotes unless -n was given, so a value of 5
            // prints as "5" by default.
            String result = CoreNode.eval(info, false, false);//just get the value
            if (quotes)
                stdout.println("\"" + result + "\"");
            else
                stdout.println(result);
        }
    }


}
