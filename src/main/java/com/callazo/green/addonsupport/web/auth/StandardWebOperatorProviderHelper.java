/*
 * Forwards login, login-error, logout and validation calls to whatever provider
 * Authentication.getDefault returns at the moment of each call, so a default set after this
 * singleton is created is still picked up.
 */
package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardWebOperatorProviderHelper implements StandardWebOperatorProvider.Helper {
	public StandardWebOperatorProviderHelper() {}

	@Override
	public @Nullable WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws ValidationException, IOException, ServletException {
		// With no default provider, login returns null rather than failing.
		final WebOperatorProvider defaultProvider = Authentication.getDefault();
		if (defaultProvider != null) {
			return defaultProvider.login(request, response);
		}
		return null;
	}

	@Override
	public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
		// loginError and logout silently do nothing when no default provider is set.
		final WebOperatorProvider defaultProvider = Authentication.getDefault();
		if (defaultProvider != null) {
			defaultProvider.loginError(ex, request, response);
		}
	}

	@Override
	public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
		final WebOperatorProvider defaultProvider = Authentication.getDefault();
		if (defaultProvider != null) {
			defaultProvider.logout(operator, request, response);
		}
	}

	@Override
	public @NotNull WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException {
		// validate cannot return null, so a missing default provider becomes a ValidationException
		// instead.
		final WebOperatorProvider defaultProvider = Authentication.getDefault();
		if (defaultProvider != null) {
			return defaultProvider.validate(username, password, host);
		}
		throw new ValidationException("Authentication default not initialized");
	}
}
