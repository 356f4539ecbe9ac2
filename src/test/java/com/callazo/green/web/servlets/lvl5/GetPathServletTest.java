package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The path dialog's answer (GetPathServlet) to a logged-in browser on a Derby system: a script
 * with the chosen location's path, then the dialog's callback and the standard script return when
 * they name a function; other text in them is not sent back as script.
 */
class GetPathServletTest
{
    @BeforeAll
    static void start() throws Exception
    {
        WebTestSystem.start("webgetpath1", "Secret-1", false);
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    @Test
    void callbacksAreSentOnlyAsFunctionCalls() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        // the session's binders are made, whose data session the dialog uses
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, SessionServletsTest.bundle("<CANCEL_CHANGES/>"));
        String path = "/_common/servlet/lvl5/getpath?wbs=" + wbs + "&location=" + enc("/trees/geographic");
        // Both the callback and jsreturn name functions, so both are sent back.
        browser.send(path + "&cjAfterSubmitCallback=" + enc("window.parent.pathDone()") + "&jsreturn=closeDialog", null);
        assertTrue(browser.body.contains("window.parent.finishedPath('/trees/geographic');"), browser.body);
        assertTrue(browser.body.contains("window.parent.pathDone()") && browser.body.contains("closeDialog"), browser.body);

        // Neither value names a function. The path script is still sent, but neither value may
        // appear in it.
        browser.send(path + "&cjAfterSubmitCallback=" + enc("alert(1)") + "&jsreturn=" + enc("alert(2)"), null);
        assertTrue(browser.body.contains("window.parent.finishedPath('/trees/geographic');"), browser.body);
        assertFalse(browser.body.contains("alert("), browser.body);
    }
}
