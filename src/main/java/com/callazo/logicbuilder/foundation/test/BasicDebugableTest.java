/*
 * Base for multi-step debuggable tests: subclasses register steps with add, and getNextStep hands
 * each one out once in insertion order, returning null when none remain.
 */
package com.callazo.logicbuilder.foundation.test;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicDebugableTest implements DebugableTest {
	private List<DebugableTestStep> steps = new ArrayList<DebugableTestStep>();
	/**
	 * Index of the next step to hand out; nothing in this class resets it.
	 */
	private int currentStep = 0;

	protected void add(DebugableTestStep step) {
		steps.add(step);
	}

	public DebugableTestStep getNextStep() {
		if (currentStep >= steps.size()) {
			return null;
		}
		DebugableTestStep step = steps.get(currentStep);
		currentStep++;
		return step;
	}
	
	public boolean hasNextStep() {
		return currentStep < steps.size();
	}

}
