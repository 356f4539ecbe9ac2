package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.JSONFormatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager that tracks what items are being displayed in the common header
 * and creates the JSON to pass to the client.  It creates the appropriate
 * HeaderItemCollector to process the location page from which it was
 * called.
 */
public class CommonHeaderManager
													implements StatusUpdateManager, Closeable, JSONFormatter
{
	private static final CJTrace trace = new CJTrace(CommonHeaderManager.class);


	/**
	 * Header options saved through addHeaderOption; they are handed to the collector only when it
	 * is next built, and are cleared when the manager is reused for a new location.
	 */
	private Map<String, String> options = new HashMap<String, String>();

	private HeaderItemCollector collector;
	/**
	 * Last JSON string sent to the client, kept so toJSON can return null when nothing changed;
	 * reset to null on reuse so the first poll at a new location always sends data.
	 */
	private String previousHeaderData = null;
	private UserSession us = null;
	private CoreNode locationNode;
	/**
	 * While true, no collector exists for the current location yet; getHeaderUpdates builds it on
	 * the next poll, so collector may still be the old closed one or null until then.
	 */
	private boolean initializeCollector = true;

	private static final String JSON_ACTION_HIDE = "{\"action\":\"hide\"}";
	private static final String JSON_ACTION_DISPLAY_COMMA = "{\"action\":\"display\",";
	private static final String JSON_ACTION_DISPLAY = "{\"action\":\"display\"}";
	private static final String JSON_BUTTON_COLOR = "\"buttoncolor\":\"";
	private static final String JSON_QUOTE_COMMA="\",";
	private static final String JSON_EXTRA_PADDING="\"extrapadding\":\"true\",";
	private static final String JSON_CONTENT_START = " \"content\": [ ";
	private static final String JSON_COMMA = ",";
	private static final String JSON_CONTENT_END = "]}";

    public static final String KEY="COMMON_HEADER_MANAGER";

	/* maps the string representation of the button type to the button type so that
					  * we can find the actual button type as passed in to us. */
	private static Map<String, CommonHeaderButton.Type> buttonMap = new HashMap<String, CommonHeaderButton.Type>();
	/**
	 * Builds the lookup from each button type's key to its type so processButtonAction can turn
	 * the client's string back into a type.
	 */
	static
	{
		for (CommonHeaderButton.Type type : CommonHeaderButton.Type.values())
			buttonMap.put(type.getKey(), type);
	}


	private CommonHeaderManager(CoreNode locationNode, UserSession us)
	{
		this.us = us;
		this.locationNode = locationNode;
	}

	/**
	 * Static creation method
	 * @param locationNode - the location at which the common header manager as created
	 * @param us the user session
	 * @return the newly created common header manager.
	 */

	public static synchronized CommonHeaderManager getCommonHeaderManager(CoreNode locationNode, UserSession us) {

		// Returns null rather than throwing, so callers must handle a null manager.
		if ((locationNode == null) || (us == null))
		{
			trace.error("Problem creating CommonHeaderManager.  Either the locationNode, us, or product was null.");
			return null;
		}

		if(trace.verbose)
			trace.info("in getCommonHeaderMgr - sessionid = " + ((WebBrowserSession)us).getBinder().getCoreDataSession().getSessionId());

		// One manager is kept per user session under KEY and reused across page loads instead of
		// creating a new one each time.
		CommonHeaderManager headerMgr = (CommonHeaderManager) us.get(KEY);

		if(headerMgr == null) {
			headerMgr = new CommonHeaderManager(locationNode, us);
		}
		else {
			// re-initialize as necessary
			if (trace.verbose) trace.info("in getCommonHeaderMgr - re-initializing instance variables ");

			// The old collector is closed before the fields are reset so it stops being valid; the
			// new one is built lazily on the next poll.
			headerMgr.closeCollector();   // close the old collector
			headerMgr.previousHeaderData = null;
			headerMgr.initializeCollector = true;  // need to re-init collector to the new location node
			headerMgr.locationNode = locationNode;
			headerMgr.us = us;
            headerMgr.options.clear();
		}			
		// Stored back even when reused, so the session always maps KEY to this instance.
		us.put(KEY, headerMgr);
		return headerMgr;
	}



	/**
	 * Factory to create appropriate HeaderItemCollector for the given headerItem
	 * @param locationNode - where the common header is located
	 * @param us - the user session
	 * @param options - a set of options that will be passed to the created collector.
	 * @return the newly created HeaderItemCollector or a no-op version if an appropriate one is not found
	 */
	private HeaderItemCollector createCollector(CoreNode locationNode, UserSession us, Map<String, String> options)
	{
		// Stays null if the schedules check does not match, and is then replaced by an empty
		// collector below.
		HeaderItemCollector collector = null;

		// check if BACnet discovered device or equipment
		try
		{
			// try to find the equipment or the device that this location is located at or under
			CoreNode deviceOrEquipment = HeaderItemCollector.getEquipmentOrDevice(locationNode);
			collector = new DiscoveryHeaderItemCollector(deviceOrEquipment, us);
		}
		catch (ClassCastException e)
		{
			// Only a ClassCastException from lookup or construction lands here; any other failure
			// takes the next branch.
			trace.error("Problem creating collector.  Location node is not an instance of a CoreNode.  Defaulting to empty default collector.");
			collector = new EmptyHeaderItemCollector(us);
		}
		catch (Exception e)
		{
			/**
			 * Not on a device or equipment therefore do not display the header.  EXCEPT in one case:
			** the Schedules page has its own page status when uploading / downloading
			** so we need a way to collect that info too.
			 */
			if (us instanceof WebBrowserSession)
			{
				// Not at or under an equipment or device; the only other page given a header is
				// the schedules action of a web browser session.
				try
				{
					Location location = ((WebBrowserSession) us).getLocationObject();
					// Any other action leaves collector null, so the empty collector is used.
					if (location.getCurrentAction().getName().equals("schedules"))
						collector = new ScheduleAreaHeaderItemCollector(locationNode, us);
				}
				catch (InvalidLocationException e1)
				{
					trace.error("Problem creating collector.  Defaulting to empty default collector : " + e1.getMessage());
				}
			}
			else
				trace.error("Problem creating collector.  Defaulting to empty default collector : " + e.getMessage());
		}

		// Guarantees a non-null collector is always returned.
		if (collector == null)
			collector = new EmptyHeaderItemCollector(us);

		// if the collector is not valid, we don't want to get or set options
		if (collector.getIsValid())
		{
			// pass in any other options
			collector.setOptions(options);
		}

		return collector;
	}


	/**
	 * Implements the StatusUpdateManager getHeaderUpdates API.
	 * @return the new header data or null if there are no changes.
	 */
	public String getHeaderUpdates()
	{
		String retValue = null;

		if (initializeCollector)
		{
			// Cleared before creating, so a failed creation is not retried on later polls.
			initializeCollector = false;

			try
			{
				// Options added since the last reset are applied here, at creation time only.
				this.collector = createCollector(locationNode, us, options);
			}

			catch (Exception e)
			{
				// returning null signals that the collector could not be created
				trace.error("Problem in getHeaderUpdates - returning null: " + e.getMessage());
				return null;
			}
		}

		// A closed collector reports invalid and produces no updates.
		if (collector.isValid)
		{
			// toJSON can still return null if the produced JSON equals the previous one.
			if (collector.process())
				retValue = toJSON();
		}
		else
		{
			if (trace.verbose)
				trace.info("In getHeaderUpdates - collector is not valid - not processing");
		}

		return retValue;
	}

	/**
	 * False until the collector for the current location has been built by a poll.
	 */
	public boolean isCollectorValid()
	{
		return !initializeCollector && collector.isValid;
	}


	/**
	 * Handles when a button associated with a particular info item has been pressed
	 * @param buttonType string representation of the button type pressed
	 * @return FollowUpAction for the caller to process 
	 */
	public FollowUpAction processButtonAction(String buttonType)
	{
		if (buttonType == null)
		{
			trace.error("Unable to determine what button action to perform");
			return null;
		}

		// An unknown key maps to a null type, which is passed on to the collector as is.
		return collector.processButtonAction(buttonMap.get(buttonType));
	}

	/**
	 * Write everything from all InfoItemsContainers to a JSON string for consumption by the client
	 * @return the JSON string, or null if it is unchanged since the last call
	 */
	public String toJSON()
	{
		StringBuffer data = new StringBuffer();

		List<CommonHeaderInfo> info = collector.getInfo();

			// An empty or null list produces the hide action instead of display.
			if (info != null && !info.isEmpty())
			{
				// indicate that the content of the header should be displayed
				data.append(JSON_ACTION_DISPLAY_COMMA);

				// put in button color if specified
				if (collector.buttonColor != null)
				{
					// The color is inserted into the JSON as is, with no escaping.
					data.append(JSON_BUTTON_COLOR).append(collector.buttonColor).append(JSON_QUOTE_COMMA);
				}

				// Only graphics and logic pages get the extra padding flag.
				if ("graphics".equals(collector.pageType) || "logic".equals(collector.pageType))
				{
					data.append(JSON_EXTRA_PADDING);
				}

				data.append(JSON_CONTENT_START);

				// write out what is in our array list by converting to json
				boolean firstTimeThru = true;
				// Items are comma separated; e.g. two items give "[ a,b]}".
				for (CommonHeaderInfo infoItem : info)
				{
					if (!firstTimeThru)
					{
						data.append( JSON_COMMA);
					}
					data.append( infoItem.toJSON());
					firstTimeThru = false;
				}
				data.append(JSON_CONTENT_END);
			}
		else
		{
			data.append(JSON_ACTION_HIDE);
		}

		// if this content is the same as what was last written then do not return it
		String newHeaderData = data.toString();

		// An identical payload returns null so the client does not redraw an unchanged header.
		if(previousHeaderData != null && previousHeaderData.equals(newHeaderData)){
			return null;
		}

		// All the info is written at this point - write it out
		//need to log what got written to the log for problem resolution
		if (trace.verbose)
			trace.info("Writing out new header data to the page:"+ newHeaderData);

		// save off the string that was written out because we want to prevent rewrites if no change happened
		previousHeaderData = newHeaderData;
		return  newHeaderData;
	}

	/**
	 * Add a new option
	 * @param key unique key for the option
	 * @param value value for the option.  will be overwritten if reusing the exact same key
	 */
	public void addHeaderOption(String key, String value)
	{
		// Null keys or values are ignored rather than stored.
		if (key != null && value != null)
			options.put(key,value);
	}

	HeaderItemCollector getCollector()
	{
		return collector;
	}

	public void setCollectorOptions(HashMap<String, String> options) {
		collector.setOptions(options);
	}

	public void resetTasks()
	{
		if (trace.verbose) trace.info("Resetting the collector");
		// Fails if no collector has been built yet.
		collector.resetTasks();
	}

	public void closeCollector()
	{
		if (collector != null)
			collector.close();
	}

	public void close()
	{
		closeCollector();
	}
}
