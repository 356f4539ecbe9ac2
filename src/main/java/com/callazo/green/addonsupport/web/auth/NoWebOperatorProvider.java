/*
 * Fallback WebOperatorProvider for when no authentication provider is in place: every login is
 * redirected to a failure page and every password check fails.
 */
package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoWebOperatorProvider implements WebOperatorProvider {

	@Override
	public @Nullable WebOperator login(@NotNull HttpServletRequest httpServletRequest, @NotNull HttpServletResponse httpServletResponse) throws ValidationException, IOException {
		// The path is relative to the server root and the message parameter names the missing
		// provider; login returns null because sendRedirect has already committed the response.
		final String url = "/_common/lvl5/failuremessage.jsp?message1=No_authentication_provider";
		httpServletResponse.sendRedirect(url);
		return null;
	}

	@Override
	public void loginError(@NotNull ValidationException e, @NotNull HttpServletRequest httpServletRequest, @NotNull HttpServletResponse httpServletResponse) throws IOException {
		// do nothing
	}

	@Override
	public void logout(@NotNull WebOperator webOperator, @NotNull HttpServletRequest httpServletRequest, @NotNull HttpServletResponse httpServletResponse) throws IOException {
		// do nothing
	}

	/**
	 * Never returns normally, so callers always reach their failure path.
	 */
	@Override
	public @NotNull WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String clientAddr) throws ValidationException {
		throw new ValidationException("No valid operator");
	}
}
