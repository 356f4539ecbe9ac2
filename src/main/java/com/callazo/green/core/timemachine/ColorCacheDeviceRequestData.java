/*
 * Holds the request plan for one cache device: its device-id entries with their program leaf
 * entries, the max APDU size, the time zone, the retriever and a stale timestamp. Segmented
 * request buffers and segmented entry lists are built lazily from the flattened leaf entries by
 * the manager's shared segmenter, and are kept until they are reinitialized. equals, hashCode and
 * compareTo rest only on the cache address, so instances act as map keys whatever their content.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.commbase.Buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ColorCacheDeviceRequestData implements Comparable
{	
	private String groupId;
	private ColorCacheDeviceAddress cacheId;	
	private ColorPrimeRetriever fieldRetriever;
	private int maxApduSize;
	private TimeZone cacheTimeZone    = TimeZone.getDefault();
	private List<Buffer> segmentedColorPrimeRequestBuffers;
	private List<ColorPrimeDeviceIdEntry> colorPrimeDeviceList;
	private List<List<ColorPrimeProgEntry>> segmentedProgEntries;
	/**
	 * New instances start out stale, stamped with their creation time; only clearStale sets 0,
	 * which isStale reads as not stale.
	 */
	private long staleTime = System.currentTimeMillis();
		
	/*
	 * constructor
	 */
	public ColorCacheDeviceRequestData(String groupId,
							  	       ColorCacheDeviceAddress cacheId, 
							  	       int maxApduSize,
							  	       ColorPrimeRetriever fieldRetriever,
							  	       TimeZone cacheTimeZone)
	{
		this.groupId      = groupId;
		this.cacheId      = cacheId;
		this.fieldRetriever = fieldRetriever;
		this.maxApduSize  = maxApduSize;
		segmentedColorPrimeRequestBuffers = new ArrayList<Buffer>();
		colorPrimeDeviceList = new ArrayList<ColorPrimeDeviceIdEntry>();
		segmentedProgEntries = new ArrayList<List<ColorPrimeProgEntry>>();
		this.cacheTimeZone     = cacheTimeZone;
	}
	
	
	/*
	 * Constructor with default group id, APDU size, retriever and time zone
	 */
	public ColorCacheDeviceRequestData(ColorCacheDeviceAddress cacheId)
	{
		// The defaults are group "0", an APDU size of 480, no retriever (so getFieldRetriever
		// returns null) and the system default time zone.
		this("0",                         // groupId
			 cacheId,
			 480,
			 null,
			 TimeZone.getDefault());
	}
	
	
	/**
	 * Mark this device data as stale.
	 */
	public void markStale()
	{
		staleTime = System.currentTimeMillis();
	}

    public void markStale(long timeInMillis)
    {
        // Passing 0 here has the same effect as clearStale.
        staleTime = timeInMillis;
    }

	/**
	 * Clear stale time.
	 */
	public void clearStale()
	{
		staleTime = 0;
	}

    public long getStaleTime()
    {
        return staleTime;
    }

	boolean isStale()
	{
		// Any nonzero timestamp counts as stale, whether it was set by markStale or at
		// construction.
		return staleTime != 0;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public ColorCacheDeviceAddress getCacheId() {
		return cacheId;
	}
	
	
	public int getMaxApduSize() {
		return maxApduSize;
	}

	
	public TimeZone getCacheTimeZone()
	{
		return cacheTimeZone;
	}
	
	public ColorPrimeRetriever getFieldRetriever()
	{
		return this.fieldRetriever;
	}
	
	 
	public ColorPrimeDeviceIdEntry getColorPrimeDeviceIdEntry(String deviceId)
	{
		// A probe entry is built with -1 as its response id, and indexOf matches it through
		// ColorPrimeDeviceIdEntry.equals. The result is a linear scan that returns null when no
		// entry matches.
		int index = this.colorPrimeDeviceList.indexOf(new ColorPrimeDeviceIdEntry(deviceId, -1));
		return (index > -1) ? this.colorPrimeDeviceList.get(index) : null;
	}

	public void add(ColorPrimeDeviceIdEntry deviceIdEntry) 
	{
		this.colorPrimeDeviceList.add(deviceIdEntry);
	}

	
	/*
	 * get all leaves of a cache request data
	 */
	public List<ColorPrimeProgEntry> getFlattenedProgramEntries()
	{
		List<ColorPrimeProgEntry> flattenedProgEntryList = new ArrayList<ColorPrimeProgEntry>();
		for (int i = 0; i < this.colorPrimeDeviceList.size(); i++) {
			ColorPrimeDeviceIdEntry deviceEntry = this.colorPrimeDeviceList.get(i);
			// The result keeps device-list order, then each device's own equipment order, and the
			// segmenters receive it in that order.
			flattenedProgEntryList.addAll(deviceEntry.getColorPrimeEquList());
		}
		return flattenedProgEntryList;
	}



	public int numDevices()
	{
		return colorPrimeDeviceList != null ? colorPrimeDeviceList.size() : 0;
	}


	/*
	 * test if two objects of this type are equal.
	 * Note: equality is solely dependant on equality of the cacheId class instances
	 */
	@Override
	public boolean equals(Object that)
	{
		if (this == that) return true;
		if (that == null || (getClass() != that.getClass())) return false;
		
		ColorCacheDeviceRequestData thatLikeThis = (ColorCacheDeviceRequestData) that;
		// This is a null-safe comparison: two instances with null cacheIds are equal.
		if (cacheId != null ? !cacheId.equals(thatLikeThis.cacheId) : (thatLikeThis.cacheId != null)) return false;
		
		return true;
	}


	@Override
	public int hashCode()
	{
		return cacheId != null ? cacheId.hashCode() : 0;
	}


	public List<ColorPrimeDeviceIdEntry> getColorPrimeDeviceList()
	{
		return this.colorPrimeDeviceList;
	}


	public List<Buffer> getSegmentedColorPrimeRequestBuffers()
	{
		synchronized(this) {
		    // An empty list serves as the "not built" marker, so if segmentation yields an empty
		    // list, the next call segments again.
		    if (this.segmentedColorPrimeRequestBuffers.size() == 0) {
			    ColorRequestSegmenter segmenter = ColorCacheManager.getInstance().getRequestSegmenter();
			    this.segmentedColorPrimeRequestBuffers =
					          segmenter.getAsnBufferList(getFlattenedProgramEntries(), getMaxApduSize());
		    }
		}
		// The live list is returned rather than a copy, so every caller shares the same instance.
		return this.segmentedColorPrimeRequestBuffers;
	}


	public List<List<ColorPrimeProgEntry>> getSegmentedProgEntries()
	{
        synchronized(this) {
		    if (this.segmentedProgEntries.size() == 0) {
			    ColorRequestSegmenter segmenter = ColorCacheManager.getInstance().getRequestSegmenter();
			    this.segmentedProgEntries =
				    	          segmenter.getColorPrimeProgEntryListList(getFlattenedProgramEntries(), getMaxApduSize());
		    }
        }
		return this.segmentedProgEntries;
	}
	
	
	/*
	 * initialize segmented color prime request buffers
	 */
	private void initializeSegmentedColorPrimeRequestBuffers()
	{
        synchronized(this) {
       	    // Clearing first makes the getter rebuild the list from the current leaf entries
       	    // instead of returning the cached one.
       	    this.segmentedColorPrimeRequestBuffers.clear();
       	    getSegmentedColorPrimeRequestBuffers();
        }
	}

	
	/*
	 * initialize segmented program entry list list
	 */	
	private void initializeSegmentedProgEntrie()
	{
        synchronized(this) {
		    this.segmentedProgEntries.clear();
		    getSegmentedProgEntries();
        }
	}
	
	
	/*
	 * initialize all request segmentation lists
	 */
	protected void initializedSegmentedLists()
	{
        // Holding the monitor across both rebuilds stops concurrent getters from seeing one list
        // refreshed and the other not yet; the nested locks on the same object are reentrant.
        synchronized(this) {
		    initializeSegmentedColorPrimeRequestBuffers();
		    initializeSegmentedProgEntrie();
        }
	}


	@Override
	public int compareTo(Object that)
	{
		/*
		 * Reverse the comparison
		 */
		ColorCacheDeviceRequestData thatLikeThis = (ColorCacheDeviceRequestData)that;
		// The arguments are swapped, so sorting is descending by hash code. For example, hashes 3
		// and 7 sort as 7 then 3, and different addresses with equal hashes compare as 0.
		return Integer.compare(thatLikeThis.hashCode(), this.hashCode());
	}

}
