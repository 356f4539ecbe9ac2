/*
 * One test action, run with the foundation creator and UI access.
 */
package com.callazo.logicbuilder.foundation.test;

public interface DebugableTestStep {
	public void execute(TestFoundationCreator creator, DebugableTestUIInteraction uiInteraction);
}
