package com.callazo.green.ccn.init;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.util.List;

/**
 * Startup helpers run once at service start. Each database step opens its own session and logs its
 * own faults, so one failing step does not stop the later ones.
 */
public class CcnStartupHelper {

	private static final CJTrace trace = new CJTrace(CcnStartupHelper.class);

	protected CcnStartupHelper() {}
	/**
	 * Method invoked on startup to check whether CCN-related
	 * operations on the particular file are allowed based on
	 * the license and to initialize values
	 * for A-Open box, if needed.
	 */
	
	public static void startupCcnSystem() {
		// The license check runs before any A-Open address fix-up, so a database the license
		// refuses stops startup before anything is written.
		CcnStartupHelper ccnStartupHelper = new CcnStartupHelper();
		ccnStartupHelper.checkCcnLicense();

		if (CJProduct.isAOpen()) {
			ccnStartupHelper.startupAopenBox(new CvuSettings());
		}
	}

	/**
	 * updates the CVU IP addresses and enables http settings unless the CVU settings fell back to proxy
	 * 
	 * @param cVuStartupProps
	 *            properties file for CVU values
	 */
	protected void startupAopenBox(CvuSettings cVuStartupProps) {
		// if we ran the fall-back logic in CVU properties, then we don't use the default STATIC IP and default database address logic
		if (cVuStartupProps.isFallenBackToProxy())
			return;

		final String serverAddr = cVuStartupProps.getServerIpAddress();
		// This outer session is never committed. The two setters below each open their own session
		// and commit it.
		try (CoreDataSession session = CoreDataSession.open(5)) {
			final String subnetMask = cVuStartupProps.getSubnetMask();
			final String gatewayAddress = cVuStartupProps.getGatewayAddress();
			final String defaultIPGateway = cVuStartupProps.getDefaultIPGateway();
			setBACnetIPConnectionIPAddress(serverAddr, gatewayAddress, subnetMask, defaultIPGateway);
			setCCNIPConnectionIPAddress(serverAddr, gatewayAddress, subnetMask);
		} catch (CoreDatabaseException e) {
			CJProduct.logFault("Failed to open database", e);
		}
		// HTTP is enabled even when the database could not be opened. Only the proxy fall-back
		// above skips it.
		enableHttp();
	}

	private void checkCcnLicense() {
		try {
			// A CoreDatabaseException is only logged and startup goes on. Only a refused license
			// throws the startup exception.
			if (!meetsCcnLicense())
				throw new CJServiceStartupException("License does not allow opening a database with multiple CCN sites.");
		} catch (CoreDatabaseException e) {
			CJProduct.logFault("Unexpected Exception: ", e);
		}
	}

	private boolean meetsCcnLicense() throws CoreDatabaseException {
		try (CoreDataSession session = CoreDataSession.open(5)) {
			// With CCN off, any license passes.
			if (!ServerSettings.isUseCcn(session)) {
				// not a ccn site so no restrictions
				return true;
			}

			CcnLicense ccnLicense = CcnFactory.instance().retrieveCcnLicense();
			return ccnLicense.isDatabaseAllowed(session);
		}
	}

	/**
	 * Updates the DeviceSettings (integrated drivers) setup with the correct subnet mask and IP settings.
	 */
	private void updateDeviceSettings(String subnetMask, String gatewayAddress, String defaultIPGateway,
			CoreDataSession session) throws CJException {
		DeviceSettings settings = DeviceSettings.getSettings(session);
		settings.setAddresses(gatewayAddress, subnetMask, defaultIPGateway);
	}

	/**
	 * Updates the embedded CCN driver settings.
	 */
	private void updateGatewayIpAddressFor(CcnNetwork ccnNetwork, String gatewayAddress, String subnetMask,
			CoreDataSession session) throws CJException {
		if (gatewayAddress == null)
			throw new IllegalArgumentException("null is not acceptable IP address for CCN gateway");

		CcnGateway gateway = ccnNetwork.getGateway();

		gateway.setSubnetMask(subnetMask);
		if (!gatewayAddress.equals("0.0.0.0")) // the factory default is not a valid CCN/IP address, so don't use it.
			gateway.setIpAddress(gatewayAddress);
	}

	private void setupCcnIpConnection(List<CcnNetwork> ccnNetworks, String gatewayAddress) {
		CcnCoreNodeResolver nodeResolver = CcnFactory.instance().createCcnCoreNodeResolver();
		for (CcnNetwork ccnNetwork : ccnNetworks) {
			CoreCcnGroup ccnGroup = nodeResolver.toCoreCcnGroup(ccnNetwork);
			ccnGroup.setupCcnIpConnection(gatewayAddress);

		}
	}

