/*
 * Resolves a path to display text for a value set and exposes a reference name; paint receives it.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public interface Evaluator
{
    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier);

    public String getReferenceName();
}
