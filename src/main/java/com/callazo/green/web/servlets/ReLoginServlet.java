/*
 * Logs a user out completely and sends the browser back to the index page. A GET clears single
 * sign-on credentials, logs out the container login, expires the single sign-on cookie,
 * invalidates the session and redirects, keeping any query string. An ObjectHelper supplies the
 * sign-on accessor and new cookies, and a caller can pass its own helper to the one-argument
 * constructor.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.web.util.CookieHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.authenticator.Constants;
import org.jetbrains.annotations.NotNull;

public class ReLoginServlet extends HttpServlet {
	private ObjectHelper objectHelper;

	/**
	 * Wraps the static accessor lookup and cookie construction so that both can be replaced by
	 * handing the servlet a different helper instance.
	 */
	public static class ObjectHelper {

		public SingleSignOnAccess getAccessor() {
			return SingleSignOnSupport.getAccessor();
		}

		public Cookie createCookie(String name, String value) {
			return new Cookie(name, value);
		}

	}

	public ReLoginServlet(ObjectHelper objectHelper) {
		this.objectHelper = objectHelper;
	}

	public ReLoginServlet() {
		this(new ObjectHelper());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The SSO logout and request.logout both receive the request while its session is still
		// valid, and invalidation comes after them. The redirect must come last because
		// sendRedirect commits the response, and a cookie added after that would never reach the
		// browser.
		removeSSOCredentials(request);
		request.logout();
		invalidateExistingSingleSignOnCookie(request, response);
		removeSession(request);
		redirectToIndex(request, response);
	}

	private void removeSSOCredentials(HttpServletRequest request) {
		final SingleSignOnAccess signOnAccess = objectHelper.getAccessor();
		// The accessor lookup can return null, and in that case only the container logout and the
		// later steps take effect.
		if (signOnAccess != null) {
			signOnAccess.logout(request);
		}
	}

	private void removeSession(HttpServletRequest request) {
		// Passing false keeps this step from creating a new session only to destroy it again.
		final HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
	}

	private void redirectToIndex(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String redirectedPath = buildRedirectedPath(request);
		response.sendRedirect(redirectedPath);
	}

	@NotNull
	private String buildRedirectedPath(HttpServletRequest request) {
		// Example: a request with query a=1&b=2 is redirected to /~index?a=1&b=2, and one with no
		// query goes to /~index.
		String queryString = request.getQueryString();
		if (queryString != null) {
			return "/~index?" + queryString;
		}
		return "/~index";
	}

	/*
	 * Expire the SINGLE_SIGN_ON_COOKIE in the user's browser, so the user credentials
	 * have to be authenticated again.
	 */
	private void invalidateExistingSingleSignOnCookie(HttpServletRequest request, HttpServletResponse response) {
		Cookie cookie = CookieHelper.getCookie(Constants.SINGLE_SIGN_ON_COOKIE, request);
		// With no such cookie on the request, an empty one is built so the browser still receives
		// a delete instruction.
		if (cookie == null) {
			cookie = objectHelper.createCookie(Constants.SINGLE_SIGN_ON_COOKIE, "");
			// A browser only replaces a cookie whose name, path and domain match, so the path is
			// set to / in both branches.
			cookie.setPath("/");
			cookie.setHttpOnly(true);
		} else {
			cookie.setPath("/");
			// clear a value that contains line break characters
			final String value = cookie.getValue();
			if (value != null) {
				// A CR or LF in the value would split the Set-Cookie header line, so such a value
				// is blanked before the cookie is sent back.
				if (value.contains("\r") || value.contains("\n")) {
					cookie.setValue("");
				}
			}
		}
		cookie.setMaxAge(0);  //delete the cookie
		// The Secure flag follows the scheme of the current request.
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
	}
}
