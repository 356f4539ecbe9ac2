/*
 * Produces module status text for a device node. handleModstatCommand first tries to turn the
 * parameter into a node, either as an expression relative to the current node or as a device id.
 * If that works, the parameter is cleared and status is read for the node's device, plus its
 * control device when the node is BACnet equipment. If the lookup throws CoreNotFoundException,
 * the raw parameter is sent as the status argument against the current node instead. All
 * connection, lookup and status calls go through the replaceable Utility instance.
 */
package com.callazo.green.core.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p/>
 * Get module status for a device.
 * <p/>
 */
public class ModstatRequest {
	/**
	 * Holds the helper used for connection, device lookup and status calls; setUtility swaps in
	 * another instance, such as a subclass.
	 */
	private Utility utility = new Utility();

	@NotNull
	public String handleModstatCommand(@NotNull String parameter, @NotNull CoreNode locCurrentNode) throws Exception {
		try {
			// Clearing the parameter after a successful lookup sends control down the device path
			// below. On CoreNotFoundException neither local changes.
			locCurrentNode = getLocationFromParameter(parameter, locCurrentNode);
			parameter = "";
		} catch (CoreNotFoundException e) {
			//todo tell user we didn't know what this was
		}

		// Non-empty only when the lookup failed. The unresolved text goes to the status query for
		// the current node, and this result skips filterUnprintable.
		if (!parameter.isEmpty()) {
			return doModstat(parameter, locCurrentNode);

		}

		// May be null when no device is found; doModstat then throws the CJException that asks the
		// user to navigate or give a parameter.
		CoreHWDevice curDevice = getDevice(locCurrentNode);

		String result = doModstat(curDevice);

		// Only BACnet equipment nodes yield a control device. Its status is appended straight
		// after the device's text, with no separator.
		CoreCcnHWDevice curControlDevice = getCcnDevice(locCurrentNode);
		if (curControlDevice != null) {
			result += doModstat(curControlDevice);
		}

		return filterUnprintable(result);
	}

	/**
	 * An empty parameter makes Utility.getModuleStatus look the status up by node rather than by
	 * argument.
	 */
	private String doModstat(CoreHWDevice device) throws Exception {
		return doModstat("", device);
	}

	/**
	 * The null check must come before getConnection, which dereferences the node.
	 */
	private String doModstat(String parameter, CoreNode node) throws Exception {
		if (node == null)
			throw new CJException("Either not on a valid device node or Parameter was not entered.  Navigate to the device to get modstat or enter parameter specifying the device.");


		Connection connect = getConnection(node);
		return utility.getModuleStatus(connect, node, parameter);
	}

	@Nullable
	private CoreHWDevice getDevice(CoreNode locCurrentNode) {
		try {
			return (CoreHWDevice) locCurrentNode.findMyDevice();
		} catch (CoreNotFoundException e) {
			return null;  // We couldn't find a device
		}
	}

	@Nullable
	private CoreCcnHWDevice getCcnDevice(CoreNode locCurrentNode) {
		try {
			// Checks the type first, so findMyControlDevice is only called on equipment nodes.
			if (!(locCurrentNode instanceof CoreBACnetEquipmentNode)) {
				return null;
			}

			return (CoreCcnHWDevice) locCurrentNode.findMyControlDevice();
		} catch (CoreNotFoundException e) {
			return null;  // We couldn't find a control device
		}
	}


	/**
	 * Expression evaluation is tried first. Only a CoreExpressionException falls back to the
	 * device-id lookup, and a CoreNotFoundException from that lookup propagates. An empty
	 * parameter returns currentNode unchanged.
	 */
	private CoreNode getLocationFromParameter(String parameter, CoreNode currentNode) throws CoreNotFoundException {
		if (!parameter.isEmpty()) {

			try {
				return currentNode.evalToNode(parameter);
			} catch (CoreExpressionException e) {
				return utility.getDeviceById(parameter, currentNode);
			}
		}

		return currentNode;
	}

	/**
	 * Rejects a NoConnectConnection before looking at its state. Any state other than
	 * Connection.CONNECTED raises a ConnectionException that names the state.
	 */
	private Connection getConnection(CoreNode location) throws ConnectionException {

		Connection connect = utility.getConnection(location);
		if (connect instanceof NoConnectConnection) {
			throw new ConnectionException("Modstat is unavailable while using No Connect Connection.");
		} else if (connect.getState() != Connection.CONNECTED) {
			throw new ConnectionException("Failed to get Module Status for " + location.toString() + ". Connection state is \"" + connect.getState() + "\".");
		}
		return connect;
	}

	/**
	 * This returns the string with unprintable characters filtered out.
	 * Things like ffh, tabs and line feeds are okay but control characters, etc
	 * are replaced with a question mark.
	 *
	 * @param result the raw information read from the device.
	 * @return the scrubbed result
	 */

	public static String filterUnprintable(String result) {
		int len = result.length();
		StringBuffer buf = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = result.charAt(i);
			if (Character.isISOControl(c) && !Character.isWhitespace(c))
				buf.append('?');
			else
				buf.append(c);
		}
		return buf.toString();
	}

	public void setUtility(Utility utility) {
		this.utility = utility;
	}

	/**
	 * Thin delegation to ConnectionManager and CommServiceUtility.
	 */
	protected static class Utility {
		public Connection getConnection(CoreNode location) throws ConnectionException {
			ConnectionSession session = ConnectionManager.connectTo(location);

			return session.getConnection();
		}

		public CoreNode getDeviceById(String deviceId, CoreNode location) throws CoreNotFoundException {
			return CommServiceUtility.resolveDeviceIdToCoreNode(location.getSession(), deviceId);
		}

		public String getModuleStatus(Connection connection, CoreNode location, String args) throws CJException {
			// A null or empty argument queries by location; otherwise the argument text is what
			// selects the target.
			if (args == null || args.length() == 0) {
				return CommServiceUtility.getModuleStatus(connection, location);
			} else {
				return CommServiceUtility.getModuleStatus(connection, args);
			}
		}
	}
}
