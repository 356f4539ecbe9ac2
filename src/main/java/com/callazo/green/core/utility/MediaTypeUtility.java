package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;

public class MediaTypeUtility
{

	// currently the same list used by isMacDisplayLarge()
	public static boolean isFastMediaType(MediaType type)
	{
		// Keep this set in step with isMacDisplayLarge, which lists the same four types.
		return (MediaType.ETHERNET == type || MediaType.BACNET_IP == type || MediaType.BACNET_IPV6 == type ||  MediaType.BACNET_SC == type);
	}
	
	static boolean isMultiProgramIPbasedBHWD(MediaType type)
	{
		return MediaType.BACNET_IP == type || MediaType.BACNET_IPV6 == type || MediaType.BACNET_SC == type ;
	}

	public static boolean isMacDisplayLarge(MediaType type)
	{
		return (MediaType.BACNET_IP == type || MediaType.BACNET_IPV6 == type || MediaType.ETHERNET == type || MediaType.BACNET_SC == type);
	}

	/**
	 * These networks are considered to be the primary local network for the supervisory devices and will not be routed.
	 *
	 * @return true for primary networks.
	 */
	public static boolean isPrimaryNetwork(MediaType type)
	{
		// The same set as isMultiProgramIPbasedBHWD. ETHERNET is not included.
		return MediaType.BACNET_IP == type || MediaType.BACNET_IPV6 == type || MediaType.BACNET_SC == type;
	}

}
