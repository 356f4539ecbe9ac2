/*
 * Contract for copying a list of entities taken from a given view.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public interface CopyActuator {
	
	public void copy(final List entitiesToCopy, final View view);
}
