package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A trend that gets its data from a BACnet Trend Log Object.
 */
public class BACnetTrend extends TrendAdapter
{
	
	private static final CJTrace trace = new CJTrace(BACnetTrend.class);
        
        // set this to true to switch on support for sequence-number based reads.      
        protected static boolean enableSequenceNumberReads = true;
        
       
	
	/**
	 * Constructs a trend for the given trend log node.
	 * 
	 * @param node
	 *            the <code>CoreNode</code> for which this trend processor
	 *            will be created.
	 */
	protected BACnetTrend(CoreNode node)
	{
		this(node, false);
	}

	/**
	 * @param node
	 *            the <code>CoreNode</code> for which this trend processor
	 *            will be created.
	 * @param readRawData
	 * 			  Set to read raw data (no time stamp or out of range filtering) 
	 */
	protected BACnetTrend(CoreNode node, boolean readRawData)
	{
		super(node);
		this.readRawData = readRawData;
	}


	public int getIOType()
	{
		CoreNode parentNode = getNode().getParent();
		if(!parentNode.isInCategory(64))
			return 0;
		if(parentNode.hasChild("output_number"))
			return 1;
		if(parentNode.hasChild("input_number"))
			return 2;
		else
			return 3;

		
	}
	
	/**
	 * Returns <code>true</code> if the Trend Log Object is enabled, meaning
	 * that it will collect data. This is checked using the trends "log_enable"
	 * property. If the value has been uploaded the trend is treated as
	 * enabled; otherwise the actual value of the property is returned.
	 * 
	 * @return <code>true</code> if the Trend Log Object is enabled,
	 *         <code>false</code> if it is disabled or the value cannot be read.
	 */
	public boolean isEnabled()
	{
		try
		{
			CoreBooleanNode node = (CoreBooleanNode) getEnabledNode();
			// An uploaded value counts as enabled whatever its stored value.
			if(node.getIsUploaded())
				return true;
			else
				return node.getValue();
		}
		catch(CJException ex)
		{
			String strErr ="Could not determine if log_enable is enabled for trend log object "  + getFullPath() + ": ";
			if(trace.general)
				trace.error(strErr, ex);
			ErrorManager.logError(1002, strErr + ex.toString());
		}
		return false;
	}

	/**
	 * Returns whether this trend is visible from an external BACnet device or
	 * not.
	 * 
	 * @return <code>true</code> if the trend is network visible,
	 *         <code>false</code> if not or if it cannot be determined.
	 */
	public boolean isNetworkVisible()
	{
		try
		{
			CoreBooleanNode node = (CoreBooleanNode) getEnabledNode();
			// for modeled objects just return node.
			
			if(node.getParent().getParent().hasChild("Network_Visible"))
				return new Boolean(node.getParent().getParent().getChild("Network_Visible").getValueString()).booleanValue();
			
			// for field objects with the value set as an attribute.
			if(node.getParent().getParent().getParent().getNodeType() == 282)
				return new Boolean(node.getParent().getParent().getParent().getChild("Network_Visible").getValueString()).booleanValue();
			
			// Set individually use individual trend log object attribute from shared object.
			if(isTrendVisiblityDeterminedByParent() && (node.getParent().getParent().getNodeType() == 273 || node.getParent().getParent().getNodeType() == 289))
			{
				
				// For node types 273 and 289 with the orphan-trend option present and true,
				// visibility comes from a per-trend flag on the shared object. Any other case
				// falls through to true.
				if(node.getParent().getParent().getChild("option_present_flags").hasChild("use_orphan_trend_net_visible"))
				{
					CoreNode visibilityNode = node.getParent().getParent().evalToNode("option_present_flags/use_orphan_trend_net_visible");
					if(visibilityNode.getValueString().equals("true"))
					{
						if (node.getParent().getReferenceName().equals("zone_temp_trend_log"))
						{
							return new Boolean(node.getParent().getParent().getChild("zone_trend_network_visible").getValueString()).booleanValue();
						}
						else if (node.getParent().getReferenceName().equals("occ_status_trend_log"))
						{
							return new Boolean(node.getParent().getParent().getChild("occ_trend_network_visible").getValueString()).booleanValue();
						}
					}
				}
			}
		}
		catch(CJException ex)
		{
			String strErr ="Could not determine if point is network_visible for trend log object "  + getFullPath() + ": ";
			if(trace.general)
				trace.error(strErr, ex);
			// A read failure reports the trend as not visible.
			return false;
		}
		return true;
	}

	/**
	 * Returns the <code>log_enable</code> node of this trend log object.
	 * 
	 * @return the enable node
	 * @throws CoreNotFoundException if the trend has no <code>log_enable</code> node
	 */
	public CoreNode getEnabledNode()
		throws CoreNotFoundException
	{
		return getNode().getChild("log_enable");

	}

	/**
	 * Returns <code>true</code> if this is a trend that has data in the
	 * history system. If the historical trending enable property cannot be
	 * read, this will return <code>false</code>.
	 * 
	 * @return <code>true</code> if this trend is make historical records
	 */
	public boolean isHistorical()
	{
		try
		{
			return ((CoreBooleanNode) getNode().getChild("historical_trending_enable")).getValue();
		}
		catch(CJException ex)
		{
			String strErr ="Could not determine if historical trending is enabled for trend log object "  + getFullPath() + ": ";
			if(trace.general)
				trace.error(strErr, ex);
			ErrorManager.logError(1002, strErr + ex.toString());
		}
		return false;
	}

