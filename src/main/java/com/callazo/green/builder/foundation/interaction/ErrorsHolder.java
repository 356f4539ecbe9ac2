/*
 * Accumulates errors so a caller can add, reset, list and test for them.
 */
package com.callazo.green.builder.foundation.interaction;

import java.util.List;

public interface ErrorsHolder
{
	public List<Error> getErrors();
	public void addError(Error err);
	public void addIfUniqueError(Error err);
	public void clear();
	public boolean hasErrors();
}
