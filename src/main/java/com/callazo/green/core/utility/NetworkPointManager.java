package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.FilteredCollectionTreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkPointManager
{
	private static final CJTrace trace = new CJTrace(NetworkPointManager.class);

	private static final String COM_ENABLED_NODE = "com_enabled";

	// a list of points whose URL can be edited
	private List<CoreNode> editableNetworkPoints; 
	// a list of points whose URL cannot be edited
	private List<CoreNode> readonlyNetworkPoints;
	// a list of all network points
	private List<CoreNode> allNetworkPoints;
	
	// use this if to filter out points with no URL
	boolean filterEmptyPaths = false;
	// use this if the present_value element is needed for each point
	boolean uploadFieldValues = false;
	
	/**
	 * Lists stay null with this constructor until initializePointLists runs, so getters before
	 * that return null.
	 */
	CoreEquipmentNode equipment;
	
	/**
	 * Instantiate a NetworkPointManager.
	 * Use this constructor to get all the points for an equipment. 
	 * 
	 * @param equipment Equipment to find points for.
	 */
	public NetworkPointManager(CoreEquipmentNode equipment)
	{
		this.equipment = equipment;
	}

	/**
	 * No equipment: initializePointLists leaves the lists empty.
	 */
	public NetworkPointManager()
	{
		editableNetworkPoints = new ArrayList<>(); 
		readonlyNetworkPoints = new ArrayList<>();
		allNetworkPoints = new ArrayList<>();
	}

	public CoreEquipmentNode getEquipment()
	{
		return equipment;
	}
	
	public void setUploadFieldValues(boolean uploadFieldValues)
	{
		this.uploadFieldValues = uploadFieldValues;
	}
	
	public void setFilterEmptyPaths(boolean filterEmptyPaths)
	{
		this.filterEmptyPaths = filterEmptyPaths;
	}
	
	// getter/setter methods
	public List<CoreNode> getReadOnlyPoints() {
		return readonlyNetworkPoints;
	}

	public List<CoreNode> getReadOnlyUrls() {
		List<CoreNode> urls = new ArrayList<>();
		
		for (CoreNode point : readonlyNetworkPoints) {
			// May add null when a point has no primary address node.
			urls.add (getUrlNode(point));
			
			CoreNode secondaryUrl = getSecondUrlNode(point);
			if(secondaryUrl != null)
				urls.add(secondaryUrl);
		}
		
		return urls;
	}
	
	public List<CoreNode> getEditablePoints() {
		return editableNetworkPoints;
	}

	public List<CoreNode> getEditableUrls() {
		List<CoreNode> urls = new ArrayList<>();
		
		for (CoreNode point : editableNetworkPoints) {
			urls.add(getUrlNode(point));
			
			CoreNode secondaryUrl = getSecondUrlNode(point);
			if(secondaryUrl != null)
				urls.add(secondaryUrl);
		}
		
		return urls;
	}
	
	public List<CoreNode> getNetworkPoints() {
		return allNetworkPoints;
	}
	
	public List<CoreNode> getUrls() {
		List<CoreNode> urls = new ArrayList<>();
	
		for (CoreNode point : allNetworkPoints) {
			urls.add(getUrlNode(point));
			
			CoreNode secondaryUrl = getSecondUrlNode(point);
			if(secondaryUrl != null)
				urls.add(secondaryUrl);
		}
		return urls;
	}
	
	/**
	 * Returns true if the URL address behind the current CoreNode is editable.
	 * 
	 * @param point
	 * @return
	 */
	public boolean isUrlEditable(CoreNode point) {
		CoreNode addrNode = getUrlNode(point);
		if (addrNode != null)
			return addrNode.hasEditPriv() && !addrNode.getIsReadOnly();
		else 
			return false;
	}

	/**
	 * Returns the String value of the URL address that is behind the point
	 * @param point
	 * @return
	 * @throws CJDataValueException
	 */
	public String getUrl(CoreNode point) throws CJDataValueException {
		CoreNode addrNode = getUrlNode(point);
		if (addrNode != null)
			return addrNode.getValueString();
		else 
			throw new CJDataValueException("Could not get URL value for " + point);
	}

	/**
	 * Sets the String value of the URL address that is behind the point to url value.
	 * 
	 * @param point
	 * @param url
	 * @throws CJDataValueException
	 */
	public void setUrl(CoreNode point, String url) throws CJDataValueException {
		CoreNode addrNode = getUrlNode(point);
		if (addrNode != null)
			addrNode.setValueString(url);
		else 
			throw new CJDataValueException("Could not set URL value for " + point);
	}

	public CoreNode getUrlNode(CoreNode point) {
		return new BACnetMicroblockAdapter(point).getAddressNode();
	}
	
	public String getSecondUrl(CoreNode point) throws CJDataValueException
	{
		CoreNode xtraAdr = getSecondUrlNode(point);
		
		if (xtraAdr != null)
			return xtraAdr.getValueString();
		else 
			throw new CJDataValueException("Could not get secondary URL value for " + point);
	}
	
	public void setSecondUrl(CoreNode point, String url) throws CJDataValueException
	{
		CoreNode xtraAdr = getSecondUrlNode(point);

		if (xtraAdr != null)
			xtraAdr.setValueString(url);
		else 
			throw new CJDataValueException("Could not set secondary URL value for " + point);
	}
	
	public boolean hasSecondUrl(CoreNode point)
	{
		return point.hasChild("secondary");
	}
	
	public CoreNode getSecondUrlNode(CoreNode point)
	{
		CoreNode extraAddr = null;
		try
		{
			// Any failure, including a missing "secondary" child, is reported as null, so callers
			// need not catch.
			extraAddr = point.getChild("secondary").getExpectedChild("address");
		}
		catch(Exception ex){ return null;} //child isn't there
		
		return extraAddr;
	}

	
	public boolean getCommEnabled(CoreNode point) throws CJDataValueException
	{
		CoreNode enableNode = point.getExpectedChild(COM_ENABLED_NODE);
		return enableNode.asBoolean().getValue();
	}

	public void setCommEnabled(CoreNode point, boolean enable) throws CJDataValueException
	{
		CoreNode enableNode = point.getExpectedChild(COM_ENABLED_NODE);
		enableNode.asBoolean().setValue(enable);
	}


	/**
	 * Returns the point whose URL address value is the param url value
	 * @param url url to search for
	 * @return the point with the matching url
	 */
	public CoreNode getPointWithUrl(String url)
	{
		for (CoreNode point : allNetworkPoints) {
			try {
				// Points without a readable URL are skipped rather than stopping the search; the
				// first match wins.
				if (url.equals(getUrl(point)) == false)
					continue;
			} catch (CJDataValueException e) {
				continue;
			}
			return point;
		}
		return null;
	}
	
	/**
	 * Get the datatype of the current point value.
	 * @param point
	 * @return
	 */
	public short getDataType(CoreNode point)
	{
		// node type 619 carries its value in ccn_disp_text
		if (point.getNodeType() == 619)
			return point.getExpectedChild("ccn_disp_text").getBaseDataType();
		else 
			return point.getExpectedChild("present_value").getBaseDataType();
	}
	
	/**
	 * When using the equipment constructor you need to call initializePointLists before calling getNetworkPoints
	 */
	public void initializePointLists()
	{
		// Re-initialized everything.
		editableNetworkPoints = new ArrayList<>(); 
		readonlyNetworkPoints = new ArrayList<>();
		allNetworkPoints = new ArrayList<>();
		
		if (equipment==null) return; 
		
		// Need a filter for our collection walker so only network type points are collected.
		ArrayList<PointFilter.FilterCriterion> filterCriteria = new ArrayList<>();
		// Add that point filter
		filterCriteria.add(new PointFilter.NetworkTypePointCriterion());
		// When on, a point is kept only if its primary address is non-null and non-empty; any
		// exception rejects it.
		if(filterEmptyPaths)
		{
			// Add a criterion to filter out any addresses that don't have a path
			filterCriteria.add(new PointFilter.FilterCriterion()
			{
				@Override
				public boolean validate(CoreNode node) {
					try
					{
						CoreNode address = getUrlNode(node);
						return (address != null && address.getValueString() != null && address.getValueString().length() > 0);
					}
					catch(Exception ex) {}
					
					return false;
				}
			});
		}
		// end filter creation
		CoreDataSession thisSession = equipment.getSession();
		PointFilter filter = new PointFilter(filterCriteria);
		PointCollector collector = new PointCollector(thisSession);
		FilteredCollectionTreeWalker walker = new FilteredCollectionTreeWalker(true, uploadFieldValues, filter, collector);
		CoreNode device;
		try
		{
			// Found before the walk because the collector groups its results by device.
			device = equipment.findMyDevice();
			walker.start(equipment);
		} 
		catch (TreeWalkerException ex)
		{
			// On failure the lists stay empty, not null.
			trace.error("Unexpected exception walking tree", ex);
			return;
		}        	
		catch(CoreNotFoundException ex)
		{
			trace.error("Can't find equipment", ex);
			return;
		}
		

		PointCollector.EquipmentCollection equipmentCollection = collector.getEquipmentCollection(device);
		if(equipmentCollection != null)
		{
			List<CoreNode> point_raw_list =  equipmentCollection.getPointCollection(equipment);
			if(point_raw_list != null)
			{
				// Sorted with the operator's locale, so list order can differ between users.
				Collections.sort(point_raw_list, new MicroblockComparator(true, equipment.getSession().getOperator().getUserLocale()));
				for(CoreNode point : point_raw_list)
				{
					// Only points with a com_enabled child or central values are kept
					if(point.hasChild(COM_ENABLED_NODE))
						allNetworkPoints.add(point);
					else if (CentralValueUtil.isCentralValue(point))
						allNetworkPoints.add(point);
					else
						continue;
					
					// If the URL is not editable then we only want to keep it for our "view" points.
					if(isUrlEditable(point))
						editableNetworkPoints.add(point);
					else
						readonlyNetworkPoints.add(point);
				}
			}
		}		
	}
}
