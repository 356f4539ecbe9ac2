package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.List;

public class UpdateDriver extends AbstractCommand {

	private PropertyResource			pr;
	public int execute() throws Exception {

		int retVal = 2;
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		// The operator must hold functional privilege 214 before any driver is touched; otherwise
		// only a failure popup is queued.
		boolean hasPriv = thisContext.session.getOperator().hasFunctionalPrivilege(214);
		
		pr = new PropertyResource(thisContext.session.getOperator().getUserLocale(), "StaticText");			
		if (!hasPriv) {
			retVal = generateFailureMessage(thisContext, pr.lookup("Not_authorized_to_update"));
		}
		else {
			// Only nodes in category 4096 are cast to CoreHWDevice below, so this check guards
			// that cast.
			boolean isDevice = thisContext.node.isInCategory(4096);
			if (!isDevice) {
				retVal = generateFailureMessage(thisContext, pr.lookup("Cannot_update_drivers_from"));
			}
			else {
				CoreHWDevice		deviceNode = (CoreHWDevice) thisContext.node;
				CoreEquipmentNode 	driverNode = deviceNode.getDriver();
				String originalDriver = driverNode.getDefinitionName();
				String newDriver = deviceNode.getLatestDriverDefinition();
				if (newDriver != null) {
					// Arguments choose the scope: empty updates this device only, "net" and "all"
					// update every device found with this device's driver, and anything else
					// fails. Surrounding whitespace is ignored, and a null args counts as empty.
					String action = (thisContext.args != null && thisContext.args.length() > 0 ? thisContext.args.trim() : "");
					if ("".equals(action))
						retVal = updateSingleDriver(thisContext, deviceNode, originalDriver, newDriver);
					else if ("net".equals(action))
						retVal = updatePeerDrivers(thisContext, deviceNode, originalDriver, newDriver);
					else if ("all".equals(action))
						retVal = updateAllDrivers(thisContext, deviceNode, originalDriver, newDriver);
					else
						retVal = generateFailureMessage(thisContext, pr.lookup("Invalid_option_for_updating"));
				}
				else
					retVal = generateFailureMessage(thisContext, pr.lookup("Latest_driver_not_found"));
			}
		}
		
		return retVal;
	}

	
	/**
	 * Checks the supplied device's driver to see if it's the latest, updates it if not.
	 * 
	 * @param thisContext - the command context
	 * @param deviceNode - the device node whose driver will be updated
	 * @param originalDriver - the driver definition name before the update
	 * @param newDriver - the driver definition name after the update
	 * @return the return code for the browser after the update attempt
	 * @throws CJException
	 */
	private int updateSingleDriver(ManualCommandContext thisContext, CoreHWDevice deviceNode, String originalDriver, String newDriver) throws CJException {

		// When the device already uses the latest definition nothing is replaced and the popup
		// still reports success.
		String subMsg;
		if (originalDriver.equals(newDriver))
			subMsg = pr.lookup("Single_driver_current", newDriver);
		else {
			subMsg = pr.lookup("Single_driver_updated", newDriver);
	        DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
	        // Audit info must be set on the helper before replaceDriver so the change is logged
	        // against the operator.
	        helper.setAuditlogInfo(thisContext.wbs.getOperator(), "Updating driver", null);
	        helper.replaceDriver(newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	
	/**
	 * Finds and updates all devices using the same driver as the supplied device.
	 * 
	 * @param thisContext - the command context
	 * @param deviceNode - the device node whose driver is used to find the devices
	 * @param originalDriver - the driver definition name before the update
	 * @param newDriver - the driver definition name after the update
	 * @return the return code for the browser after the update attempt
	 * @throws CJException
	 */
	private int updatePeerDrivers(ManualCommandContext thisContext, CoreHWDevice deviceNode, String originalDriver, String newDriver) throws CJException {

		String subMsg;
		if (originalDriver.equals(newDriver))
			subMsg = pr.lookup("Network_drivers_current", newDriver);
		else {
			subMsg = pr.lookup("Network_drivers_updated", newDriver);
	        DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
	        helper.setAuditlogInfo(thisContext.wbs.getOperator(), "Updating drivers in network", null);
	        // The device list is gathered from the helper before replacing, so every device
	        // sharing the original driver receives newDriver in one call.
	        List<CoreHWDevice> devices = helper.findDevicesWithMyDriver();
	        helper.replaceDrivers(devices, newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	
	/**
	 * Finds and updates all devices using the same driver as the supplied device.
	 * 
	 * @param thisContext - the command context
	 * @param deviceNode - the device node whose driver is used to find the devices
	 * @param originalDriver - the driver definition name before the update
	 * @param newDriver - the driver definition name after the update
	 * @return the return code for the browser after the update attempt
	 * @throws CJException
	 */
	private int updateAllDrivers(ManualCommandContext thisContext, CoreHWDevice deviceNode, String originalDriver, String newDriver) throws CJException {

		String subMsg;
		if (originalDriver.equals(newDriver))
			subMsg = pr.lookup("All_drivers_current", newDriver);
		else {
			subMsg = pr.lookup("All_drivers_updated", newDriver);
	        DeviceNodeHelper helper = new DeviceNodeHelper(deviceNode);
	        helper.setAuditlogInfo(thisContext.wbs.getOperator(), "Updating all drivers", null);
	        // Same steps as the network update; only the popup message and audit text differ.
	        List<CoreHWDevice> devices = helper.findDevicesWithMyDriver();
	        helper.replaceDrivers(devices, newDriver);
		}
		return generateSuccessMessage(thisContext, subMsg);
	}

	
	/**
	 * Always returns 0, the success code, after queuing the popup.
	 */
	private int generateSuccessMessage(ManualCommandContext thisContext, String subMsg) {

        StringBuffer buff = new StringBuffer(pr.lookup("Update_Complete"));
        addMessage(thisContext, subMsg, buff);
        return 0;		
	}


	private void addMessage(ManualCommandContext thisContext, String subMsg, StringBuffer buff) {
		buff.append(subMsg);
        // The text is escaped with CJIO.js before being placed inside a quoted JavaScript string
        // so quotes and line breaks in messages cannot end the literal.
        thisContext.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(buff.toString() + "\n\r") + "\")"));
	}
	
	
	/**
	 * Always returns 2, the failure code, so callers can return this value directly.
	 */
	private int generateFailureMessage(ManualCommandContext thisContext, String subMsg) {

        StringBuffer buff = new StringBuffer(pr.lookup("Update_Failed"));
        addMessage(thisContext, subMsg, buff);
        return 2;		
	}


}
