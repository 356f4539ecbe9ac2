package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.discovery.bacnet.UIState;
import com.callazo.green.web.discovery.bacnet.UIStateDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * HeaderItemCollectors are responsible for processing their headers and determining
 * what information goes into that header. 
 *
 */
public abstract class HeaderItemCollector
{
	private static final CJTrace trace = new CJTrace(HeaderItemCollector.class);

	/**
	 * Polled items are rebuilt on each process call; one-time items hold single messages and are
	 * cleared when any new message loads.
	 */
	InfoItemsContainer polledInfoItems = new InfoItemsContainer();
	InfoItemsContainer oneTimeInfoItems = new InfoItemsContainer();

	protected PropertyResource buttonText;
	protected PropertyResource hoverText;
	protected PropertyResource staticText;
	protected PropertyResource networkMessagesText;
	protected PropertyResource messageLangResources;


	boolean firstTimeThru = true;
	boolean isValid = true;
	UserSession us = null;
	boolean exclude = false;

	String buttonColor = null;
	String pageType = null;

	boolean checkModuleOffline = false;
	boolean skipParmMismatch = false;

	HeaderItemCollector(UserSession us)
	{
		this.us = us;
		if (this.us != null)
		{
			// Resource bundles are loaded only with a session; without one, lookups that use them
			// would fail.
			buttonText = new PropertyResource(us.getOperator().getUserLocale(), "ButtonText");
			hoverText = new PropertyResource(us.getOperator().getUserLocale(), "HoverText");
			staticText = new PropertyResource(this.us.getOperator().getUserLocale(), "StaticText");
			// these are the labels for error messages
			networkMessagesText = new PropertyResource(this.us.getOperator().getUserLocale(), "network-messages");
			messageLangResources = new PropertyResource(this.us.getOperator().getUserLocale(), "MessageLanguageResource");
		}
	}

	/**
	 * Static helper method to determine the equipment or device associated with the given headerItem
	 * @param locationNode - the node on which this header is located
	 * @return the equipment or device to which the header is tied
	 * @throws CJException if the node is not at or under an equipment or device
	 */
	static CoreNode getEquipmentOrDevice(CoreNode locationNode) throws CJException
	{
		try
		{
			// Equipment is tried first, then device; a node under both resolves to the equipment.
			locationNode = locationNode.findMyEquipment();
			if (trace.verbose)
				trace.info("locationNode is at or under an equipment "+ locationNode.getPath() );
		}
		catch (CoreNotFoundException ex)
		{
			try
			{
				locationNode = locationNode.findMyDevice();
				if (trace.verbose)
					trace.info("locationNode is at or under a device "+ locationNode.getPath());
			}
			catch (CoreNotFoundException ex2)
			{
				// Thrown when neither is found; CommonHeaderManager treats this as not being on a
				// device page.
				throw new CJException("Cannot create HeaderItemCollector: headerItem is not an equipment or a device");
			}
		}
		return locationNode;
	}

	/**
	 * Processes the info for this particular header.  Will write out to the polledInfoItemContainer as desired
	 * @return boolean indicating whether the header data needs to be rewritten
	 */
	abstract boolean process();

	/**
	 * Handles any processing that must be done when a button has been clicked
	 * @param button the actual button type pressed
	 * @return the FollowUpAction for the button
	 */
	abstract FollowUpAction processButtonAction(CommonHeaderButton.Type button);

	/**
	 * Called by setOptions to handle any options that may be set
	 * which need to be stored off and changed during the processing of the collector.
	 * @param options other options that can be passed in.  Should use string variables and convert to ints
	 *                or whatever is desired and save that locally to the collector.
	 */
	abstract void initializeCollector(Map<String,String> options);

	/**
	 * Tell the collector to reset the tasks so the table processing starts anew
	 */
	abstract void resetTasks();

	/**
	 * cleanup - called when we are all done and the collector is being removed
	 */
	void close()
	{
		// Closing only marks the collector invalid; the manager then stops processing it.
		setIsValid(false);
	}

	void setIsValid(boolean valid)
	{
		this.isValid = valid;
	}

	boolean getIsValid()
	{
		return isValid;
	}

	/**
	 * Get all the information in any info container
	 * @return the polled info items followed by the one time info items
	 */
	List<CommonHeaderInfo> getInfo()
	{
		// Polled items come first, then one-time items, which sets the display order.
		List<CommonHeaderInfo> newInfoItems = new ArrayList<CommonHeaderInfo>();

		newInfoItems.addAll(polledInfoItems.getInfo());
		newInfoItems.addAll(oneTimeInfoItems.getInfo());

		return newInfoItems;
	}

