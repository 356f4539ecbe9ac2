/*
 * Toggles the system security policy: when security domains are enabled it deletes them all,
 * otherwise it calls splitRolesForSecurityDomains, then has the client window call
 * finishEnableSecurity.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class SystemSecurity extends AbstractCommand {

    public SystemSecurity () {
    }

    @Override
    public void execute() {
        try {
            if (Operator.securityDomainsEnabled())
                SecurityUtility.deleteAllSecurityDomains();
            else
                SecurityUtility.splitRolesForSecurityDomains();
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "finishEnableSecurity()"));
        } catch (CJException e) {
            // On failure finishEnableSecurity is not queued, and the exception text is appended to
            // the error message.
            webBrowserSession.notifyUserOfError(
                    1004,
                    "Error changing System Security Policy: " + e
            );
        }

    }
}
