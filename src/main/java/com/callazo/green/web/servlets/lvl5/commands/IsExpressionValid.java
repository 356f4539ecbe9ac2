/*
 * Checks whether the expr parameter evaluates from the session's current location and reports true
 * or false to a callback named by the request.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class IsExpressionValid extends AbstractCommand
{
      public void execute()
      {
            String expression = request.getParameter("expr");
            boolean isExpressionValid = true;

            // Only values with the "exp:" prefix are evaluated, and anything else counts as valid.
            // The four-character prefix is stripped first, so "exp:a.b" evaluates "a.b".
            if (expression.startsWith("exp:"))
            {
                  try
                  {
                        webBrowserSession.getCurrentLocation().evalToNode(expression.substring(4, expression.length()));
                    }
                    catch(CoreExpressionException cee)
                    {
                        isExpressionValid = false;
                    }
            }

            String afterSubmitCallback = request.getParameter("afterSubmitCallback");
            // The callback must be a dotted identifier path such as "form.onCheck". Any other
            // value, or no value, means no response is queued.
            if (afterSubmitCallback != null && afterSubmitCallback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
            {
                  jScriptMessageList.addItem(new JscriptSimple(prefix_window + afterSubmitCallback + "(" + isExpressionValid + ")"));
            }
      }

}
