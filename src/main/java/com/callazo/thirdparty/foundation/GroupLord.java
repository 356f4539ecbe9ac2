package com.callazo.thirdparty.foundation;

/**
 * Decides membership of discovered objects in a group.
 */
public interface GroupLord
{
	/*
	 * Returns true if the given DiscoveredObject is part of the group.
	 */
	boolean isInGroup(DiscoveredObject discoveredObject);
}
