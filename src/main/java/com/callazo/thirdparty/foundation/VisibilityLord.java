package com.callazo.thirdparty.foundation;

/**
 * Decides which discovered objects and devices appear in user visible lists; filters skip this
 * check when showing hidden items.
 */
public interface VisibilityLord
{
	/**
	 * Given a DiscoveredObject should it be included in the user visible lists.
	 * @param discoveredObject
	 * @return true to be visible.
	 */
	public boolean isVisible(DiscoveredObject discoveredObject);

	/**
	 * Given a DiscoveredDevice should it be included in the user visible lists.
	 * @param discoveredDevice
	 * @return true to be visible.
	 */
	public boolean isVisible(DiscoveredDevice discoveredDevice);
}