	/**
	 * Restart IP connections whose addresses have been updated.
	 */
	private void restartNetworkConnections(CcnNetwork ccnNetwork) throws ConnectionException, CoreNotFoundException {
		// if Connection Manager not initialized there are no connections to restart
		if (!ConnectionManager.isInitialized())
			return;
		CcnConnection ccnConnection = ccnNetwork.getCcnConnection();
		// The CCN/IP connection is force-started even from a stopped or failed state. The
		// BACnet/IP connection is only restarted if it was already running.
		restartConnection(ccnConnection.getCcnIpConnection(), true);
		restartConnection(ccnConnection.getBACnetIpConnection(), false);
	}

	private void restartConnection(Connection connection, boolean forceStart) throws ConnectionException,
			CoreNotFoundException {
		// Any state other than STOPPED, including CONNECTION_FAILED, is stopped and then started
		// without forcing. So the CONNECTION_FAILED test below can never match, and only a STOPPED
		// connection with forceStart reaches start(true).
		if (connection.getState() != Connection.STOPPED) {
			connection.stop(0);
			connection.start(false);
		} else if (forceStart
				&& (connection.getState() == Connection.CONNECTION_FAILED || connection.getState() == Connection.STOPPED)) {
			connection.start(true);
		}
	}

	/**
	 * Enables plain HTTP alongside SSL in the web server configuration.
	 */
	private void enableHttp() {
		try {
			WebserverSettingsManager config = new WebserverSettingsManager();
			config.loadConfig();
			// SSLMode.both keeps HTTPS on while adding HTTP, so HTTPS is not turned off.
			config.setSSLMode(SSLMode.both); // allow both HTTP and HTTPS
			config.writeConfig();
		} catch (AbstractSettingsManager.CJConfigurationException e) {
			if (trace.on)
				trace.error("Encountered error while writing server configuration", e);
			CJProduct.logFault("Unexpected exception when enabling SSL configuration: ", e);
		}
	}

	/**
	 * Update the IP Address and Network Mask for the provided BACnet/IP connection.
	 * 
	 * It is used for A-Open systems only
	 */
	private void setBACnetIPConnectionIPAddress(final String serverAddr, String gatewayAddress, String subnetMask, String defaultGateway) {
		try (CoreDataSession session = CoreDataSession.open(1)) {
			CoreNode connections = session.getRoot().evalToNode("/trees/config/connections");
			if (connections.hasChildByAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/bacnetip")) {
				CoreNode bacnetIpConnection = connections.getChildByAttribute(CoreNode.DEFINITION,
						"/defs/core/connectionclones/bacnetip");
				CoreNode bacnetIpIP = bacnetIpConnection.getChild("ip_address");
				bacnetIpIP.setValueString(serverAddr);

				CoreNode bacnetIpSubnetMask = bacnetIpConnection.getChild("subnetmask");
				bacnetIpSubnetMask.setValueString(subnetMask);
				// The address commit happens before the driver check, so the BACnet/IP address is
				// kept even if updateDeviceSettings later throws.
				session.commit();
			}
			ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType(session);
			// Device settings are touched only for the OPEN embedded driver. The CCN driver is
			// handled in setCCNIPConnectionIPAddress.
			if (embeddedDriverType == ServerSettings.EmbeddedDriverType.OPEN) {
				updateDeviceSettings(subnetMask, gatewayAddress, defaultGateway, session);
				session.commit();
			}
		} catch (CJException e) {
			CJProduct.logFault("Unexpected Exception when setting BACnet/IP address: ", e);
		}
	}

	/**
	 * Update the server IP Address of the first CCN network and, for an embedded CCN driver, its gateway settings.
	 * 
	 * @param serverAddr
	 *            server ip address
	 * @param gatewayAddress
	 *            ip gateway address given by Embedded Driver
	 * @param subnetMask
	 *            ip subnet mask
	 */
	private void setCCNIPConnectionIPAddress(final String serverAddr, String gatewayAddress, String subnetMask) {
		try (CoreDataSession session = CoreDataSession.open(1)) {
			ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType(session);
			List<CcnNetwork> ccnNetworks = CcnFactory.instance().createCcnNetworks(session);
			// Fixup the address in the CCN network if we have one.
			// Only the first network is updated.
			if (ccnNetworks.size() > 0) {
				CcnNetwork ccnNetwork = ccnNetworks.get(0);
				ccnNetwork.getCcnConnection().setServerIpAddress(serverAddr);
				if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN)
					updateGatewayIpAddressFor(ccnNetwork, gatewayAddress, subnetMask, session);
				// The commit comes before the restart, so the restarted connections read the new
				// addresses. If the commit fails, the restart is skipped.
				session.commit();
				restartNetworkConnections(ccnNetwork);
			}
		} catch (CJException e) {
			CJProduct.logFault("Unexpected Exception when setting CCN/IP address: ", e);
		}
	}
}
