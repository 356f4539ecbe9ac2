package com.callazo.green.web.auth;

import com.callazo.green.web.WebTestSystem;
import com.callazo.green.web.WebTestSystem.Browser;
import com.callazo.green.web.util.SimpleConverter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.callazo.green.web.WebTestSystem.enc;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Browser login at /~index on a Derby system, the root web app as installed in an embedded Tomcat:
 * an operator (made by the code's operator classes, with a temporary password) is refused with a
 * wrong password; with the right one he is sent to change it, and the change logs him in; he logs
 * out and logs in again with the new password, while the old one is refused. A logout redirects
 * only to a path of this server.
 */
class WebLoginTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // With the password temporary, the first right login must change it.
        WebTestSystem.start("weblogin1", "Issued-1", true);
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    @Test
    void wrongPasswordRefusedTemporaryChangedLogoutAndLoginAgain() throws Exception
    {
        Browser browser = new Browser();
        browser.login("alice", "wrong");
        // A wrong password redirects straight to the failure page with these message keys.
        assertEquals("/_common/lvl5/failuremessage.jsp?message1=Operator_authentication_failed1&message2=Operator_authentication_failed2", browser.location);
        assertTrue(browser.send(browser.location, null).body.contains("<p class=\"message1\">"), browser.body);

        // the issued password is right, but must be changed first; the change logs in
        browser.login("alice", "Issued-1");
        assertEquals(200, browser.code, browser.body);
        // This is not a redirect: the page answers 200 with error code 1019, and its hidden tokens
        // are used for the change.
        assertTrue(browser.body.contains("<div id=\"error_code\">1019</div>"), browser.body);
        SimpleConverter converter = new SimpleConverter();
        // Both passwords are converted as the login converts them.
        browser.send("/_common/servlet/lvl5/changepassword", "user=alice&cur_pass=" + enc(converter.convert("Issued-1"))
                + "&pass=" + enc(converter.convert("Chosen-2")) + "&login-auth-tok=" + browser.field("login-auth-tok")
                + "&login-tracker=" + browser.field("login-tracker"));
        assertEquals("/?name=alice&language=en", browser.location);
        // Following the redirect leads on to the main page and its wbs.
        browser.send(browser.location, null);
        String wbs = browser.wbs();

        // the browser session is valid until the logout
        assertTrue(browser.send("/_common/servlet/lvl5/servertest?wbs=" + wbs, null).body.contains("\"isWbsValid\": true"), browser.body);
        // After the logout the same wbs must read as invalid.
        browser.send("/_common/servlet/lvl5/logout?menuaction=logout&wbs=" + wbs, null);
        assertEquals("/", browser.location);
        assertTrue(browser.send("/_common/servlet/lvl5/servertest?wbs=" + wbs, null).body.contains("\"isWbsValid\": false"), browser.body);

        // Once changed, the issued password is refused.
        browser.login("alice", "Issued-1");
        assertTrue(browser.location.contains("Operator_authentication_failed1"), browser.location);
        browser.login("alice", "Chosen-2");
        // A new login gets a new browser session id.
        assertNotEquals(wbs, browser.wbs());
    }

    @Test
    void logoutDoesNotRedirectToAPathThatBrowsersReadAsAnotherHost() throws Exception
    {
        // "/\" is taken by browsers as "//", the start of another host's address
        Browser browser = new Browser();
        // This is refused with the expired-session failure page, not a redirect to the given path.
        browser.send("/_common/servlet/lvl5/logout?redirect=" + enc("/\\elsewhere.example"), null);
        assertEquals("/_common/lvl5/failuremessage.jsp?message1=Your_current_login_session_has_expired_due&message2=Please_login_again",
                browser.location);
    }
}
