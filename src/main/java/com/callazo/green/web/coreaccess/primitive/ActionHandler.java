/*
 * Contract for turning a session request and browser session into script messages returned to the
 * browser.
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

public interface ActionHandler
{
    JscriptMsgList processAction(SessionRequest req, WebBrowserSession session);
}
