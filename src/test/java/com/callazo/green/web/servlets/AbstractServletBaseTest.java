package com.callazo.green.web.servlets;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The shared servlet helpers: the redirect to the failure page carries its messages as a valid
 * query whichever of them are given; a forward URL is safe only as a path of this server.
 */
class AbstractServletBaseTest
{
    @Test
    void failurePageQueryStartsWithTheFirstGivenMessage() throws Exception
    {
        String[] location = new String[1];
        // The request answers null to every call.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    // The redirect target is recorded. encodeRedirectURL returns its argument
                    // unchanged, so the recorded URL is the one that was built.
                    if (method.getName().equals("sendRedirect"))
                        location[0] = (String) args[0];
                    return method.getName().equals("encodeRedirectURL") ? args[0] : null;
                });
        // The first message is null, so the second message opens the query with "?" instead of
        // "&".
        AbstractServletBase.redirectToErrorPageFromCurrent(request, response, null, "lvl5", null, "Please_login_again", null);
        assertEquals("/_common/lvl5/failuremessage.jsp?message2=Please_login_again", location[0]);
    }

    @Test
    void pathThatBrowsersReadAsAnotherHostIsNotSafe()
    {
        assertTrue(AbstractServletBase.isSafeRedirectUrl("/_common/lvl5/main.jsp"));
        // Browsers read a leading "/\" like "//", as the start of a host name rather than a path.
        assertFalse(AbstractServletBase.isSafeRedirectUrl("/\\elsewhere.example"));
    }
}
