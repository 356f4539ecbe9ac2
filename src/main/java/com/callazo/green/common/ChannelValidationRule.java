/*
 * Refuses to open a system whose product family conflicts with the running product, by throwing
 * RestrictedSystemAccessException. assertChannelIsValid picks a branch by the running family and
 * uses two predicates to classify the channel's family.
 */
package com.callazo.green.common;

public class ChannelValidationRule
{
	public static void assertChannelIsValid(CJProduct.Family channel) throws RestrictedSystemAccessException
	{
		// Always allow the app loader
		CJProduct.Product product = CJProduct.getProduct();
		if (CJProduct.Product.APPLOADER == product)
		{
			return;
		}

		CJProduct.Family productFamily = CJProduct.getFamily();
		// WebCTRL rejects iVu channels only without SuperSet support. Families not listed here,
		// such as IVU_PLUS, accept every channel.
		if (productFamily == CJProduct.Family.WEBCTRL && !Feature.SuperSet.isSupported())
		{
			if (isSystem_iVu(channel))
			{
				throw new RestrictedSystemAccessException("iVu system cannot be open in WebCTRL.");
			}
		}
		else if (productFamily == CJProduct.Family.IVU_PRO)
		{
			if (isSystem_WebCTRL(channel))
			{
				throw new RestrictedSystemAccessException("WebCTRL system cannot be open in iVu Pro.");
			}
		}
		else if (productFamily == CJProduct.Family.OEMCTRL)
		{
			if (isSystem_WebCTRL(channel))
			{
				throw new RestrictedSystemAccessException("WebCTRL system cannot be open in this product.");
			}
			if (isSystem_iVu(channel))
			{
				throw new RestrictedSystemAccessException("iVu system cannot be open in this product.");
			}
		}
		else if (productFamily == CJProduct.Family.SITESCAN)
		{
			if (isSystem_WebCTRL(channel))
			{
				throw new RestrictedSystemAccessException("WebCTRL system cannot be open in SiteScan.");
			}

			if (isSystem_iVu(channel))
			{
				throw new RestrictedSystemAccessException("iVu system cannot be open in SiteScan.");
			}
		}
	}

	private static boolean isSystem_iVu(CJProduct.Family channel)
	{
		// Both iVu families count here, so an iVu Pro product still opens IVU_PLUS channels. A
		// null channel matches neither predicate and passes.
		return channel == CJProduct.Family.IVU_PLUS || channel == CJProduct.Family.IVU_PRO;
	}

	private static boolean isSystem_WebCTRL(CJProduct.Family channel)
	{
		return channel == CJProduct.Family.WEBCTRL;
	}
}
