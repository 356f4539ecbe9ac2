/*
 * Marks a view that exposes the resource director it relies on.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.entities.ResourceDirector;

public interface ResourceDependentView
{
	public ResourceDirector getResourceDirector();
}
