/*
 * An Evaluator that also manages receptacles built from a ReceptacleDefinition. It can create
 * them, look them up (optionally with a recursive search) and remove them.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.Evaluator;

public interface GeneratorAssistant extends Evaluator
{
	Receptacle instantiateReceptacle( ReceptacleDefinition receptacleDefinition );
	Receptacle retrieveReceptacle( ReceptacleDefinition receptacleDefinition, final boolean maySearchRecursively );
	void removeReceptacle( Receptacle receptacle );
}