	/**
	 * Determine if we can collect current trend data from the field device. Generally return is <code>true</code>
	 * unless the module is M-suspended and the user has modified the trend's objectname. In this case the point name
	 * will not match that expected as the object name cannot be changed in the module. 
	 * 
	 * @return <code>true</code> if we can get trend data from the field device.
	 * @throws CJException
	 */
	public boolean canGetFieldTrends() throws CJException
	{
		CoreObjectNode trendLogNode = (CoreObjectNode)getNode();
		if(trendLogNode.isModeledObject())
			return true;
		// May be problem with trend if module is suspended. For suspended modules equip status will be DisabledM 
		if(DeviceEquipmentStatusList.getStatus(trendLogNode.findMyDevice()) == DeviceEquipmentStatus.DISABLED_M)
		{
			String dbObjectName = trendLogNode.getObjectName();
			String fieldObjectName;
			try
			{
				// get the current object name from the module
				fieldObjectName = uploadObjectName(trendLogNode);
				// While suspended, field data is usable only if the module's object name matches
				// the database name, or that name with "_1" appended.
				if(dbObjectName.equals(fieldObjectName))
					return true;
				else
				{
					//If the point was imported into the database multiple times, it is possible for 
					//more than one point to match the name of the point in the module. In this case, a unique point 
					//name is generated when the point is imported. To account for these special cases 
					//try checking for the unique point name. If no match is found here, the trend 
					//cannot be collected from the field.
					String altDbObjectName = dbObjectName + "_1"; //first instance - expected unique name will have _1 appended to the end of the point name.
					if(altDbObjectName.equals(fieldObjectName))
						return true;
					else
						return false;
				}
			}
			catch(CJException ignore) // couldn't read obj name from module
			{
				// If the name cannot be read from the module, field data is treated as
				// unavailable, not as a failure.
				return false;
			}
		}
		return true;		// default = collect trend data from the field device
	}
	
	// Reads the object name property of the object from the field device.
	private static String uploadObjectName(CoreObjectNode objectNode) throws CJException
	{
		String objectId = objectNode.getRawObjectId();
		String deviceId = objectNode.findMyDeviceId(false);
		Connection connection = ConnectionManager.connectTo(objectNode).getConnection();
		// A NoConnect connection cannot read from the module, so this fails before any request is
		// made.
		if(connection instanceof NoConnectConnection)
			throw new CJException("Cannot upload object name with NoConnect connection");
		// Property 77 is the BACnet object-name property, and -1 means no array index.
		return RPUtility.readPropertyAsString(connection,deviceId,objectId,BACnet.PROPID_OBJECT_NAME,-1);
	}