	/**
	 * Called by CommonHeaderManager to handle any options that may be set
	 * which need to be stored off and changed during the processing of the collector.
	 * @param options strings of options that may have been passed in.  Some options are to be
	 *                stored off to handle before the processing of the collector.
	 */
	void setOptions(Map<String,String> options)
	{
		// Null values leave existing color and page type unchanged.
		setButtonColor(options.get("buttonColor"));
		setPageType(options.get("pagetype"));
		// Subclasses read their own options after the common ones are set.
		initializeCollector(options);
	}

	/**
	 * Loads a new polled message in the collector.
	 * To make sure this new polled message gets displayed, we need to clear the
	 * one time and polled info containers of anything.
	 * @param message the message to load to the display.
	 */
	void loadPolledMessage(String message)
	{
		// Both containers are cleared so the new message is the only one shown.
		clearAllInfoContainers();
		polledInfoItems.addInfo(message);
	}

	/**
	 * Loads a new one time message in the collector.  To make sure this new one time message gets displayed,
	 * we need to clear the one time and polled info containers of anything.
	 * NOTE:  One time messages will override others such as when a new message comes
	 * in while the previous has not yet been displayed, it will get replaced with the new one time message.
	 * @param message the message to load to the display.
	 */
	void loadOneTimeMessage(String message)
	{
		clearAllInfoContainers();
		oneTimeInfoItems.addInfo(message);
	}

	void clearAllInfoContainers()
	{
		oneTimeInfoItems.clearInfo();
		polledInfoItems.clearInfo();
	}


	void setButtonColor(String buttonColor)
	{
		if(buttonColor!=null)
		{
			this.buttonColor=buttonColor;
			if(trace.verbose) trace.info("setting buttonColor = "+this.buttonColor);
		}
	}

	void setPageType(String pageType)
	{
		if(pageType!=null)
		{
			this.pageType=pageType;
			if(trace.verbose) trace.info("setting pageType = "+this.pageType);
		}
	}

	void setSkipParmMismatch(String skipParmMismatch)
	{
		if(skipParmMismatch!=null)
		{
			// Any text other than "true", ignoring case, sets the flag false.
			this.skipParmMismatch= skipParmMismatch.equalsIgnoreCase("true");
			if(trace.verbose) trace.info("setting skipParmMismatch = "+this.skipParmMismatch);
		}
	}


	/**
	 * create a button that can be placed in the common header info
	 * @param type the button type
	 * @param disableOnAction boolean indicating if the button should disable itself when pressed
     * @return the new button with the specified type
     */
	public CommonHeaderButton createButton(CommonHeaderButton.Type type, boolean disableOnAction)
	{
		return createButton(type, null, disableOnAction);
	}


	/**
	 * Create a button that can be placed in the common header info.  This button
	 * must be accompanied by a warning because it displays a confirm dialog prior to processing
	 * the button action.
	 * @param type the button type
	 * @param warning the string indicating the warning to be displayed in the confirm dialog
	 * @param disableOnAction boolean indicating if the button should disable itself when pressed
     * @return the new button with the specified type and warning
     */
	public CommonHeaderButton createButton(CommonHeaderButton.Type type, String warning, boolean disableOnAction)
    {
    	String buttonLabel = type.getText();

    	// With disableOnAction, only this button is disabled when pressed.
    	if (disableOnAction)
	       	return new CommonHeaderButton(type, buttonText.lookup(buttonLabel),
           								  warning, Arrays.asList(type),
           								  hoverText.lookup(buttonLabel+"_hover"));
    	else
	       	return new CommonHeaderButton(type, buttonText.lookup(buttonLabel),
   								  warning, CommonHeaderButton.NO_DISABLE,hoverText.lookup(buttonLabel+"_hover"));
    }



	/**
	 * create a button that can be placed in the common header info.
	 * @param type the button type
	 * @param disableOnAction list of the buttons to disable when this button is pressed
     * @return the new button with the specified type and disable on action list
     */
	public CommonHeaderButton createButton(CommonHeaderButton.Type type, List<CommonHeaderButton.Type> disableOnAction)
    {
    	String buttonLabel = type.getText();
       return new CommonHeaderButton(type, buttonText.lookup(buttonLabel),
           										CommonHeaderButton.NO_WARNING, disableOnAction,
           										hoverText.lookup(buttonLabel+"_hover"));
    }

