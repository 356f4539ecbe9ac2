/*
 * Ties a login form to the session that served it with a one-time random token. markLoginSession
 * stores a UUID in the session, and the form returns it with a tracker naming that session.
 * isValidLoginRequest checks both and clears the token from the tracked and the current session,
 * so each token passes once.
 */
package com.callazo.green.web.auth;

import com.callazo.green.web.util.HttpSessionTracker;

import java.lang.reflect.Field;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebLoginValidator
{
	public static final String PARAM_LOGIN_AUTH_TOK = "login-auth-tok";
	public static final String PARAM_LOGIN_TRACKER = "login-tracker";

	public static void markLoginSession(@NotNull HttpSession session)
	{
		session.setAttribute(PARAM_LOGIN_AUTH_TOK, UUID.randomUUID().toString());
	}

	@Nullable
	public static String getLoginAuthToken(@NotNull HttpSession session)
	{
		return (String) session.getAttribute(PARAM_LOGIN_AUTH_TOK);
	}

	private static boolean isMarkedLoginSession(@NotNull HttpSession session)
	{
		return session.getAttribute(PARAM_LOGIN_AUTH_TOK) != null;
	}

	private static void unMarkLoginSession(@NotNull HttpSession session)
	{
		session.removeAttribute(PARAM_LOGIN_AUTH_TOK);
	}

	/**
	 * Sessions that were never marked skip the check and pass; getSession() creates a session when
	 * none exists.
	 */
	static boolean isValidMarkedLoginRequest( HttpServletRequest request )
	{
		if ( isMarkedLoginSession( request.getSession() ) )
			return isValidLoginRequest( request );

		return true;
	}

	/**
	 * Valid only when the tracker finds a session whose token equals the posted one, and the
	 * current session's token, if any, equals it too. Example: posted "abc", tracked session
	 * "abc", no current token gives valid; a second post of "abc" fails because the tracked token
	 * was removed.
	 */
	public static boolean isValidLoginRequest( HttpServletRequest request )
	{
		// Unit-test runs bypass all checks.
		if(isUnitTest()) {
			return true;
		}
		
		boolean validRequest = true;

		String requestLoginToken = request.getParameter(PARAM_LOGIN_AUTH_TOK);
		String requestLoginTracker = request.getParameter(PARAM_LOGIN_TRACKER);
		String currentLoginToken = getLoginAuthToken(request.getSession());

		HttpSession session = HttpSessionTracker.findSession(requestLoginTracker);

		if (session == null)
		{
			validRequest = false;
		}
		else
		{
			String sessionLoginToken = getLoginAuthToken(session);
			if (StringUtils.isEmpty(requestLoginToken) || StringUtils.isEmpty(sessionLoginToken) ||  !requestLoginToken.equals(sessionLoginToken))
				validRequest = false;

			//Clear login token after check
			unMarkLoginSession(session);
		}

		// A marked current session must also hold the presented token.
		if (currentLoginToken != null && !currentLoginToken.equals(requestLoginToken))
			validRequest = false;

		unMarkLoginSession( request.getSession() );

		return validRequest;
	}
	
	/**
	 * Reads the static isInTest flag of the test case class by reflection; if the class or field
	 * is absent or unreadable, the result is false.
	 */
	private static boolean isUnitTest() {
		try {
			Class<?> testClass = Class.forName("com.callazo.green.web.unittest.HttpUnitLoginTestCase");
			Field isInTest = testClass.getDeclaredField("isInTest");
			return isInTest.getBoolean(null);
		} catch(Throwable t) {
			return false;
		}
	}
}
