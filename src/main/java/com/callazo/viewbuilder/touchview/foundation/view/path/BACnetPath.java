/*
 * Holds a BACnet path string plus a per-use index that starts at -1 and resets to -1. Jackson
 * writes the string under the name "mbPath" and records the concrete class in an "@class"
 * property, and getIndex is marked JsonIgnore. equals and hashCode skip the index, so two paths
 * with the same string match whatever their indexes. Validity checking is delegated to
 * ExpressionParser's BACnet rule.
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
public class BACnetPath implements Path {
	private static final int INDEX_RESET_VALUE = -1;

	@JsonProperty("mbPath")
	private String path;
	private int index = INDEX_RESET_VALUE;
	
	public BACnetPath() {
		// DO NOTHING
	}
	
	// Copies only the string from a Path of any implementation, so a GQLPath's text carries over
	// but its index does not. A null argument leaves the path null.
	public BACnetPath(Path path) {
		if (path != null) {
			this.path = path.getPath();
		}
	}
	
	public BACnetPath(String bacnetPath) {
		path = bacnetPath;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public boolean hasPath() {
		// Whitespace-only text counts as no path here: "  " gives false, while isPopulated returns
		// true for it.
		return getPath() != null && !getPath().trim().isEmpty();
	}
	
	@Override
	public void setPath(String path) {
		this.path = path;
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
		return ExpressionParser.isValidBACnetExpression(path);
	}
	
    @Override
    public boolean equals(Object that) {
        // Reflection compares every field except index, which keeps equals consistent with the
        // hashCode below.
        return EqualsBuilder.reflectionEquals(this, that, new String[]{"index"});
    }
    
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[]{"index"});
    }
	
	@Override
	public String toString() {
		return "BACnetPath [path: " + path + "]";
	}

	@Override
	public boolean isPopulated() {
		// Unlike hasPath, this does not trim, so only null or "" give false.
		return ((path != null) && (!path.isEmpty()));
	}
}
