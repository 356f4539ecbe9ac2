/*
 * Holds a microblock path string plus a per-use index, following the same Jackson layout and index
 * rules as BACnetPath. It also treats the text after the last '/' as a property name.
 * fetchBasePath strips that last segment to address the block itself, and
 * hasMicroblockPresentValuePath tests for a trailing "/present_value". Validity checking is
 * delegated to ExpressionParser's GQL rule.
 */
package com.callazo.viewbuilder.touchview.foundation.view.path;

import com.callazo.green.common.ExpressionParser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@JsonPropertyOrder({"index", "path"})
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class GQLPath implements Path {
	private static final int INDEX_RESET_VALUE = -1;
	public static final char PATH_SEPARATOR = '/';
	// Concatenating the char with the string gives "/present_value".
	public static final String PRESENT_VALUE = PATH_SEPARATOR + "present_value";

	@JsonProperty("mbPath")
	private String path;
	private int index = INDEX_RESET_VALUE;
	
	public GQLPath() {
		// DO NOTHING
	}
	
	public GQLPath(Path path) {
		if (path != null) {
			this.path = path.getPath();
		}
	}
	
	public GQLPath(String microblockPath) {
		this.path = microblockPath;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	// Instance shortcut that runs the static form below on this path.
	public String fetchBasePath() {
		return fetchBasePath(this);
	}
	
	/**
	 * Create a base microblock path from a microblock property path.
	 * @param gqlPath {@link GQLPath} A microblock property path.
	 * @return {@link String} A microblock path that points to the block.
	 */
	public static final String fetchBasePath(GQLPath gqlPath) {
		// A null argument or a null path string gives null, not an empty string.
		if (gqlPath != null && gqlPath.getPath() != null) {
			String microblockPath = gqlPath.getPath();
			// Cut at the last separator; without one the whole path is kept
			int startOfPropertyIndex = microblockPath.lastIndexOf(PATH_SEPARATOR);
			if (startOfPropertyIndex == -1) {
				startOfPropertyIndex = microblockPath.length();
			}
			// For "a/b/present_value" the last '/' is at index 3, which gives "a/b". "a/b/" also
			// gives "a/b", and "/x" gives an empty string.
			return microblockPath.substring(0, startOfPropertyIndex);
		}
		return null;
	}
	
	@Override
	public boolean hasPath() {
		return getPath() != null && !getPath().trim().isEmpty();
	}
	
	public boolean hasMicroblockPresentValuePath() {
		boolean hasMicroblockPath = hasPath();
		if (hasMicroblockPath) {
			// This is a plain suffix test, so "x/present_value" and "/present_value" match but
			// "x/present_value/" does not. Null or blank paths are already rejected by hasPath.
			return getPath().endsWith(PRESENT_VALUE);
		}
		return false;
	}
	
	@Override
	public void setPath(String microblockPath) {
		this.path = microblockPath;
	}
	
	@Override
	@JsonIgnore
	public int getIndex() {
		return index;
	}
	
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public void resetIndex() {
		index = INDEX_RESET_VALUE;
	}
	
	@Override
	@JsonIgnore
	public boolean isValidPath() {
		return ExpressionParser.isValidGQLExpression(path);
	}
	
    @Override
    public boolean equals(Object that) {
        // The index is excluded, so paths that differ only by index are equal and hash alike.
        return EqualsBuilder.reflectionEquals(this, that, new String[]{"index"});
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[]{"index"});
    }
	
	@Override
	public String toString() {
		return "GQLPath [path: " + path + "]";
	}

	@Override
	public boolean isPopulated() {
		// Does not trim, so whitespace-only text counts as populated even though hasPath rejects
		// it.
		return ((path != null) && (!path.isEmpty()));
	}
}
