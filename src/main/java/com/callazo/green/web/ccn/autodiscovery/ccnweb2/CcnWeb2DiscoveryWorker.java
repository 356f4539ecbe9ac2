/*
 * Holds the server-side state behind one site's CCN auto-discovery page. The core discovery worker
 * is created on first need from the site's CCN group child, and the two inner observers are
 * registered on it. The core reports progress, devices and failures through those observers, which
 * write into a shared message log, an HdsStatusContainer and the device cache (dataItems plus the
 * discoveredDeviceHds grid). Page requests then poll getAutoDiscoveryStatus, getLog and
 * getDiscoveredDeviceList to read that state. discoverDevices, skipBus and stopScan use
 * coreDiscoveryWorker without a null check, so findAssigned or getAutoDiscoveryStatus must have
 * created it first; close detaches the observers again.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.CcnDiscovery;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.discovery.CcnAddressRange;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.ccn.discovery.fixup.DeviceTypeMismatchException;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ccn.autodiscovery.DiscoveryStatusMessageManager;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CcnWeb2DiscoveryWorker
{
	private final static CJTrace trace = new CJTrace(CcnWeb2DiscoveryWorker.class);
	
    /**
     * Maps each column id string, as returned by eval(), back to its ColId so that updateDevice
     * can switch on the column a client change names. It is static and shared by every worker, and
     * the static block fills it once.
     */
    protected static Map<String, HdsDiscoveredDeviceContainer.ColId> fieldIdMap = new HashMap<String, HdsDiscoveredDeviceContainer.ColId>();
    
    /**
     * These constants are keys into the locale's text resources, not display text. Several of them
     * take a parameter, such as the device count, when passed to staticText.lookup.
     */
    private final static String DISCOVERY_TERMINATED_ABNORMALLY_MESSAGE                                   = "Discovery_Terminated_Abnormally_Message";
	private final static String INITIALIZING_SYSTEM_COMPONENTS                                            = "Initializing_System_Components";
	private final static String INITIALIZING_SYSTEM_COMPONENTS_FAILED                                     = "Initializing_System_Components_Failed";
	private final static String NO_DEVICES_FOUND_IN_SYSTEM                                                = "No_Devices_Found_In_System";
	private final static String CONNECTION_AVAILABLE                                                       = "Connection_Available";
	private final static String STOP_SCAN_MESSAGE                                                          = "Stop_Scan_Message";
		
	private final static String SKIPPED_DEVICE_AT                                                          = "Skipped_Device_At";
	private final static String DEVICE_DISCOVERY_MESSAGE                                                   = "Device_Discovery_Message";
	private final static String DEVICE_NOT_DISCOVERD_MESSAGE                                               = "Device_Not_Discoverd_Message";
	private final static String SIMPLE_COMPLETED_MESSAGE                                                   = "Simple_Completed_Message";
	private final static String POINT_LIMIT_EXCEEDED = "point_limit_exceeded";
	
	private final static String ATTEMPTING_MESSAGE                                                         = "Attempting_Message";
	   	
    private final static String STARTING_TABLE_DISCOVERY                                                   = "Starting_Table_Discovery";
	private final static String DISCOVERED_TABLE_MESSAGE                                                   = "Discovered_Table_Message";
    private final static String FAILED_TABLE_DISCOVERY                                                     = "Failed_Table_Discovery";
    private final static String COMPLETED_TABLE_DISCOVERY                                                  = "Completed_Table_Discovery";
    private final static String DISCOVERY_CHANGE_FAILURE                                                   = "Discovery_Change_Failure";
    private final static String DISCOVERY_INITIALIZATION_FAILURE                                           = "Discovery_Initialization_Failure";
    
    private final static String SKIP_BUS_REQUEST                                                           = "Skip_Bus_Request";
    private final static String STOP_SCAN_REQUEST                                                          = "Stop_Scan_Request";
    
    
	/**
	 * Created once per worker in the constructor. The same two instances are passed to register
	 * and to unregister, so close detaches exactly what verifyCcnDiscoveryIsSetup attached.
	 */
	private MyDiscoveryObserver deviceDiscoveryObserver;
	private MyTableDiscoveryObserver tableDiscoveryConsumer;
	   	
    /**
     * Cache of devices keyed by "id_" plus the equipment dbid. It is kept in step with the rows of
     * discoveredDeviceHds, and its size is the device count that determineMainStatus and
     * getDeviceCount report.
     */
    private Map<String, CcnDiscoveredDevice> dataItems = new LinkedHashMap<String, CcnDiscoveredDevice>();

    /**
     * Log shown to the user. MyDiscoveryObserver.start replaces it, so it holds only the messages
     * from the current run onward.
     */
    private DiscoveryStatusMessageManager statusMessageList = new DiscoveryStatusMessageManager();

	private UserSession userSession;
    private HdsDiscoveredDeviceContainer discoveredDeviceHds;
    
    private HdsStatusContainer discoveryStatus;
    private PropertyResource messageLanguageResource;
    private PropertyResource staticText;

    private boolean discoveryInProgress = false;
        
    /**
     * Stays null until verifyCcnDiscoveryIsSetup finds the site's CCN group.
     * isDiscoveryInProgress, close and initiateDownloadMarked all check for null before using it.
     */
    CcnDiscovery coreDiscoveryWorker;
    /**
     * Counts the devices reported in a communicating state during the current run. discoverDevices
     * resets it, and it feeds the count shown in the termination messages.
     */
    private int discoveredDeviceCount = 0;
    /**
     * Cleared while update applies a client change set, and set back in that method's finally
     * block.
     */
    private boolean enableChanges = true;
    /**
     * Gives each log entry that is not keyed by an address a unique string id, e.g. "0", "1", and
     * so on. It is reset to 0 when a discovery starts.
     */
    private int messageSequenceId = 0;
        
    private CoreSiteNode site;
    
    static
    {
    	fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.DeviceName.eval(),  				HdsDiscoveredDeviceContainer.ColId.DeviceName);
    	fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.GeoLocationDisplayPath.eval(), 	HdsDiscoveredDeviceContainer.ColId.GeoLocationDisplayPath);
    	fieldIdMap.put(HdsDiscoveredDeviceContainer.ColId.State.eval(), 					HdsDiscoveredDeviceContainer.ColId.State);
    }
    
    /**
     * Only reads the session and locale here; the core discovery worker is not created yet. The
     * operator's locale selects the language of both text resources.
     */
    public CcnWeb2DiscoveryWorker(CoreSiteNode site)
    {
        this.site = site;
        userSession = site.getSession().getUserSession();
        deviceDiscoveryObserver  = new MyDiscoveryObserver();
        tableDiscoveryConsumer  = new MyTableDiscoveryObserver();
        
        Locale locale = userSession.getOperator().getUserLocale();
        messageLanguageResource = new PropertyResource(locale, "MessageLanguageResource");
        staticText = new PropertyResource(locale, "StaticText");
         
        discoveryStatus = new HdsStatusContainer();
        discoveredDeviceHds = new HdsDiscoveredDeviceContainer(userSession);
   }

    /**
     * Creates the core worker lazily and returns false only when the site has no child of the CCN
     * group type. Once a worker exists, every later call returns true at once without looking at
     * the site argument, so the observers are registered only once per worker.
     */
    private boolean verifyCcnDiscoveryIsSetup(CoreSiteNode site)
    {
        if (coreDiscoveryWorker == null )
        {
        	try 
        	{
                // 599 is the equipment type of the CCN group node
                CoreCcnGroup ccnGroup = (CoreCcnGroup) site.getChildByType((short) 599);
                coreDiscoveryWorker = CcnFactory.instance().createCcnDiscovery(ccnGroup);
                // Registration must follow creation, or the core's callbacks would never reach
                // this worker's log, status or cache.
                coreDiscoveryWorker.register(deviceDiscoveryObserver, tableDiscoveryConsumer);
			}
			catch (CoreNotFoundException e)
			{
				return false;
			}
        }
        
        return true;
    }
    
    public void initializeStatus()
    {
    	discoveryStatus.initializeStatusValues(true);
    }

    /**
     * Returns false before the core worker exists; after that it asks the core, not the unused
     * discoveryInProgress field.
     */
    public boolean isDiscoveryInProgress() 
    {
    	if (coreDiscoveryWorker == null) return false;
    	
    	return coreDiscoveryWorker.isDiscovering();
    }    

    /**
     * Each call hands back only the grid changes made since the previous call and then clears
     * them, so repeated polls send deltas rather than the whole grid.
     */
    public List<SimpleXmlStringPayload> getDiscoveredDeviceList() 
    {
    	final List<SimpleXmlStringPayload> safeDeviceList = new ArrayList<SimpleXmlStringPayload>();
   		safeDeviceList.add(discoveredDeviceHds.getChangesAndClear());
   		return safeDeviceList;
    }
    
    /**
	 * This method returns everything the CCN discovery workflow shows to the user outside of the device grid. This information is displayed in the labels and message box. 
	 * @return List<SimpleXmlStringPayload> 
	 */
    public List<SimpleXmlStringPayload> getAutoDiscoveryStatus()
    {
        // The ready check runs only while a scan is running. Otherwise the ready message keeps
        // whatever value it last had.
        if (isDiscoveryInProgress())
        	determineReadyStatus();
        
        determineMainStatus();
        // Besides setting the connection text, this call also creates the core worker as a side
        // effect, so polling the status is enough to prepare discovery.
        determineCommunicationStatus();
        
		final List<SimpleXmlStringPayload> newList = new ArrayList<SimpleXmlStringPayload>();
		newList.add(new SimpleXmlStringPayload(discoveryStatus.toString()));
        return newList;
    }

	private void determineReadyStatus()
    {
        try
        {
        	// An empty ready message means the equipment builder is ready. If the readiness check
        	// itself throws, the message is set to the failure text instead.
        	if (!EquipmentBuilderDelegate.instance().isReady())
        	{
        		discoveryStatus.setDiscoveryReadyStateMessage(staticText.lookup(INITIALIZING_SYSTEM_COMPONENTS));
        	}
        	else
        	{
        		discoveryStatus.setDiscoveryReadyStateMessage("");
        	}
        }
        catch (CcnDiscoveryException e1)
        {
            if (trace.on)
                trace.error("CCN Discovery is not ready due to this error: ", e1);
            discoveryStatus.setDiscoveryReadyStateMessage(staticText.lookup(INITIALIZING_SYSTEM_COMPONENTS_FAILED));
        }
    }
	
	private void determineMainStatus()
	{
   		// The count comes from dataItems, so until findAssigned or a scan fills the cache, the
   		// page reports that no devices were found.
   		if (getDeviceCount() == 0)
		{
			discoveryStatus.setMainMessage(staticText.lookup(NO_DEVICES_FOUND_IN_SYSTEM));
		}
   		else
		{
   			discoveryStatus.setMainMessage("");
		}
	}
	
	private void determineCommunicationStatus()
	{
		// as there has been no discovery task when the page first loads, create the discovery worker when the page is loaded
		String message;
		// A fresh connection status is built on every poll, so the page always reflects the
		// current link state.
		CcnWeb2ConnectionStatus status = new CcnWeb2ConnectionStatus(site);
		
		if(status.isConnected())
        {
           message = staticText.lookup(CONNECTION_AVAILABLE);
           discoveryStatus.setCommunicationStatus("", message);
        }
        else
        {
        	// When there is no connection, the status object supplies the resource key that names
        	// the reason.
        	message = staticText.lookup(status.getStatusKey());
        	discoveryStatus.setCommunicationStatus("71", message);   
        }
		// The result is ignored here. A false return only leaves coreDiscoveryWorker null until a
		// later call succeeds.
		verifyCcnDiscoveryIsSetup(site);
	}

    /**
     * Renders the whole log, with the false argument passed to toHtmlWithTimestamp, into the
     * status container and returns the serialized status as a one-element list.
     */
    public List<SimpleXmlStringPayload> getLog() {

		final List<SimpleXmlStringPayload> newList = new ArrayList<SimpleXmlStringPayload>();
		
		discoveryStatus.setStatusLog(statusMessageList.toHtmlWithTimestamp(false));
		
		newList.add(new SimpleXmlStringPayload(discoveryStatus.toString()));
        return newList;
    }

    /**
     * Requires that the core worker exists. It resets the run counter, clears the previous run's
     * messages and then runs the scan, with or without table discovery as chosen by
     * discoverTables. Any exception ends the run through addError.
     */
    public void discoverDevices(List<CcnAddressRange> scanRangeList, boolean discoverTables)
    {
        discoveredDeviceCount =0;
        try
        {
        	setInitiatedStatus();
        	if (discoverTables)
            {
        		coreDiscoveryWorker.discoverWithTables(scanRangeList);
            } else
            {
        		coreDiscoveryWorker.discover(scanRangeList);
            }
            
        }
        catch (DeviceTypeMismatchException dme)
        {
            if (trace.on)
                trace.error(dme.getMessage(), dme);

            // The mismatch text is built from the device address plus the resource entry named "e"
            // followed by the error number; for example, error number 12 looks up key "e12".
            String deviceInfo = dme.getAddress();
            int errorNumber = dme.getErrorNumber();
            String i18nMessage = ErrorNumber.numberToText(3053, messageLanguageResource,
                false, new Object[]{deviceInfo, messageLanguageResource.lookup("e" + errorNumber)});
            // The second argument carries the number of devices found before the failure, for the
            // termination and failure texts.
            addError(i18nMessage,  staticText.lookup(DISCOVERY_TERMINATED_ABNORMALLY_MESSAGE,"" +discoveredDeviceCount));
        }
        catch (Exception e) 
        {
            if (trace.on)
               trace.error(e.getMessage(), e);

            // Every other failure is reported under a different error number, with the exception's
            // own message as the only parameter.
            String i18nMessage = ErrorNumber.numberToText(3055, messageLanguageResource, false, new Object[]{e.getMessage()});
            addError(i18nMessage,  staticText.lookup(DISCOVERY_TERMINATED_ABNORMALLY_MESSAGE,"" +discoveredDeviceCount));
        }
    }

    
    /**
     * Logs the error under the next sequence id, sets the termination and failure texts, and
     * cancels the core scan, so one reported error ends the whole run.
     */
    private void addError(String error, String generalUiMessage)
    {
    	statusMessageList.errorMessage("" + messageSequenceId++, CJIO.js(error));
    	setTerminationStatus(staticText.lookup(generalUiMessage,""+discoveredDeviceCount));
    	discoveryStatus.setFailureMessage(generalUiMessage);
    	coreDiscoveryWorker.cancelDiscovery();
    }

    /**
     * Every termination path sets both counters to "-1", while setInitiatedStatus and
     * reportProgress set real counts.
     */
    private void setTerminationStatus(String status)
    {
      	discoveryStatus.setTerminationStatus(status);
    	discoveryStatus.setDevicesToDiscover("-1");
    	discoveryStatus.setDevicesDiscovered("-1");
    }

    /**
     * Clears the texts left by the previous run. The counters start at "1" and "0" until the
     * core's first reportProgress call replaces them.
     */
    private void setInitiatedStatus()
    {
        discoveryStatus.setTerminationStatus("");
    	discoveryStatus.setFailureMessage("");
    	discoveryStatus.setUserMessage("");
    	discoveryStatus.setDevicesToDiscover("1");
    	discoveryStatus.setDevicesDiscovered("0");
    }

    /**
     * Receives the core's device-discovery callbacks and writes into the outer worker's log,
     * status and cache. pointLimitExceeded lives for one run: start resets it, failure sets it and
     * complete reads it.
     */
    protected class MyDiscoveryObserver implements CcnDiscoveryObserver {
    	
    	private boolean pointLimitExceeded = false;
    	
		@Override
		public void start()
		{
			// A new log and a sequence id of zero are set for each run, so ids restart at "0" and
			// messages from the earlier run are dropped.
			statusMessageList = new DiscoveryStatusMessageManager();
			messageSequenceId = 0;
			pointLimitExceeded = false;
		}
		
		@Override
		public void update(CcnDiscoveredDevice dataItem)
		{
			// The id comes from the equipment dbid, e.g. dbid 42 gives "id_42". delete builds its
			// id the same way, so both callbacks target the same row.
			String deviceId = generateDeviceId(dataItem);
			if (trace.general)trace.info("success:  received discovered device device ["+deviceId+"]");

			// Devices in the UNKNOWN or NO_COMM state get no success message and are not counted.
			// Every device, whatever its state, still goes into the cache below.
			if (!(dataItem.getState() == CcnDiscoveredState.UNKNOWN || dataItem.getState() == CcnDiscoveredState.NO_COMM))
			{
                String message = staticText.lookup(DEVICE_DISCOVERY_MESSAGE, dataItem.getEqDisplayName());
				// endMessage keyed by the address closes the log entry that attempt opened for the
				// same address.
				statusMessageList.endMessage(dataItem.getCcnAddress(), CJIO.js(message));
				discoveryStatus.setUserMessage(message);
	        	discoveredDeviceCount++;
	        }
		
			updateBeanCache(deviceId, dataItem);
		}
		
		@Override
		public void failure(CcnAddress address, String message, String[] messageParams) {
			// With no message the default not-discovered key is used. The point-limit key also
			// sets the flag that complete later reports. In all cases the message is treated as a
			// resource key.
			if (message == null) {
				message = DEVICE_NOT_DISCOVERD_MESSAGE;
			} else if (message.equalsIgnoreCase(POINT_LIMIT_EXCEEDED)) {
				pointLimitExceeded = true;
			}
			String formattedMessage = staticText.lookup(message);
			// When parameters are given, the lookup with parameters replaces the plain lookup made
			// above.
			if (messageParams != null) {
				formattedMessage = staticText.lookup(message, messageParams);				
			}
			if (trace.general) trace.info("failure: received failure for device " + address + " " +formattedMessage);
			statusMessageList.endMessageWithError(address, CJIO.js(formattedMessage));
			discoveryStatus.setUserMessage(formattedMessage);

		}
		
		@Override
		public void complete(boolean cancelled) 
		{
			// A cancelled run reports the stop text with the device count. A finished run logs
			// completion and reports the found count; for example, 5 devices with the flag set
			// give the found text for 5 followed by the point-limit text.
			if (cancelled)
			{
				setTerminationStatus(staticText.lookup(STOP_SCAN_MESSAGE,""+discoveredDeviceCount));
			}
			else
			{
				statusMessageList.singleMessage(""+messageSequenceId++, CJIO.js(staticText.lookup(SIMPLE_COMPLETED_MESSAGE)));
				String formattedMessage = staticText.lookup("found_num_equipment", ""+discoveredDeviceCount);
				if (pointLimitExceeded) {
					formattedMessage += " " + staticText.lookup(POINT_LIMIT_EXCEEDED);
				}
				setTerminationStatus(formattedMessage);
			}
		}
		
		@Override
		public void delete(Long deletedDbid)
		{
			String deviceId = generateDeviceId(deletedDbid);
			if (trace.general)trace.info("Notified of a device delete on device:["+deviceId+"]");
			// The cache entry is removed only when the grid actually had that row, which keeps the
			// two collections in step.
			if (discoveredDeviceHds.deleteRow(deviceId))
			{
				dataItems.remove(deviceId);
			}
		}
	
		@Override
		public void notifyUser(String messageKey, Object[] args, boolean noReplace)
		{
            String message;

            // When noReplace is true, messageKey is a resource key looked up with args. When it is
            // false, messageKey is used verbatim as the text and args is ignored.
            if(noReplace) {
            	message = staticText.lookup(messageKey, args);
            } else {
            	message = messageKey;
            }

            statusMessageList.singleMessage(""+messageSequenceId++, CJIO.js(message));
			discoveryStatus.setUserMessage(message);
    	}

		@Override
		public void notifyUserOfError(String msg, String[] args)
		{
            // Errors go to the failure message rather than the user message, so a later progress
            // message does not overwrite them.
            String message = staticText.lookup(msg, args);

            statusMessageList.errorMessage(""+messageSequenceId++, CJIO.js(message));
			discoveryStatus.setFailureMessage(message);
		}

		@Override
		public void reportProgress(int totalSteps, int completedSteps)
		{
			// The core's step counts replace the placeholder counters from setInitiatedStatus, as
			// strings.
			discoveryStatus.setDevicesToDiscover(""+totalSteps);
			discoveryStatus.setDevicesDiscovered(""+completedSteps);
		}

		@Override
		public void attempt(CcnAddress address)
		{
            // Opens a log entry keyed by the address and records it as the device being attempted.
            // The table observer reads that record to name the device in its messages.
            String message = staticText.lookup(ATTEMPTING_MESSAGE, address.toString());

            statusMessageList.startMessage(address, CJIO.js(message));
	    	discoveryStatus.setAttemptingStatus(address);
			discoveryStatus.setUserMessage(message);
		}
		
		@Override
		public void skipped(CcnAddress address)
		{
            // Closes the entry that attempt opened for this address, with the skip text.
            String message = staticText.lookup(SKIPPED_DEVICE_AT,address.toString());
			statusMessageList.endMessage(address, CJIO.js(message));
			discoveryStatus.setUserMessage(message);
		}

		/**
		 * Inserts or replaces an entry. A known id replaces the cached device and changes its grid
		 * row, while a new id adds both, so the map and the grid always hold the same ids.
		 */
		private void updateBeanCache(String deviceId, CcnDiscoveredDevice deviceBean)
	    {
			if (dataItems.containsKey(deviceId))
			{
		    	if (trace.general)trace.info("updateApplyChanges: existing device id=["+deviceId+"]");
		    	dataItems.put(deviceId, deviceBean);
		    	discoveredDeviceHds.changeRow(deviceId, deviceBean);
			}
			else
			{
		    	if (trace.general)trace.info("updateApplyChanges: new existing device id=["+deviceId+"]");
		    	dataItems.put(deviceId, deviceBean);
		    	discoveredDeviceHds.addRow(deviceId, deviceBean);
			}
	    }
		
    }

    /**
     * Logs table-discovery progress for the device currently being attempted. Every message calls
     * toString on the attempting status, so the device observer's attempt must have recorded an
     * address first.
     */
    protected class MyTableDiscoveryObserver implements CcnTableDiscoveryObserver {

		@Override
		public void start()
		{
            String message = staticText.lookup(STARTING_TABLE_DISCOVERY,new Object[]{discoveryStatus.getAttemptingStatus().toString()});

            statusMessageList.singleMessage(""+messageSequenceId++, CJIO.js(message));
			discoveryStatus.setUserMessage(message);
		}

		@Override
		public void update(String changedSubject) throws CJException
		{
            String message = staticText.lookup(DISCOVERED_TABLE_MESSAGE,new Object[]{changedSubject,discoveryStatus.getAttemptingStatus().toString()});

            statusMessageList.singleMessage(""+messageSequenceId++, CJIO.js(message));
            discoveryStatus.setUserMessage(message);
		}
		
		@Override
		public void failed(Object address, String message) {
            String formattedMessage = staticText.lookup(FAILED_TABLE_DISCOVERY, new Object[]{discoveryStatus.getAttemptingStatus().toString(), message});

            statusMessageList.errorMessage(""+messageSequenceId++, CJIO.js(formattedMessage));
            discoveryStatus.setUserMessage(formattedMessage);
		}
		
		@Override
		public void complete() {
            String message = staticText.lookup(COMPLETED_TABLE_DISCOVERY, new Object[]{ discoveryStatus.getAttemptingStatus().toString()});

            statusMessageList.singleMessage(""+messageSequenceId++, CJIO.js(message));
            discoveryStatus.setUserMessage(message);
		}

		/**
		 * Table attempts produce no log entry; only start, update, failed and complete do.
		 */
		@Override
		public void attempt(String what) {
		}

		/**
		 * The flag changes only through setCancelled and is read back unchanged by hasCancelled.
		 */
		boolean cancelled = false;
		public void setCancelled(boolean savedValue) {
			this.cancelled = savedValue;
		}

		public boolean hasCancelled() {
			return cancelled;
		}
		
		@Override
		public void operationHasBeenCanceled() {
			setCancelled(false);
		}
    }
    
  
	/**
	 * Sorts the grid by the client's parameters and returns the whole grid as one document
	 * payload, not just the changes since the last poll.
	 */
	public List<SimpleXmlDocumentPayload> sort(QueryParameters sortParams)
	{
		if (trace.general)trace.info("sort request:" + sortParams.asXml());

		final List<SimpleXmlDocumentPayload> sortedDeviceList = new ArrayList<SimpleXmlDocumentPayload>();
		
       	discoveredDeviceHds.sort(sortParams);
       	
       	sortedDeviceList.add(discoveredDeviceHds.asDocumentPayload());
       	
       	if (trace.general)trace.info("sort request complete, returning ["+ discoveredDeviceHds.rowCount()+"]");
       	
       	return sortedDeviceList;
	}
	
	/**
	 * Applies each update operation in the client's change set to the matching cached device.
	 * @param changeSetFromClient
	 * @return an empty list
	 */
	public List<SimpleXmlStringPayload> update(XmlChangeSet changeSetFromClient)
	{

		if (trace.general)
		{
			trace.info("update: Received update from client. Changeset=["+changeSetFromClient.toString()+"]");
		}

		try
		{
			
			// The flag is restored in the finally block even when applying a change throws, so
			// changes are not left disabled.
			enableChanges = false;
			Iterator changesToApplyIterator = changeSetFromClient.getLinearChangeListIterator();
			
	        while (changesToApplyIterator.hasNext()) 
	        {
				if (trace.general) trace.info("update: applying update.");
		        XmlChange change = (XmlChange)changesToApplyIterator.next();
		        
				String changedBeanId = change.getId();
		    	// The change id equals the device id built by generateDeviceId, which is how a
		    	// client edit finds its cached device.
		    	CcnDiscoveredDevice dataItem = dataItems.get(changedBeanId);

		    	// Only update operations are applied; any other kind of change in the set is
		    	// skipped.
		    	if (change instanceof OperationUpdate) 
		    	{
					if (trace.on) trace.error("update: attempting update. device:["+changedBeanId+"]");
		    	    updateDevice((OperationUpdate) change, dataItem);
		    	}
	        }
	        
	        if (trace.general) trace.info("update: returning");
	        return new ArrayList<SimpleXmlStringPayload>();
		}
		finally
		{
			enableChanges = true;
		}
	}

	/**
	 * Applies the values of the atomic update to the device. A name change is written to core right away;
	 * a state change on a mismatched device resolves the mismatch.
	 * 
	 * @param atomicUpdateTransaction
	 * @param deviceBean
	 * @return true if a mismatch was resolved
	 */
    public boolean updateDevice(OperationUpdate atomicUpdateTransaction, CcnDiscoveredDevice deviceBean)
    {
    	if (trace.general) trace.info("updateDeviceBean: Applying device changes to device bean. Address=["+deviceBean.getCcnAddress()+"]");
	    XmlChangeValue[] values = atomicUpdateTransaction.getLinearValueList();
	    boolean beanHasChanged = false;
	    for (XmlChangeValue changeValue : values)
	    {
		    String value = changeValue.getPrimitiveValue();
		    String fieldName = changeValue.getPrimitiveId(); 
		    
		    // A switch on a null enum throws NullPointerException, so every primitive id must be a
		    // key of fieldIdMap. GeoLocationDisplayPath is mapped but falls to default and is
		    // ignored.
		    switch (fieldIdMap.get(fieldName))
		    {
		    	case DeviceName:
					if (trace.general) {trace.info("Changing device name: value=[" + value + "]");}
					setDisplayName(value, deviceBean);
					break;

		    	case State:
					if (trace.general) {trace.info("Changing device state: value=[" + value + "]");}
					// The new state value itself is never read. Any state edit on a MISMATCH or
					// TYPE_MISMATCH device triggers resolution, and on other states the edit does
					// nothing.
					if (deviceBean.getState() == CcnDiscoveredState.MISMATCH || deviceBean.getState() == CcnDiscoveredState.TYPE_MISMATCH)
					{
						resolveMismatchesWithFieldData(deviceBean);
						beanHasChanged = true;
					}
					
					break;

		    	default:
		    		break;
		    }

	    }
		
		if (trace.general) trace.info("updateMainTableContentRow: returning");
	    return beanHasChanged;
    }

    /**
     * Analyzes the changeset to determine if there is a change in status
     * @param changeSetFromClient
     * @return true if any update operation changes the state column
     */
    public boolean hasDownloadableChange(XmlChangeSet changeSetFromClient)
    {
		// Scans the set without applying anything and returns true at the first update value that
		// names the State column.
		Iterator changesToApplyIterator = changeSetFromClient.getLinearChangeListIterator();
		
        while (changesToApplyIterator.hasNext()) 
        {
	        XmlChange change = (XmlChange)changesToApplyIterator.next();
		    XmlChangeValue[] values = change.getLinearValueList();
		    if (change instanceof OperationUpdate) 
		    {
			    for (XmlChangeValue changeValue : values)
			    {
				    String fieldName = changeValue.getPrimitiveId(); 

				    if(HdsDiscoveredDeviceContainer.ColId.State.eval().equals(fieldName)) return true;
			    }
		    }
        }
        
        return false;
    }
    
    /**
     * <p>Resolves the device's mismatch in core. If this fails, appropriate failure messages 
     * are displayed in the UI.
     * @param dataItem
     * @return boolean - always true.
     */
    public boolean resolveMismatchesWithFieldData(CcnDiscoveredDevice dataItem)
    {
    	if (trace.general) trace.info("updateDeviceDataInCore: Applying device changes to core. Address=["+dataItem.getCcnAddress()+"]");
		try
		{
			// A failure here is logged and shown as the change-failure text, and the method still
			// returns true.
			coreDiscoveryWorker.resolveMismatch(dataItem);
		} 
		catch (CJException e)
		{
		    statusMessageList.errorMessage(""+messageSequenceId++, CJIO.js(e.getMessage()));
		    discoveryStatus.setFailureMessage(staticText.lookup(DISCOVERY_CHANGE_FAILURE));
	        if (trace.on) trace.error("A problem occurred applying changes to core. Failure message generated for client.", e);
		}
		
    	if (trace.general) trace.info("updateDeviceDataInCore: returning");
    	return true;    	
    }
           
	/**
     * Set the  display name from the value passed in through the web interface
     * @param displayName
     * @param bean 
     */
	public void setDisplayName(String displayName, CcnDiscoveredDevice bean)
    {
    	// Try-with-resources closes the session on every path. commit runs only if the equipment
    	// lookup and rename succeed, so on CJException the name is not committed.
    	try (CoreDataSession session = CoreDataSession.open(9))
    	{
        	CoreEquipmentNode eq = bean.getEquipmentNode(session);
            eq.setDisplayName(displayName);
        	session.commit();
		}
    	catch (CJException e)
		{
		    statusMessageList.errorMessage(""+messageSequenceId++, CJIO.js(e.getMessage()));
		    discoveryStatus.setFailureMessage(staticText.lookup(DISCOVERY_CHANGE_FAILURE));
	        if (trace.on) trace.error("A problem occurred applying changes to core. Failure message generated for client.", e);
		}
	}

	/**
	 * Offer up assigned devices to the discovery worker. 
	 * @param sortParams
	 * @return List<SimpleXmlStringPayload>
	 * @throws CJException
	 */
    public List<SimpleXmlStringPayload> findAssigned(QueryParameters sortParams) throws CJException
	{
		// Rebuilds the cache from the devices the core already knows.
		if (trace.general)trace.info("findAssigned request:" + sortParams.asXml());
		
		final List<SimpleXmlStringPayload> foundDeviceList = new ArrayList<SimpleXmlStringPayload>();		
	
		// just in case the page was reloaded, dump the cache
		dataItems.clear();
		
		// Without a CCN group the page gets an invalid-connection error and a failed communication
		// status, and an empty list is returned.
		if (!verifyCcnDiscoveryIsSetup(site))
		{
			String message = staticText.lookup("Bad_Comm_State_Message_Invalid_Connection");
	        statusMessageList.errorMessage("" + messageSequenceId++, CJIO.js(message));

	        discoveryStatus.setCommunicationStatus("71", message);	
	        
	        return foundDeviceList;
		}
		
	    
		try
        {
	        List<CcnDiscoveredDevice> assignedDevices = coreDiscoveryWorker.getDiscoveredDevices();
	
	        for (CcnDiscoveredDevice nextDevice : assignedDevices)
	        {
            	String deviceId = generateDeviceId(nextDevice);
            	if (trace.general)
            		trace.info("Inserting discovered device into HDS. Device id=["+deviceId+"]");
            	// Filling the map and the grid together keeps getDeviceCount in line with the rows
            	// shown.
            	dataItems.put(deviceId, nextDevice);
            	discoveredDeviceHds.addRow(deviceId, nextDevice);
            	
	        }
	        
		        
	        // Always resetting all devices from existing changes requried as we just got a brand new list from core.
	    	discoveredDeviceHds.clearChangeFlags();

	        // resort the result set and stuff the resulting indexes into the appropriate container so the client always knows where it stands.
	       	discoveredDeviceHds.sort(sortParams);
	       	// Returns a payload of the sorted grid, so the client sees the new list in the
	       	// requested order.
	       	foundDeviceList.add( discoveredDeviceHds.asPayload()); 
        }
        catch (CJException e)
        {
	        statusMessageList.errorMessage("" + messageSequenceId++, CJIO.js(e.getMessage()));
	        discoveryStatus.setFailureMessage(staticText.lookup(DISCOVERY_INITIALIZATION_FAILURE));
	        if (trace.on)
	            trace.error("A problem occurred finding existing discovered devices.", e);
        }

    	if (trace.general)trace.info("findAssigned request complete, returning ["+ discoveredDeviceHds.rowCount()+"]");
		return foundDeviceList;
	}
    
    
    
    
	public final void skipBus(int busNumber)
	{
		if (trace.general)trace.info("skipBus: busNumber=["+busNumber+"]");
		// The request is logged before it is passed to the core.
		statusMessageList.singleMessage("" + messageSequenceId++, staticText.lookup(SKIP_BUS_REQUEST,"" + busNumber));
		coreDiscoveryWorker.skipDiscoveryForBus(busNumber);
	}
	
	/**
	 * Only asks the core to cancel. The termination text is set when the core calls complete on
	 * the device observer.
	 */
	public final void stopScan()
	{
		statusMessageList.singleMessage("" + messageSequenceId++, staticText.lookup(STOP_SCAN_REQUEST));		
		coreDiscoveryWorker.cancelDiscovery();
	}

	private String generateDeviceId(CcnDiscoveredDevice dataItem)
	{
		return generateDeviceId(dataItem.getEquipmentDbid());
	}

	/**
	 * String concatenation turns a null dbid into "id_null", so all devices without a dbid share
	 * one id.
	 */
	private String generateDeviceId(Long dbid)
	{
		return "id_" + dbid;
	}

	/**
	 * Unregister this worker's observers from the core discovery worker
	 */
	public void close() 
	{
		if (coreDiscoveryWorker != null)
		{
			coreDiscoveryWorker.unregister(deviceDiscoveryObserver, tableDiscoveryConsumer);
		}
	}

	/**
	 * Get the number of discovered devices
	 * @return int - number of discovered devices. 
	 */
	public int getDeviceCount() {
		return dataItems.size();
	}

	/**
	 * Requests an auto download of the devices from the core discovery worker
	 */
	public void initiateDownloadMarked() 
	{
		try
		{
			if (coreDiscoveryWorker != null){
				coreDiscoveryWorker.downloadDevices();
			}
		}
		catch (CJException e)
		{
			trace.error("Failed to initiate autodownload for CCN devices", e);
		}
		
	}
	
	
}
