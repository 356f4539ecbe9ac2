/*
 * Resets the shared device and object cache after any write it is registered for, ignoring the
 * key, node, attribute, old value and action.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.NodeAttribute;

public class DeviceAliasPostWriteHandler implements PostWriteHandler
{
	public static final String DEVICE_ALIAS_CHANGE_POST_WRITE_HANLDER_KEY = "device_alias_change";

	public void postWrite(String aHandlerKey, CoreNode node, NodeAttribute na, String oldValue, String action)
	{
		// any change to a device alias invalidates the cache
		DeviceAndObjectCache.resetCache();
	}
}
