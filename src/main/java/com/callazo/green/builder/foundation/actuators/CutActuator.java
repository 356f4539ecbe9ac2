/*
 * Contract for cutting entities from a view; caller identifies who triggered it.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public interface CutActuator {
	
	public void cut(final List entitiesToCut, final View view, Object caller);
}
