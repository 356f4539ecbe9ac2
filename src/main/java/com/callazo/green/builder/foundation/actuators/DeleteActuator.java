/*
 * Contract for deleting entities from a view; addUndo chooses whether an undo step is recorded.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.view.View;

import java.util.List;

public interface DeleteActuator {
	String descriptorKey = "event-descriptor.delete";	
	public void delete(final List entitiesToDelete, final View view, final Object contextInfo, final boolean addUndo);
}