	/**
	 * Create a button that can be placed in the common header info.  This button
	 * must be accompanied by a warning because it displays a confirm dialog prior to processing
	 * the button action.
	 * @param type the button type
	 * @param warning the string indicating the warning to be displayed in the confirm dialog
	 * @param disableOnAction list of the buttons to disable when this button is pressed
     * @return the new button with the specified type and warning
     */
	public CommonHeaderButton createButton(CommonHeaderButton.Type type, String warning, List<CommonHeaderButton.Type> disableOnAction)
    {
    	String buttonLabel = type.getText();
        return new CommonHeaderButton(type, buttonText.lookup(buttonLabel),
        												warning, disableOnAction,
        												hoverText.lookup(buttonLabel+"_hover"));
    }


	/**
	 * Writes the message text for every header and status state to standard output, for listing
	 * the strings.
	 */
	public static void printAllMessages(UserSession us)
	{
		System.out.println("");
		System.out.println("Messages that show up in header of pages for equipment or devices");
		new DiscoveryHeaderItemCollector(us).printMessages();

		// these are the labels for error messages
		PropertyResource networkMessagesText = new PropertyResource(us.getOperator().getUserLocale(), "network-messages");

		// static text resource strings
		PropertyResource staticText = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");

		System.out.println("");
		System.out.println("Messages that show up in the Download / Actions table as text and hover text on the status column");
		for (UIState state : UIState.values())
		{
			// Downloading has one message per detail suffix; busy has none.
			if (state == UIState.DOWNLOADING)
			{
				for (UIStateDetail detail : UIStateDetail.values())
					System.out.println(networkMessagesText.lookup("controller_status_short_"+state.getKey()+detail.getKeySuffix()) +" - "+
							   						networkMessagesText.lookup("controller_status_detail_"+state.getKey()+detail.getKeySuffix()));
			}
			else if (state != UIState.BUSY)
			{
				System.out.println(networkMessagesText.lookup("controller_status_short_"+state.getKey()) +" - "+
								   						networkMessagesText.lookup("controller_status_detail_"+state.getKey()));
			}
		}

		System.out.println("");
		System.out.println("Informational messages that show up in the popup when the little \"i\" button is clicked on the Download / Actions page.");

		String device = "<Display Path> (<net>:<id>)";
		for (UIState state : UIState.values())
		{
			if (!state.isVerbose())
			{
				if (state == UIState.DOWNLOAD_FAILED)
				{
					String taskString = networkMessagesText.lookup(TaskSet.MEMORY_BBMD.toResourceKey());
					System.out.println( networkMessagesText.lookup("controller_status_log_"+state.getKey(), new String[]{device, taskString, "<details>"}));
				}
				else if (state == UIState.MISSING_FILES)
					System.out.println( networkMessagesText.lookup("controller_status_log_"+state.getKey(), new String[]{device,"<files>"}));
				else if (state  == UIState.ERROR)
				{
					System.out.println( networkMessagesText.lookup("controller_status_log_"+state.getKey(), new String[]{device, TaskSet.MEMORY_BBMD.toString(), "<details>"}));
					System.out.println( networkMessagesText.lookup("controller_status_log_network_conflicts", new String[]{device, "<details>"}));
				}
				else if (state == UIState.DOWNLOADING)
				{
					for (UIStateDetail detail : UIStateDetail.values())
						System.out.println(networkMessagesText.lookup("controller_status_log_"+state.getKey()+detail.getKeySuffix(), device));
				}
				else
					System.out.println( networkMessagesText.lookup("controller_status_log_"+state.getKey(), device));
			}
		}

		System.out.println("");
		System.out.println("Error messages that show up in the popup when the little \"i\" button is clicked on the  Download / Actions page.");
		System.out.println(networkMessagesText.lookup("Discovery_Parameter_Upload_Failed", new String[]{device, "<detailed>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Download_Failed", new String[]{device, "<detailed>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Device_Creation_Failed", new String[]{device, "<details in english>"}));
		System.out.println(networkMessagesText.lookup("Failed_To_Assign_View", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Upload_System_Limit_Reached", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Upload_Device_Limit_Reached", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Upload_Equipment_Limit_Reached", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Upload_Failed", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Scan_Failed", new String[]{device,"<details in english>"}));
		System.out.println(networkMessagesText.lookup("Discovery_Router_is_not_on_ip_network"));
		System.out.println(networkMessagesText.lookup("Discovery_Router_has_wrong_vendor_id"));
		System.out.println(networkMessagesText.lookup("Discovered_Device_ID_is_not_configured"));


		System.out.println("");
		System.out.println("******************* CCN DISCOVERY *******************");
		System.out.println("");
		// ccn discovery messages
		System.out.println("CCN discovery has its own set of text and hover text that shows up in the table");

		System.out.println(staticText.lookup("No_Communications") + " - "+ staticText.lookup("No_Comm_Hover") );
		System.out.println(staticText.lookup("Model_Mismatch") + " - "+ staticText.lookup("Mismatch_Hover") );
		System.out.println("<check>" + " - "+ staticText.lookup("Existing_Hover") );
		System.out.println("<blank>" + " - "+ staticText.lookup("Unknown_Hover") );
		System.out.println(staticText.lookup("New_Equipment") + " - "+ staticText.lookup("New_Hover") );
		System.out.println(staticText.lookup("New_Version_Applied") + " - "+ staticText.lookup("Eq_Def_Mismatch_Hover") );
		System.out.println(staticText.lookup("Classification_Mismatch")  + " - "+ staticText.lookup("Classification_Mismatch_Hover") );
		System.out.println(staticText.lookup("Rescan_Required") + " - "+ staticText.lookup("Rescan_Required_Hover") );
		System.out.println(staticText.lookup("Downloading_in_progress")  + " - "+ staticText.lookup("Downloading_changes") );
		System.out.println(staticText.lookup("Download_Failed") +" - <details in english>");

		System.out.println("");
		System.out.println("CCN discovery also has messages that appear while discovering");
		System.out.println(staticText.lookup("Stop_Scan_Message", "X"));
		System.out.println(staticText.lookup("Device_Discovery_Message", "<equipment name>"));
		System.out.println(staticText.lookup("Device_Not_Discoverd_Message"));
		System.out.println(staticText.lookup("Failed_to_complete_device_scan"));
		System.out.println(staticText.lookup("point_limit_exceeded"));
		System.out.println(staticText.lookup("found_num_equipment", "X"));
		System.out.println(staticText.lookup("Attempting_Message", "<dev addr>"));
		System.out.println(staticText.lookup("Discovery_Terminated_Abnormally_Message", "X"));
		System.out.println(staticText.lookup("System_Device_Limit_Reached", new Object[]{"<address>", "<limit>"} ));
		System.out.println(staticText.lookup("Integrator_Device_Limit_Reached", new Object[]{"<address>", "<limit>"} ));
		System.out.println(staticText.lookup("Integrator_Equipment_Limit_Reached", new Object[]{"<address>", "<limit>"} ));
		System.out.println(staticText.lookup("Skipped_Device_At", "<address>" ));
		System.out.println(staticText.lookup("Starting_Table_Discovery", "<address>"));
		System.out.println(staticText.lookup("Discovered_Table_Message", new Object[]{"<table>" , "<address>"}));
		System.out.println(staticText.lookup("Failed_Table_Discovery", new Object[]{"<address>" , "<details>"}));
		System.out.println(staticText.lookup("Completed_Table_Discovery", "<address>"));
		System.out.println(staticText.lookup("Discovery_Change_Failure"));
		System.out.println(staticText.lookup("Discovery_Initialization_Failure"));
		System.out.println(staticText.lookup("Skip_Bus_Request", "<bus>"));
		System.out.println(staticText.lookup("Skip_Element_Request", new Object[]{"<element>","<bus>"}));
		System.out.println(staticText.lookup("changed_control_program", new String[] {"<address>","<oldeq>" , "<neweq>"}));
		System.out.println(staticText.lookup("No_Devices_Found_In_System"));
		System.out.println(staticText.lookup("Bad_Comm_State_Message_Not_Avail"));
		System.out.println(staticText.lookup("Bad_Comm_State_Message_Connecting"));
		System.out.println(staticText.lookup("Connection_Available"));
		System.out.println(staticText.lookup("Bad_Comm_State_Message_In_Use_Downloading"));
		System.out.println(staticText.lookup("Bad_Comm_State_Message_Not_Avail"));
		System.out.println(staticText.lookup("Initializing_System_Components"));
	}

	protected void dumpResults(InfoItemsContainer infoItems)
	{
		List<CommonHeaderInfo> allInfo = infoItems.getInfo();

		for (CommonHeaderInfo info : allInfo)
		{
			String dump = info.getMessage();
			// A separator is added only when buttons follow the message.
			if (info.getButtons().size() > 0)
				dump += " - " ;

			for (CommonHeaderButton button : info.getButtons())
				dump += " ["+button.getType().getText()+"]";

			System.out.println(dump);
		}
	}
}
