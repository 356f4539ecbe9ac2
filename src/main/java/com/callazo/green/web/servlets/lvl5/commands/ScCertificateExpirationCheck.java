/*
 * Runs the SC certificate expiration check and then calls scCertCheckDone in the window with the
 * localized completion text and true.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.services.ScCertificateExpirationAlarmService;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ScCertificateExpirationCheck extends AbstractCommand
{
    public void execute()
    {
        PropertyResource resource = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
        ScCertificateExpirationAlarmService.performCertCheck();
        // This is queued only after performCertCheck returns, so the page is told of completion
        // once the check call has finished.
        jScriptMessageList.addItem(new JscriptSimple(prefix_window + "scCertCheckDone(\"" + CJIO.js(resource.lookup("Sc_Cert_Check_Complete")) + "\", true)"));
    }
}
