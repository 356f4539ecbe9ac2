package com.callazo.green.config.foundation;

import com.callazo.green.common.CJProduct;

/**
 * CoreProductEx
 *
 * Holds a replaceable CoreProduct, so that calls to
 *		com.callazo.green.core.main.CoreProduct.*
 *	can go through
 *		CoreProductEx.getCoreProduct().*
 *	and be overridden with setCoreProduct().
 */
public class CoreProductEx
{


	/**
	 * CoreProduct
	 * 
	 *  Product information such as CCN protocol support
	 *  and allowed devices.
	 */
	public interface CoreProduct
	{
		
		public boolean doesCcnProtocol();

		public boolean allowsDevice( String deviceType );
		
		public boolean allowsDevice( String vendor, String deviceType );
		
	}
	
	
    /**
     * CoreProductImplementation
     *
     * Default implementation, delegating to the core product classes.
     */
    private static class CoreProductImplementation implements CoreProduct
    {

    	public boolean doesCcnProtocol()
    	{
    		return ( com.callazo.green.core.main.CoreProduct.doesCcnProtocol() );
    	}

    	
    	public boolean allowsDevice( String deviceType )
    	{
    		// Passes a null vendor, so the single-argument form is the two-argument check with no
    		// vendor.
    		return ( CJProduct.allowsDevice( null, deviceType ) );
    	}
    	
    	
    	public boolean allowsDevice( String vendor, String deviceType )
    	{
    		return ( CJProduct.allowsDevice( vendor, deviceType ) );
    	}
    	
    }
	
	
	/**
	 * A process-wide static shared by every caller, with no synchronization.
	 */
	private static CoreProduct coreProductEx = new CoreProductImplementation();

	
	public static CoreProduct getCoreProduct()
	{
		return ( coreProductEx );
	}
	

	/**
	 * A null argument is stored as given, so a later reset would throw on getClass.
	 */
	public static void setCoreProduct( CoreProduct newCoreProduct )
	{
		coreProductEx = newCoreProduct;
	}

	
	public static void reset()
	{
		// A new default is built only when a replacement is in place; an existing default instance
		// is kept.
		if ( coreProductEx.getClass() != CoreProductImplementation.class )
		{
			coreProductEx = new CoreProductImplementation();
		}
	}
	
}
