/*
 * Decides visibility from one required feature's own supported state, without looking at the
 * payload, and offers copying, equality and hashing on that feature.
 */
package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;

/**
 * Shows a displayed field only when the licence supports the given feature.
 */
public class LicenseCondition implements ConditionallyShownInfo
{
    private Feature requiredSupportedFeature;

    public LicenseCondition(Feature requiredSupportedFeature)
    {
        this.requiredSupportedFeature = requiredSupportedFeature;
    }

    public Feature getRequiredSupportedFeature()
    {
        return requiredSupportedFeature;
    }

    @Override
    public boolean isShown(ConditionalPayload conditionalPayload)
    {
        // The payload is never read; a null feature hides the field, otherwise the answer is
        // whatever isSupported returns at the time of the call.
        return requiredSupportedFeature != null && requiredSupportedFeature.isSupported();
    }

    @Override
    public ConditionallyShownInfo copy()
    {
        return new LicenseCondition(requiredSupportedFeature);
    }

    public boolean equals(Object that)
    {
        // Features are compared by reference with ==, and hashCode returns 0 for a null feature so
        // two null-feature conditions agree.
        return that instanceof LicenseCondition && ((LicenseCondition) that).requiredSupportedFeature == requiredSupportedFeature;
    }

    public int hashCode()
    {
        return requiredSupportedFeature == null ? 0 : requiredSupportedFeature.hashCode();
    }

    public String toString()
    {
        return "LicenseCondition[" + requiredSupportedFeature + "]";
    }
}
