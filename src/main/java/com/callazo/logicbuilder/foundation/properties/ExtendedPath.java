/*
 * Adds a GQL search expression to a displayable path; the second constructor copies another
 * extended path through its getters, and the third wraps any PathWithDisplayName, keeping its
 * display name key.
 */
package com.callazo.logicbuilder.foundation.properties;

/**
 * An extended path includes a Graph Query Language (GQL) search expression
 *
 */
public class ExtendedPath extends PathWithDisplayNameInstance {

	/**
	 * Not part of equals or hashCode, so paths differing only in this expression compare equal.
	 */
	private String gqlExpression;
	
	public ExtendedPath(String path, String attribute, String displayNameKey, String gqlExpression) {
		super(path, attribute, displayNameKey);
		this.gqlExpression = gqlExpression;
	}
	
	public ExtendedPath(ExtendedPath other) {
		this(other.getPath(), other.getAttribute(), other.getDisplayNameKey(), other.getGqlExpression());
	}

	public ExtendedPath(PathWithDisplayName path, String gqlExpression) {
		super(path, path.getDisplayNameKey());
		this.gqlExpression = gqlExpression;
	}
	
	public String getGqlExpression() {
		return gqlExpression;
	}
	

}