	/**
	 * Returns the source of the signal being trended in the format:
	 * 
	 * device-identifier-object-identifier-property-identifier[-array-index].
	 * 
	 * @return the source of the signal being trended.
	 */
	public String getSourceProperty(ServiceUserSession serviceUserSession) throws TrendHistorianServiceException
	{
		CoreNode logDeviceObjectProperty;
		CoreObjIdNode nodeDeviceIdentifier;
		CoreObjIdNode nodeObjectIdentifier;
		CoreEnumeratedNode nodePropertyIdentifier;
		CoreUnsignedNode nodePropertyArrayIndex;
		StringBuffer strBuffer;
		if(trace.general)
			trace.info("Building the BACnet source property value...");

		// Only modeled trends have a source property. For any other trend this returns an empty
		// string.
		if (!isModeled())
			return "";

		strBuffer = new StringBuffer(128);
		logDeviceObjectProperty = null;

		try
		{
			logDeviceObjectProperty = getNode().getChild("log_deviceobjectproperty");
		}
		catch (CoreNotFoundException ex)
		{
			// A trend with no log_deviceobjectproperty logs its own value, so it is reported as
			// INTRINSIC.
			return "INTRINSIC";
		}
		
		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open(serviceUserSession, 8);
			
			// validate node references
			logDeviceObjectProperty = session.getCorrespondingCoreNode(logDeviceObjectProperty);
			try
			{
				// A fresh read from the device is forced, so the source reflects the module rather
				// than stale database values.
				logDeviceObjectProperty.makeFresh(3);
			}
			catch (CJException e)
			{
				/*
				 * If we get an Unknown Property error from the trend, the object does not
				 * support this property; return INTRINSIC.
				 */
				if(e instanceof BACnetException)
				{
					BACnetException be = (BACnetException)e;
					if( BACnetErrorException.ERROR_UNKNOWN_PROPERTY == BACnetErrorException.getErrorCodeEnum(be.getReason()))
					{
						if(trace.general)
							trace.error("Invalid trend configuration.  log_deviceobjectproperty is not supported in this object.  Returning INTRINSIC.");
						return("INTRINSIC");
					}
				}
				String strErr = "Cannot read the log device object property " + getFullPath() + " in the module. " + e.getMessage();
				if(trace.general)
					trace.error(strErr);
				throw new TrendHistorianServiceException(strErr);
			}
			try
			{
				nodeDeviceIdentifier = (CoreObjIdNode) logDeviceObjectProperty
						.getChild("device_identifier");
				// A missing value becomes "<null>" so the dash-separated positions stay fixed.
				if (nodeDeviceIdentifier.getValueString() == null)
					strBuffer.append("<null>");
				else
					strBuffer.append(nodeDeviceIdentifier.getValueString());

				nodeObjectIdentifier = (CoreObjIdNode) logDeviceObjectProperty.getChild("object_identifier");
				if (nodeObjectIdentifier.getValueString() == null)
					strBuffer.append("-<null>");
				else
					strBuffer.append('-').append(nodeObjectIdentifier.getValueString());

				nodePropertyIdentifier = (CoreEnumeratedNode) logDeviceObjectProperty.getChild("property_identifier");
				if (nodePropertyIdentifier.getValueString() == null)
					strBuffer.append("-<null>");
				else
					strBuffer.append('-').append(nodePropertyIdentifier.getValueString());

			}
			catch (CoreNotFoundException ex)
			{
				throw new TrendHistorianServiceException("Non-optional CoreNodes are missing: " + ex.toString());
			}

			try
			{
				nodePropertyArrayIndex = (CoreUnsignedNode) logDeviceObjectProperty.getChild("property_array_index");
				if (nodePropertyArrayIndex.getValueString() == null)
					strBuffer.append("-<null>");
				else
					strBuffer.append('-').append(nodePropertyArrayIndex.getValueString());
			}
			catch (CoreNotFoundException ex)
			{
				// This node is optional and may not exist
			}
		}
		catch (CoreDatabaseException dex)
		{
			if(trace.general)
				trace.error("Session could not be opened to get trend source property.", dex);
		}
		finally
		{
			if (session != null)
				session.close();
		}
		return strBuffer.toString();
	}

	/**
	 * Returns <code>true</code> if the trend has an <code>input_value</code> (wire tap)
	 * 
	 * @return <code>true</code> if the trend has an <code>input_value</code>
	 */
	private boolean isWire()
	{
		return getNode().hasChild("input_value");
	}


	/**
	 * Get the trend type, determined by the input value for wire taps or
	 * by the type of the parent node otherwise.
	 */
	public short getTrendType()
	{
		if (isModeled())
			return 0; // Unknown for modeled trends.
		if(isWire())
		{
			// This might be a "wire tap"
			short trendType = getNode().getExpectedChild("input_value").getNodeType();
			return DataType.getDataType(trendType);
		}

		short parentType = getNode().getParent().getNodeType();
		switch(parentType)
		{
			case 211:
			case 212:
			case 213:
			case 241:
			case 242:
			case 243:
			case 244:
			case 245:
			case 287:
			case 508:
			case 510:
			case 609:
				return 5;
			case 214:
			case 215:
			case 282:
			case 286:
			case 509:
			case 610:
				return 1;
			case 273:
			case 289:
				if(getNode().getReferenceName().equals("occ_status_trend_log"))
					return 1;
				return 5;
			default:
			    return 0;
		}
	}

	public boolean isCOV()
	{
		try {
			return getNode().getChild("cov_enable").asBoolean().getValue();
		} catch (CJException e) {
			return false;
		}
	}
	
	public boolean isModeled()
	{
		return getNode().getNodeType() == 252 ;
	}

	/**
	 * Returns true of the trend has a <code>log_interval</code> node. This may
	 * not be present if the trend is trended by change of value and therefore
	 * has no fixed interval for storing samples.
	 * 
	 * @return true if this is interval trended
	 */
	public boolean hasLogInterval()
	{
		return getNode().hasChild("log_interval");
	}
				
	/**
	 * Returns the log interval in millis. This is determined by looking the
	 * <code>log_interval</code> node below the object.
	 * 
	 * @return millis between samples
	 */
	public long getInterval()  throws CJDataValueException
	{
		try
		{
			CoreNode interval_node = getNode().getChild("log_interval");
			// The stored value is multiplied by 10 to give millis. For example, a stored 6000
			// gives 60000 ms, which is one minute.
			return interval_node.asUnsigned().getValue()*10;
		}
		catch(CoreNotFoundException ex)
		{
			// It isn't interval trended -- it must be trended another way, no
			// idea how.
		}
		// Long.MAX_VALUE signals that the trend has no fixed interval.
		return Long.MAX_VALUE;

	}

	/**
	 * Returns the number of items that the trend log buffer can accommodate.
	 * This is the number of historical items for this trend.
	 * 
	 * @return the size of the buffer
	 * @throws CoreNotFoundException
	 *             if the trend does not have a <code>buffer_size</code>.
	 * @throws CJDataValueException
	 *             if the value cannot be converted to an int value
	 */
	public int getBufferSize() throws CoreNotFoundException, CJDataValueException
	{
		CoreNode bsNode = getNode().getChild("buffer_size");
		
		try {
			// A failed refresh is only traced, and the stored buffer size is returned anyway.
			bsNode.makeFresh(1);
		} catch (CJException e) {
			trace.error("Error getting fresh value for a trend's buffer size",e);
		}
		return bsNode.asUnsigned().getValue();
	}

	/**
	 * Retrieves a number of trend records from a module, reading backward
	 * from the current time if requested.
	 * 
	 * @param baseContainer
	 *            a wrapper class for the individual trend capabilities
	 */
	protected List processByCount(BaseContainer baseContainer) throws CJException
	{
		CountContainer countContainer = (CountContainer) baseContainer;

		// Initialize the object. If we cannot initialize the object, we
		// can never process it
		AccessSpecifier access = getAccess();

		CoreTrendRecord record = countContainer.getRecord();
		int recordCount = countContainer.getSampleCount();
		String tmpString;

		if (access != null && access.getType().length() != 0)
		{
			BACnetReadRangeContainer container = new BACnetReadRangeContainer(access.getDevice(), access.getObject(),
					BACnet.PROPID_LOG_BUFFER);
			if (record == null)
			{
				// No record was supplied. Read the records from the end.
				if(countContainer.isBackward())
					recordCount *= -1;
				CJTimeStamp time = new CJTimeStamp(new Date());

				setupCountTrendRequest(container, time, recordCount);
				
				processMoreCountItems(countContainer, container);

				return countContainer.getResultList();
			}
			else
			{
				// Starting from an exact record is not implemented.
				tmpString = "Trend record option is not implemented. ";
				if(trace.general)
					trace.error(tmpString);
				
				throw new UnsupportedOperationException(tmpString);
			}
		}
		
		tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS) + "\" for node " + getFullPath();
		if(trace.general)
			trace.error(tmpString);
		throw new CJException(tmpString);
	}
	
	protected void setupCountTrendRequest(BACnetReadRangeContainer container, CJTimeStamp time, int count)
	{
		container.setByTime(time, count);
	}

	/**
	 * This processes the read records by a time interval.
	 * 
	 * @param baseContainer fully wrapped query data
	 */
	protected List processByInterval(BaseContainer baseContainer) throws CJException
	{
		IntervalContainer intervalContainer = (IntervalContainer) baseContainer;
		AccessSpecifier access = getAccess();

		if (access != null && access.getType().length() != 0)
		{
			BACnetReadRangeContainer container = new BACnetReadRangeContainer(access.getDevice(), access.getObject(),
					BACnet.PROPID_LOG_BUFFER);
			
			container.setTimeRange(new CJTimeStamp(intervalContainer.getStartDate()), new CJTimeStamp(intervalContainer.getEndDate()));

			processMoreIntervalItems(intervalContainer, container);

			return intervalContainer.getResultList();
		}
		else
		{
			String tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS) + "\" for node " + getFullPath();
			if(trace.general)
				trace.error(tmpString);
			throw new CJException(tmpString);
		}

	}
	
	
	/**
	 * Static utility used to determine if trends on this node support
	 * the 2001 trend standard.  This is determined from the trend
	 * conformance level of the node.  
	 * @param <code>CoreNode</code> under test
	 * @return Returns true of the trend on the supplied node supports the 2001 standard
	 */
	public static boolean supports2001bTrends(CoreNode node){
		if(trendConformanceLevel(node) == TREND_CONFORMANCE_LEVEL_2001b)
			return true; 
		else
			return false;
	}

	/**
	 * Static utility used to determine if trend on this node will be setup 
	 * to use the 2001 trend standard.  This is determined by looking at the
	 * field device for the bTrendLogConformance property.  
	 * @param <code>CoreNode</code> under test
	 * @return Returns true of the trend on the supplied node is enabled to use the 2001 standard
	 */
	public static boolean enabled2001bTrends(CoreNode node)
	{
		try{
			if(!node.isInCategory(256))
				return false;
			boolean enabled = false;
			// get the parent device
			CoreBACnetHWDevice device = (CoreBACnetHWDevice)node.findMyDevice();
			// Modeled trends (node type 252) are always treated as enabled for 2001b, without
			// reading the device.
			if(node.getNodeType() == 252)
				return true;
			CoreNode trendConformanceLocation = device.getConformanceLocationItem("trend");
			CoreEnumeratedNode btrendlogConformance = (CoreEnumeratedNode)device.evalToNode(trendConformanceLocation.getValueString());
			int value = btrendlogConformance.getValue();
			
			if(value == TREND_CONFORMANCE_LEVEL_2001b) 
				enabled = true;
			return enabled;
		}
		catch(CJException e){
			if(trace.general)
				trace.info("Could not retrieve btrendlogconformance for device of " + node);
			return false;
		}
	}
	
	public static void setTrendConformanceLevel(CoreNode node, int value)
	{
		if(!node.isInCategory(256))
			return;
		try
		{
			// get the parent device
			if(trendConformanceLevel(node) == TREND_CONFORMANCE_LEVEL_2001b)
			{
				CoreBACnetHWDevice device = (CoreBACnetHWDevice)node.findMyDevice();
				CoreNode trendConformanceLocation = device.getConformanceLocationItem("trend");
				CoreEnumeratedNode btrendlogConformance = (CoreEnumeratedNode)device.evalToNode(trendConformanceLocation.getValueString());
				btrendlogConformance.setValue(value);
			}
		}
		catch(CJException e){
			if(trace.general)
				trace.info("Could not retrieve btrendlogconformance for device of " + node);
		}
	}		
		
	protected void processMoreIntervalItems(IntervalContainer intervalContainer, BACnetReadRangeContainer container) throws CJException
	{

		CJTimeStamp lastbegin = container.getBeginningDateTime();
		CJTimeStamp lastend = container.getEndingDateTime();
		processMoreIntervalHelper(intervalContainer, container, false);

		// If the module returns 0 records to a query there is nothing more to read;
		// this is not necessarily an error.
		if(container.getItemCount() == 0) {
			if (trace.on )
				trace.error("Notice: this may not be an error.  Interesting that we received no data from the module. ");
			return;
		}
		
		int errorCount = 0;
		boolean firstTimeThrough = true;
		// The loop continues until the device sets the last-item flag or returns no items. Each
		// pass checks that the begin and end times moved forward since the pass before.
		while (!container.isLastItem() && container.getItemCount() != 0)
		{
			CJTimeStamp currentEndingTime = container.getEndingDateTime();
			CJTimeStamp currentBeginTime = container.getBeginningDateTime();
			// Some devices return begin and end times that do not progress from call to call.
			// Give up after repeated responses whose times do not advance.
			if(firstTimeThrough) {
				firstTimeThrough = false;
			} else {
				if(!areValidDates(currentEndingTime, lastend) || !areValidDates(currentBeginTime, lastbegin)){
					// After 10 responses whose times do not advance, the fault is logged and the
					// read is aborted, so a stuck device cannot loop forever.
					if(++errorCount >= 10){
						String timePartOfMsg="(lastBegin="+lastbegin+" lastEnd="+lastend+") (currBegin="+currentBeginTime+" currEnd="+currentEndingTime+")";
						CJProduct.logFault("Module data returned is not meeting request: " + timePartOfMsg  + ".  Stopping attempt to retrieve data.  Use BACScope to determine what might be the problem. "
								+ BACnet.intToString(container.getDevid()) + " - " + BACnet.intToString(container.getObjid()));
						throw new CJException("Times on data response from module sporadic " + timePartOfMsg + "  Could be a problem with the module's trends.  Stopping trend processing after trying 10 times.");
					}
					// From the second stalled response on, the end time is moved forward one
					// second to push the next request past the repeated window. This changes the
					// timestamp object held by the container, which is the same object as
					// currentEndingTime.
					if(errorCount > 1)
						container.getEndingDateTime().getTimeContent().second ++; 
				}
			}

			lastbegin = container.getBeginningDateTime();
			lastend = container.getEndingDateTime();

			// Stop once the device has returned data reaching the requested end date.
			if (intervalContainer.getEndDate() != null && currentEndingTime != null &&
			        currentEndingTime.getDate().getTime() >= intervalContainer.getEndDate().getTime())
			{
				if (trace.general)
					trace.info("Device thought we want more than we think we want.");
				break;
			}
			
			CJTimeStamp end = new CJTimeStamp(intervalContainer.getEndDate());
			
			int lastSequenceNumber = intervalContainer.getLastSequenceNumber();
			boolean supportsBySequence = (this instanceof BACnetNewTrend);
			// Continuation by sequence is used only for BACnetNewTrend, and only when the previous
			// response included sequence numbers (not -1). Otherwise the next request is made by
			// time from the last ending time.
			boolean continueBySequence = enableSequenceNumberReads && supportsBySequence && lastSequenceNumber != -1; 
			
			if (continueBySequence)
				container.setBySequence(lastSequenceNumber+1, container.getCount());
			else {
				if (currentEndingTime == null)
				{
					if (trace.general)
						trace.info("Device thought we want more than we think we want.");
					break;
				}
				setupIntervalTrendRequest(container, currentEndingTime, end);				
			}
			// The flags from the previous response are cleared so isLastItem reflects only the
			// next response.
			container.setResultFlags(0);

			processMoreIntervalHelper(intervalContainer, container, true);
		}
		if(trace.verbose)
			trace.info("processMoreIntervalItems: Total Count="+intervalContainer.getCurrentItemCount());
	}
	
	protected void setupIntervalTrendRequest(BACnetReadRangeContainer container, CJTimeStamp start, CJTimeStamp end)
	{
		container.setTimeRange(start, end);
	}

	/**
	 * Sends the read range request for the container to the module and
	 * waits for the response.
	 * 
	 * @param container
	 *            the read range request and response
	 * @param highPriority
	 *            selects the priority of the request
	 */
	private void getBACnetRecords(BACnetReadRangeContainer container, boolean highPriority) throws CJException
	{
		
		if(!ConnectionManager.isInitialized())
			throw new ConnectionException("Connection manager is not initialized");

		Connection connection = getConnection();
		Service service = connection.getClientService();
		CJServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_RANGE, 
		                                               highPriority ? 30 : 20, 
		                                               container, null);
		
		try
		{
			TuningParameter waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
			
			service.doSyncRequest(request, waitTime);
		}
		catch(CJException e)
		{
			String msg = "Failed to read records ";
			if(trace.general)
				trace.error(msg, e);
			// The exception is rethrown unchanged after tracing, so callers see the original
			// failure.
			throw e;
		}
	}

	
	public static final int TREND_CONFORMANCE_LEVEL_DEFAULT = 0;
	public static final int TREND_CONFORMANCE_LEVEL_2001b = 1;	
	/**
	 * Used to find out what type of trend a device uses. 
	 * @param device of interest
	 * @return type of trend to use on device
	 */
	private static int getConformanceLevelFromDevice(CoreBACnetHWDevice device) {
			return device.getTrendConformanceLevel();
	}
	
	/**
	 * Get the user-specified trend conformance level.  default = 2001b
	 * @param node - modeled trend
	 * @return conformance level
	 */
	private static int getModeledConformanceLevel(CoreObjectNode node){
		int result;
		try{
			result = node.getChild("trend_conformance_level").getIntAttribute(CoreNode.VALUE);
		} catch (CoreNotFoundException ex) {
		 	result = TREND_CONFORMANCE_LEVEL_2001b;
		}
		return result;
	}
	
	/**
	 * Determine what method to use to retrieve trend data.
	 * This method allows description if device levels or
	 * model level methods.
	 * 
	 * @param node in question
	 * @return conformance level
	 */
	private static int trendConformanceLevel(CoreNode node)
	{
		if(!node.isInCategory(256))
			return 0;
		int result = 0;
		CoreBACnetHWDevice device = null;
		boolean isModeledTrend = node.getNodeType() == 252;
		
		try
		{
			if(isModeledTrend){
				CoreObjectNode objNode = (CoreObjectNode)node;
				result = getModeledConformanceLevel(objNode);
				device = (CoreBACnetHWDevice)objNode.findMyDevice();
				// For Mpx and Gen5 access types the modeled setting is kept. Otherwise the
				// device's level overrides it.
				if(device.isAccessTypeMpx() || device.isAccessTypeGen5())
					device = null;										
			}
			else
				device = (CoreBACnetHWDevice)node.findMyDevice();	// get the parent device			

			if(device != null)
				result = getConformanceLevelFromDevice(device);
			
			return result;
		}
		catch(CJException e)
		{
			if(trace.on)
				trace.error("Could not retrieve bacnet_protocol standards for device of " + node);
			// On failure this returns whatever was resolved before the exception, possibly the
			// modeled level.
			return result;
		}
	}	
	
	/**
	 * Method to validate incoming dates
	 */
	private boolean areValidDates(CJTimeStamp currentPassTime, CJTimeStamp lastPassTime) throws CJException
	{
		// A null timestamp, or one whose date cannot be formed (wildcard fields), aborts the read.
		// A date equal to or earlier than the last one counts as not advancing.
		if(currentPassTime == null || lastPassTime == null)
			throw new CJException("Incoming dates from field were null. end=" + currentPassTime + " begin=" + lastPassTime);
		
		Date currentPassDate = currentPassTime.getDate();
		Date lastPassDate = lastPassTime.getDate();
		
		if (currentPassDate == null || lastPassDate == null)
			throw new CJException("Incoming dates from field were either null or had ANY's in it. End Time: " + currentPassTime + " Begin Time: " + lastPassTime );
		else if (!currentPassDate.after(lastPassDate))
			return false;
		
		return true;

	}	
	
	private void processMoreIntervalHelper(IntervalContainer intervalContainer, BACnetReadRangeContainer container,
			boolean continuation) throws CJException
	{
		CJTimer timer = null;
		if(trace.verbose)
		{
			trace.info("processMoreIntervalItems: Dates:"
	        		+ (intervalContainer.getStartDate())+" to "
	        		+intervalContainer.getEndDate()+". Total Count="+intervalContainer.getCurrentItemCount());
			timer = new CJTimer();
		}
		
	    getBACnetRecords(container, continuation);

		if(trace.verbose)
		{
			trace.info("GetBACnetRecords took " + timer.elapsed() + " millis.");
			timer.clear();
		}
		
	    processTrendResponse(container, intervalContainer, continuation);
	    
	    if(trace.verbose)
		{
			trace.info("processTrendResponse took " + timer.elapsed() + " millis for " + 
					 container.getItemCount() + " records.");
			trace.info("Dates from module: " + container.getBeginningDateTime() + " to " + container.getEndingDateTime());
		}
	    intervalContainer.updateCurrentItemCount(container.getItemCount());
	}

	private void processMoreCountItems(CountContainer countContainer, BACnetReadRangeContainer container) throws CJException
	{

		processMoreCountHelper(container, countContainer, false);

		while(!container.isLastItem() && container.getItemCount() > 0)
		{
			CJTimeStamp timestamp = container.getEndingDateTime();
			// Ask only for the records still missing. For example, with 100 requested and 60
			// received, the next request asks for 40.
			if(countContainer.getCurrentItemCount() < countContainer.getSampleCount())
			{
				setupCountTrendRequest(container, timestamp, countContainer.getSampleCount() - countContainer.getCurrentItemCount());
				container.setResultFlags(0);
				processMoreCountHelper(container, countContainer, true);

			}
			else
			{
				if (trace.general)
					trace.info("Device thought we want more than we think we want.");
				break;
			}
		}

	}
	
	
	private void processMoreCountHelper(BACnetReadRangeContainer container,
			CountContainer countContainer, boolean continuation) throws CJException
	{
	    getBACnetRecords(container, continuation);
	    
	    processTrendResponse(container, countContainer, continuation);
	    
	    countContainer.updateCurrentItemCount(container.getItemCount());
	}
	
	
	private boolean before100(Date first, Date last)
	{
		// This is true when first is more than 100 ms earlier than last. For example, with
		// first=1000 and last=1101 the difference is -101, plus 100 gives -1, so it returns true.
		// With last=1100 it returns false.
		if((first.getTime()-last.getTime())+100 < 0)
			return true;
		return false;
	}
	
	/**
	 * This returns -1 when the date is before the start, 1 when it is after the end, and 0
	 * otherwise, with 100 ms of slack at each edge. Count containers always get 0.
	 */
	private int inRequestedRange(Date dataDate, BaseContainer bcontainer)
	{
		if(bcontainer instanceof IntervalContainer)
		{
			IntervalContainer ic = (IntervalContainer)bcontainer;
			Date start = ic.getStartDate();
			Date end =ic.getEndDate();
			
			// a date more than 100 millis outside the requested range is out of range
			if(start != null && before100(dataDate, start))
			{
				if(trace.general)
					trace.info("Ending because datadate=" + dataDate + " is before " + start);
				return -1;
			}
			if(end != null && before100(end, dataDate))
			{
				if(trace.general)
					trace.info("Ending because datadate=" + dataDate + " is after " + end);
				return 1;
			}
			
		}	
		
		return 0;
	}
	
	/**
	 * Allows subclasses to change decoding presuppositions
	 * 
	 * @param container
	 * @param bcontainer
	 */
	protected List<CoreTrendRecord> decodeResponse(BACnetReadRangeContainer container, BaseContainer bcontainer)
	{
		 ASNBuffer buffer = (ASNBuffer) container.getBuffer();
		 int positionAtStart = buffer.getReadCursor();
		 
		try
		{
			// Decode order follows the ReadRange-ACK layout: result flags, then item count, then
			// the optional record list. Changing the order breaks decoding.
			container.setResultFlags((int) buffer.decodeBitStringAsLong(3));
			int itemCount = buffer.decodeUnsigned(4);
			container.setItemCount(itemCount);
			
			// A response with no record list returns an empty list, while the item count set above
			// is kept.
			if(buffer.isContext(5))
			{
				return decodeTrendRecords(bcontainer, itemCount, buffer);
			}
		}
		catch(CommException e)
		{
			// The cursor is rewound before the fault is logged. The hex dump covers the whole
			// buffer from getData, not just the unread part.
			buffer.setReadCursor(positionAtStart);
			byte[] data = buffer.getData();
			
			String dataInHex = HexFormat.ofDelimiter(",").formatHex(data);
			
			CJProduct.logFault("Error decoding trend response from device " + container.getDevidAsString() + " node=" + getNode() + " data: " + dataInHex, e);
		}

		return Collections.emptyList();
		
	}
	
	/**
	 * 
	 * @param container
	 * @param bcontainer
	 * @param continuation
	 */
	protected void processTrendResponse(BACnetReadRangeContainer container, BaseContainer bcontainer, boolean continuation) 
		throws CJException
	{
		List<CoreTrendRecord> decodedRecords = decodeResponse(container, bcontainer);
		
		// The sequence check is made only on the first response of a read. Continuation reads were
		// set up from this container's own last sequence number, so they need no check.
		if(!continuation && isReadingBySequence(container, bcontainer))
		{
			SequenceContainer sequenceContainer = (SequenceContainer)bcontainer;
			
			// check if the first record matches expected sequence number and timestamp
			int expectedSequence = sequenceContainer.getFirstSequenceNumber();
			Date expectedDate = sequenceContainer.getExpectedFirstStartDate();
			
			boolean sequenceIsGood = false;
			if(!decodedRecords.isEmpty() && expectedSequence != -1 && expectedDate != null )
			{
				CoreTrendRecord firstRecord = decodedRecords.get(0);
				// A resumed read by sequence starts at the last record already held, so the first
				// record returned must match both its sequence number and its timestamp. Any
				// difference means the device log changed (wrapped or was cleared) between reads.
				sequenceIsGood = expectedSequence == firstRecord.getSequenceNumber() && expectedDate.equals(firstRecord.getTimestamp());
			}
			
			if(sequenceIsGood)
			{
				// we have a match in sequence
				// remove first record that was part of previous read
				if(trace.detail)
					trace.info("processTrendResponse reading by sequence is good!");
				// This record duplicates the last one from the earlier read.
				decodedRecords.remove(0);
			}
			else
			{
				// the sequence is bad - fall back to reading by time
				
				
				container.setByTimeNew(new CJTimeStamp(sequenceContainer.getStartDate()), container.getCount());
				
				// reset the highest date in the container
				bcontainer.setHighestDate(null);

				if(trace.detail)
					trace.info("processTrendResponse reading by sequence is failed - falling back to 'by time' container=" + bcontainer);
				// This re-sends the request at high priority and replaces the records decoded from
				// the sequence response.
				getBACnetRecords(container, true);
				 
				decodedRecords = decodeResponse(container,bcontainer);
				
			}
			
		}
		processTrendResponse(container, bcontainer, decodedRecords);
		
	}

	/**
	 * @param container
	 * @param bcontainer
	 * @return true if the container is read by sequence number
	 */
	private static boolean isReadingBySequence(BACnetReadRangeContainer container, BaseContainer bcontainer)
	{
		return bcontainer instanceof SequenceContainer && container.getMethod() == 3;
	}

	/**
	 * 
	 * @param container
	 * @param bcontainer
	 */
	protected void processTrendResponse(BACnetReadRangeContainer container, BaseContainer bcontainer, List<CoreTrendRecord> decodedRecords)
	{
		List<CoreTrendRecord> containerResultList = bcontainer.getResultList();
		
		// Keep track of highest date the container has seen
		// updated highest date as we go.
		Date highestDate = bcontainer.getHighestDate();
		boolean firstRecord = true;

		List<CoreTrendRecord> futureRecords = new ArrayList<>();

		for (CoreTrendRecord record : decodedRecords)
		{
			// skip entries without a timestamp
			if(record.getTimestamp() == null){
				continue;
			}
			
			// If timestamp from trend log actually shows that value was part of a time change,
			// adjust the timestamp of the sample
			record.adjustTimeChangeSample();
			
			Date curDate = record.getTimestamp();

			// populate highest date per container
			if (highestDate == null || curDate.after(highestDate))
				bcontainer.setHighestDate(highestDate = curDate);
			
			int rangeResult = inRequestedRange(curDate, bcontainer);

			// For non-raw data processing, filter out any samples after the
			// requested time range
			if (!readRawData && rangeResult > 0)
			{

				if(trace.on)
					trace.info("Ignored record because timestamp " + curDate + " out of range - highest=" + highestDate + " container=" + bcontainer);

				// Pull the ending date back to the highest timestamp seen so far, so a follow-up
				// request by time resumes from data actually in range rather than from a sample
				// past the requested end.
				container.setEndingDate(new CJTimeStamp(highestDate));

				// keep records past the end date so that they can be reported as filtered out
				// if a record within range follows them
				record.setFilterDate(((IntervalContainer) bcontainer).getEndDate());
				// Records past the end are held back, not dropped. If an in-range record follows
				// them they move to the filtered-out list; if none follows, they are discarded
				// when the loop ends.
				futureRecords.add(record);
				continue;
			}
			else
			{
				// we found a record that is on or before the end date -- so
				// add up anything we've tracked for later!
				if(!futureRecords.isEmpty())
				{
					futureRecords.forEach(bcontainer::addFilteredOutItem);
					futureRecords.clear();
				}
			}
						
			CJTimeStamp timestamp = new CJTimeStamp(curDate);

			bcontainer.setLastRecordInRange(record);
				
			// records in range: do the normal stuff.
			// Either add the record or filter it out
			boolean addRecord = readRawData || rangeResult == 0 && shouldAddRecord(record, highestDate, curDate, timestamp, container);
				
			if(addRecord)
			{
				if (firstRecord)
				{
					container.setBeginningDate(timestamp);
					firstRecord = false;
				}
				container.setEndingDate(timestamp);
				containerResultList.add(record);
			}
			else
			{
				if(trace.general) 
					trace.info("Trend sample filtered out [" + record.fullToString() + "]" );
				
				// Filtered-out records are always kept when reading by sequence. Otherwise they
				// are kept only if they fall before the highest date, so the out-of-order samples
				// stay visible.
				if(isReadingBySequence(container, bcontainer) || shouldRetainRecord(record, highestDate))
				{
					record.setFilterDate(highestDate);
					bcontainer.addFilteredOutItem(record);
				}
			}
		}
	}

	@NotNull
	private ArrayList<CoreTrendRecord> decodeTrendRecords(BaseContainer bcontainer, int itemCount, ASNBuffer buffer)
			throws CommException
	{
		ArrayList<CoreTrendRecord> decodedRecords = new ArrayList<>(itemCount);
		buffer.decodeOpen(5);
		for (int i = 0; i < itemCount; i++)
		{	
			decodedRecords.add(decodeItemData(buffer));
		}
		buffer.decodeClose(5);
		
		if(buffer.isContext(6))
		{
			// if first sequence number is available, read it
			int firstSeqNumber = buffer.decodeUnsigned(6);
			
			// update each trend item with sequence numbers
			for(int i=0; i<itemCount; i++ )
			{
				// Sequence numbers are consecutive from the first one. For example, first=500 with
				// 3 items gives 500, 501 and 502, and the last sequence number becomes 502.
				decodedRecords.get(i).setSequenceNumber(firstSeqNumber + i);
			}
			bcontainer.setLastSequenceNumber(firstSeqNumber + itemCount - 1);
		}
		else {
			// Without a first-sequence field, -1 marks every record and the container as having no
			// sequence. processMoreIntervalItems then continues by time.
			decodedRecords.forEach(r->r.setSequenceNumber(-1));
			bcontainer.setLastSequenceNumber(-1);
		}
		
		decodedRecords.forEach(CoreTrendRecord::setReadFromField);
		
		return decodedRecords;
	}

	/**
	 * Allows subclasses to change decoding presuppositions further
	 * 
	 * @param record
	 * @param highestDate
	 * @param curDate
	 * @param timestamp
	 * @param container
	 * 
	 * @return true if current sample should be added to active trend container
	 */
	protected boolean shouldAddRecord(CoreTrendRecord record, Date highestDate, Date curDate, CJTimeStamp timestamp, BACnetReadRangeContainer container)
	{
		// If the current timestamp is earlier than the highest date found before,
		// filter out the record by not adding it to the container
		if (highestDate.after(curDate))
			return false;
		
		int valueType = record.getValueType();
		
		if (valueType == CoreTrendRecord.DATUM_TYPE_NULL)
			return false;
		
		if( valueType == CoreTrendRecord.DATUM_TYPE_REAL && Float.isNaN(record.getValueAsReal()))
			return false;
		
		if( valueType == CoreTrendRecord.DATUM_TYPE_DOUBLE && Double.isNaN(record.getValueAsDouble()) )
			return false;
		
		if( valueType == CoreTrendRecord.DATUM_TYPE_TIME_CHANGE && Float.isNaN(record.getValueAsTimeChange()) )
			return false;
		
		// Don't include the record if the timestamp is the same as the container reference date
		CJTimeStamp refTime = container.getReferenceDateTime();
		// A record stamped exactly at the request's reference time is excluded, since the read it
		// continues already returned that record.
		boolean matchesStartDate = refTime != null && timestamp.equals(refTime);
		return !matchesStartDate;
	}

	protected boolean shouldRetainRecord(CoreTrendRecord record, Date highestDate)
	{
		// highestDate must not be null here.
		if (highestDate.after(record.getTimestamp()))
			return true;
		return false;
	}
	
	/**
	 * Allows subclasses to change asn code decoding presuppositions
	 * 
	 * @param buffer application data
	 * @return a decoded item
	 * @throws CommException if data cannot be decoded. this is generally considered a fatal error
	 */
	protected CoreTrendRecord decodeItemData(ASNBuffer buffer) throws CommException
	{
		return BACnetDecodeLogRecord.decode(buffer);
	}

	/**
	 * @return Returns the CoreNode that will used to determine the name of
	 *         the trend in the the reports output.
	 */
	public CoreNode getReportIdentityNode()
	{
		// A child named "Trend_Log" is identified in reports by its parent object.
		if ("Trend_Log".equals(getNode().getAttribute(CoreNode.DISPLAY_NAME_KEY)))
			{
			return getNode().getParent();
			}
		return getNode();
	}
	
	/**
	 * Returns a name of the trend that can be used to identify it in
	 * reports. This name is built from the display names of the nodes
	 * from below the equipment up to the trend.
	 *           /equipment/subEquipment/subEquipment/.../trend
	 */
	public String getReportDisplayName(Locale locale)
	{

		CoreNode identityNode = getReportIdentityNode();
		
		String dispName = null;
		
		if (locale == null)
		{
			dispName = identityNode.getDisplayName();
		}
		else
		{
			dispName = identityNode.getDisplayName(locale);
		}
		return getReportDisplayNameHelper(identityNode.getParent(), dispName, locale);
		
	}

	private String getReportDisplayNameHelper(CoreNode node, String s, Locale locale)
	{
		// Recursion stops at the first ancestor in category 8192 or 1048576, which is not itself
		// included. Each level is prepended with " / ".
		if (node.isInCategory(8192) || node.isInCategory(1048576))
			return s;
		else
		{
			String dispName = null;
			if (locale == null)
			{
				dispName = node.getDisplayName();
			}
			else
			{
				dispName = node.getDisplayName(locale);
			}
			return getReportDisplayNameHelper(node.getParent(), dispName + " / " + s, locale);
		}
	}
		
	private final boolean readRawData;

}
