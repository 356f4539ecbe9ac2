/*
 * A test that yields its steps one at a time for debugging.
 */
package com.callazo.logicbuilder.foundation.test;

public interface DebugableTest  {
	public DebugableTestStep getNextStep();
	
	public boolean hasNextStep();
}
