package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * Produces a string value for a node (fixed text, an attribute...), used by matchers and processors.
 */
public interface Valuator
{
    /**
     * May give null; ValuatorList skips null values when joining several.
     */
    public String getValue(CoreNode node);
}
