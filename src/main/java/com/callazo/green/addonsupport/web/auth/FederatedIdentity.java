/*
 * Describes a user identity from an outside sign-in source: login id, display name and subject id
 * are required, while groups and roles are optional and default to null.
 */
package com.callazo.green.addonsupport.web.auth;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FederatedIdentity {

	@NotNull
	String getLoginId();

	@NotNull
	String getDisplayName();

	@NotNull
	String getSubjectId();

	@Deprecated(forRemoval = true)
	default @Nullable
	String getRole() {
		return null;
	}

	@Deprecated(forRemoval = true)
	default @Nullable
	String getGroup() {
		return null;
	}

	default @Nullable
	Set<String> getGroups() {
		return null;
	}

	default @Nullable
	Set<String> getRoles() {
		return null;
	}

}
