/*
 * Process-wide entry point to the color cache. A static singleton, created when the class
 * initializes, exposes the equipment cache, segmenter, group-id calculator and retriever factory,
 * and forwards build and stale-processing calls to its ColorCacheBuilder. getNewInstance and
 * destroy interrupt the builder threads and replace the singleton, so any caller still holding the
 * old reference keeps the old manager and its cache.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJTrace;

import java.util.Date;

/**
* This class is the interface used by clients to access the Time Machine color cache
*/
public class ColorCacheManager
{   
	private static final CJTrace trace = new CJTrace(ColorCacheManager.class);
	/**
	 * This runs during class initialization, and the factory reads from TimeMachineMain's config
	 * context, so that context must be available before the first use of this class.
	 */
	private static ColorCacheManager  instance = ColorCacheFactory.create(); 
	private ColorCacheBuilder cacheBuilder       = null;	
	private ColorPrimeEquipmentCache cache     = null;
	private ColorPrimeGroupIdCalculator<String> groupIdCalculator = null;
	private ColorRequestSegmenter requestSegmenter = null;
	private ColorPrimeRetrieverFactory retrieverFactory = null;
	private Date creationTime = null;
	
	/*
	 * hide constructor
	 */
	protected ColorCacheManager(Date creationTime)
	{
		this.creationTime = creationTime;
	}

	/*
	 * Singleton accessor
	 */
	public static ColorCacheManager getInstance()
	{
        // The lock is taken on whichever manager is current at the time of the call; after a
        // replacement, later callers lock the new object.
        synchronized(instance) {
		    return instance;
        }
	}

	/**
	 * Interrupt threads currently running and create a new ColorCacheManager.
	 */
	public static ColorCacheManager getNewInstance() 
	{
        synchronized(instance) {
        	// The old builder's threads are interrupted before the new manager is created, so they
        	// do not keep working against a cache that is being replaced.
        	instance.cacheBuilder.interruptThreads();
        	instance = ColorCacheFactory.create();
        	return instance;
        }
	}

	void registerEquipmentChangeListener()
	{
		this.cacheBuilder.registerEquipmentChangeListener();
	}
	
	/**
	 * Interrupt current threads and replace the current instance with a new one
	 */
	public ColorCacheManager destroy()
	{
		/*
		 * Unregister change listener so threads do not restart while terminating jobs
		 */
		cacheBuilder.unregisterEquipmentChangeListener();
        synchronized(instance) {
        	instance.cacheBuilder.interruptThreads();
        	if (trace.detail)
        		trace.info("Destroying color cache component with manager hash: " + this.hashCode());
        	// Only the static field is reassigned; this object keeps its own builder and cache
        	// references.
        	instance = ColorCacheFactory.create();
        	return instance;
        }		
	}

	
	void setCache(ColorPrimeEquipmentCache cache)
	{
		this.cache = cache;
	}

	
	/*
	 * get the time machine cache instance
	 */
	public ColorPrimeEquipmentCache getCache()
	{
		return this.cache;
	}
	
	
	ColorCacheBuilder getBuilder()
	{
		return this.cacheBuilder;
	}


	public void buildAll()
	{
		// Passing false runs a full build without the registration step that
		// buildAllWithRegistration requests.
		this.cacheBuilder.buildAll(false);
	}
	
	public void buildAllWithRegistration()
	{
		this.cacheBuilder.buildAll(true);
	}

	
	void setCacheBuilder(ColorCacheBuilder builder)
	{
		this.cacheBuilder = builder;
	}

	
	public ColorPrimeGroupIdCalculator<String> getGroupIdCalculator() 
	{
		return groupIdCalculator;
	}


	public void setGroupIdCalculator(ColorPrimeGroupIdCalculator<String> groupIdCalculator) 
	{
		this.groupIdCalculator = groupIdCalculator;
	}


	public ColorRequestSegmenter getRequestSegmenter() 
	{
		return requestSegmenter;
	}

	
	public ColorPrimeRetrieverFactory getRetrieverFactory()
	{
		return this.retrieverFactory;
	}
	
	public void setRetrieverFactory(ColorPrimeRetrieverFactory retrieverFactory)
	{
		this.retrieverFactory = retrieverFactory;
	}

	public void setRequestSegmenter(
			ColorRequestSegmenter requestSegmenter) 
	{
		this.requestSegmenter = requestSegmenter;
	}

	
	public void markAddCacheDeviceStale(ColorCacheDeviceAddress cacheDeviceAddr) 
	{
		// Delegates to the builder, which owns the staleness bookkeeping for cache devices.
		cacheBuilder.markAddCacheDeviceStale(cacheDeviceAddr);
	}

	
	public void processStaleCacheEntries() 
	{
		cacheBuilder.processStaleCacheEntries();
	}

	
	public Date getCreationTime() 
	{
		return creationTime;
	}
	
	public boolean isBuildAllInProcess()
	{
		return cacheBuilder.isBuildAllInProcess();
	}
	
	/*
	 * methods for tests only (not supported!)
	 */
	
	public ColorCacheBuilder test_GetBuilder()
	{
		return this.cacheBuilder;
	}


}
