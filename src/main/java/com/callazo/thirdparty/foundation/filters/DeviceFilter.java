/*
 * Decides whether a discovered device passes; BasicFilter implements it using the given
 * VisibilityLord.
 */
package com.callazo.thirdparty.foundation.filters;

import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.VisibilityLord;

public interface DeviceFilter
{
	boolean matches(DiscoveredDevice device, VisibilityLord visibilityLord);
}
