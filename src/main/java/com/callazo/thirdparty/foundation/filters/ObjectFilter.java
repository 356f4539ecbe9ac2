/*
 * Single-method contract that decides whether a discovered object passes, given the visibility
 * state.
 */
package com.callazo.thirdparty.foundation.filters;

import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.VisibilityLord;

public interface ObjectFilter {
    public boolean matches(DiscoveredObject discoveredObject, VisibilityLord visibilityLord);
}
