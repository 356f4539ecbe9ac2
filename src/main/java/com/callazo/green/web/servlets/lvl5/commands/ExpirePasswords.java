/*
 * Forces a password change through PasswordPolicyManager, passing the current operator, then calls
 * finishExpirePW in the browser window.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ExpirePasswords extends AbstractCommand {
	public void execute() {
		PasswordPolicyManager.getInstance().forcePasswordChangeAll(webBrowserSession.getOperator());
		jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishExpirePW()"));
	}
}
