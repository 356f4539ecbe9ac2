/*
 * Clears all login lockouts, passing the current operator, then queues the finishClearLockouts()
 * call on prefix_window.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.Operator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ClearLocks extends AbstractCommand
{

    @Override
    public void execute()
    {
        Operator.clearAllLoginLockouts(webBrowserSession.getOperator());
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishClearLockouts()"));
    }
}
