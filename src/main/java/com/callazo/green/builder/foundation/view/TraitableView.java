/*
 * Declares access to a view's trait directors, looked up per trait class, and to their overall
 * director.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.entities.traits.TraitDirector;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;

public interface TraitableView
{
	public TraitDirector getTraitDirector(Class traitClass);
	public TraitDirectorsDirector getTraitDirectorsDirector();
}
