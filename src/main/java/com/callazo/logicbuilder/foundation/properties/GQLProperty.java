package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A GQL property contains a Property path with associated attribute tag and optionally a Graph Query Language (GQL)
 * search expression. See {@link com.callazo.logicbuilder.foundation.interfaces.Path}
 * for details.
 *
 */
public class GQLProperty {
	/**
	 * Public and mutable, so the getters do not guard these values; either may be changed or null
	 * at any time.
	 */
	public String gqlExpression;
	public Path path;

	public GQLProperty(String gqlExpression, String path, String attributeTag) {
		this.gqlExpression = gqlExpression;
		// Wraps the raw path and attribute tag in a new PathInstance, with no parsing of the path
		// string.
		this.path = new PathInstance(path, attributeTag);
	}
	
	public GQLProperty(String gqlExpression, Path path) {
		this.gqlExpression = gqlExpression;
		this.path = path;
	}

	/**
	 * Gets the graph query language (GQL) search expression associated with this property.
	 * @return GQL search expression or null
	 */
	public String getGqlExpression() {
		return gqlExpression;
	}

	/**
	 * Gets the property path
	 * @return property path
	 */
	public Path getPath() {
		return path;
	}
	
	public String toString() {
		return "GQL: " + gqlExpression + " Path: " + path;
	}

	/**
	 * Return true if this GQL property has a Graph Query Language (GQL) expression contained in it.
	 * @return  {@code true} if this GQL property has a Graph Query Language (GQL) expression contained in it,
	 * 			otherwise {@code false}
	 */
	public boolean hasGQL() {
		// An empty expression counts the same as null, so a blank GQL string is treated as absent.
		return gqlExpression != null && !"".equals(gqlExpression) ;
	}
}
