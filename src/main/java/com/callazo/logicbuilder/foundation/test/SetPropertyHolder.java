/*
 * Holds one property assignment for a test, with no setters: the target path, the new value as
 * text, the value set it applies to, and whether the assignment is expected to fail. Every
 * convenience constructor chains down to the first one.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class SetPropertyHolder {
	private Path path;
	private String newValue;
	private ValueSetIdentifier valueSetIdentifier;
	private boolean expectedError;

	public SetPropertyHolder(boolean expectedError, Path path, String newValue, ValueSetIdentifier valueSetIdentifier) {
		this.expectedError = expectedError;
		this.path = path;
		this.newValue = newValue;
		this.valueSetIdentifier = valueSetIdentifier;
	}

	/**
	 * Builds the Path from a path string and an attribute name through PathInstance.
	 */
	public SetPropertyHolder(boolean expectedError, String path, String attribute, String newValue, ValueSetIdentifier valueSetIdentifier) {
		this(expectedError, new PathInstance(path, attribute), newValue, valueSetIdentifier);
	}

	/**
	 * Assumes the assignment succeeds, so expectedError is false.
	 */
	public SetPropertyHolder(String path, String attribute, String newValue, ValueSetIdentifier valueSetIdentifier) {
		this(false, path, attribute, newValue, valueSetIdentifier);
	}

	public SetPropertyHolder(Path path, String newValue, ValueSetIdentifier valueSetIdentifier) {
		this(false, path, newValue, valueSetIdentifier);
	}

	public String getNewValue() {
		return newValue;
	}

	public Path getPath() {
		return path;
	}

	public boolean isExpectedError() {
		return expectedError;
	}

	public ValueSetIdentifier getValueSetIdentifier() {
		return valueSetIdentifier;
	}

	/**
	 * Example: a path printing as x, value "5" and identifier v give "x = 5 (v)"; expectedError is
	 * left out.
	 */
	public String toString() {
		return path + " = " + newValue + " (" + valueSetIdentifier + ")";
	}

}
