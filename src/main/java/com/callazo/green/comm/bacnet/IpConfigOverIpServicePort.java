package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.net.UnknownHostException;

/**
 * These comm-related methods return an IpConfigOverIpServicePort communication object (IpConfigOverIpServicePortComm) if it can connect to
 * and talk with a controller IP device.  Clients must use either the getIpConfig() or getCurrentInstance() methods to retrieve the
 * communication object.  The getIpConfig() methods will retrieve the current instance (singleton) if it exists.  Otherwise, these
 * getIpConfig() methods will create/instantiate a new comm object.
 *
 * All client calls to these comm methods (IpConfigOverIpServicePortComm) must be wrapped in a try block in order to catch any exceptions and process accordingly.
 *
 * Clients should call the cleanUpAndShutdown() method when the communication object is no longer needed.
 *
 */
public class IpConfigOverIpServicePort implements IpConfig
{
	/**
	 * The trace.general flag controls only local trace output. CommEnvironment.logFault() is
	 * called on every failure regardless.
	 */
	private final static CJTrace trace = new CJTrace(IpConfigOverIpServicePort.class);

	private IpConfigOverIpServicePortComm comm;

	// We have a singleton instance
	private static IpConfig instance = null;


	// Returns the singleton instance, creating it with default IP connection parameters if needed.
	public static IpConfig getIpConfig(String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
	{
		// A null parameter set is passed through to the comm constructor, which then uses its own
		// default connection parameters.
		return getIpConfig(null, servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort);
	}


	// Returns the singleton instance, creating it with the given IP connection parameters if needed.
	public static IpConfig getIpConfig(IPConnection.IPConnectionParameters serverIpPars, String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
	{
		try
		{
			// Later calls return the existing instance whatever arguments they pass, so a
			// different service port or target device only takes effect after cleanUpAndShutdown()
			// clears the singleton. The null check is not synchronized.
			if (instance == null)
				instance = new IpConfigOverIpServicePort(serverIpPars, servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort);
			return instance;
		}
		catch(CJException e)
		{
			// The message includes every argument so the failing target can be identified from the
			// log. The exception is rethrown unchanged and instance stays null, so the next call
			// tries construction again.
			String msg = "Failed to create IpConfigOverIpServicePort with service port IP: " + servicePortIpAddr + " target IP: " + targetDeviceIpAddr + " target IP port: " + targetDeviceIpPort;
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}
	
	// Returns the singleton instance, creating it for the given service and target device if needed.
	public static IpConfig getIpConfig(Service service, String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort, String targetDeviceId) throws CJException
	{
		try
		{
			// The first call decides which constructor is used. A singleton built through the
			// IP-parameter factory is returned here without any check that the service or
			// targetDeviceId match.
			if (instance == null)
				instance = new IpConfigOverIpServicePort(service, servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId);
			return instance;
		}
		catch(CJException e)
		{
			// As in the other factory method, a failed construction leaves instance null and the
			// same exception is rethrown to the caller.
			String msg = "Failed to create IpConfigOverIpServicePort with service port IP: " + servicePortIpAddr + " target IP: " + targetDeviceIpAddr + " target IP port: " + targetDeviceIpPort + " target dev id: " + targetDeviceId;
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}


	// We only have an instance of this comm object.  If we don't already have an instance, the getIpConfig() methods
	// must be used first.  Otherwise, null is returned.
	public static IpConfig getCurrentInstance() {
		// Returns null before the first successful getIpConfig() call, after a failed
		// construction, and after cleanUpAndShutdown(), so callers must check for null.
		return instance;
	}


	// Private constructor using IP connection parameters.
	private IpConfigOverIpServicePort(IPConnection.IPConnectionParameters ipPars, String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException
	{
		// The comm object is created in the constructor, so any connection failure surfaces as a
		// CJException from getIpConfig() and no instance is stored.
		comm = new IpConfigOverIpServicePortComm(ipPars, servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort);
	}


	// Private constructor using a service and target device id.
	private IpConfigOverIpServicePort(Service service, String servicePortIpAddr, String targetDeviceIpAddr, int targetDeviceIpPort, String targetDeviceId) throws CJException
	{
		comm = new IpConfigOverIpServicePortComm(service, servicePortIpAddr, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId);
	}


	// Method to determine if the service port wrapper can talk with the target device.
	// Ref: <IpConfig>.isConnectionGood()
	public boolean isConnectionGood() throws CJException
	{
		try
		{
			String ip = comm.getIp();
			if ((ip != null) && (ip.length() > 6))
				return true;
			return false;
		}
		catch(CJException e)
		{
			String msg = "Failed to determine if connection is good.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}

	// Method to set the IP configuration.
	// Ref: <IpConfig>.setIpConfiguration()
	public void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException
	{
		try
		{
			comm.setIpConfiguration(newIpAddr, newGatewayIpAddr, newSubnetMask, newBacnetPortNumber);
		}
		catch (CJException e)
		{
			// The requested values are logged so a partly applied configuration can be traced.
			// Whether any settings were applied before the failure depends on the comm object.
			String msg = "Failed to set IP configuration with new IP address: " + newIpAddr + " new gateway IP address: " + newGatewayIpAddr + " new subnet mask: " + newSubnetMask + " new BACnet port number: " + newBacnetPortNumber;
			if (trace.general)
				trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}


	// Method to get the IP configuration.
	// Ref: <IpConfig>.getIpConfiguration()
	public String[] getIpConfiguration() throws CJException
	{
		try
		{
			return comm.getIpConfiguration();
		}
		catch(CJException e)
		{
			String msg = "Failed to get IP configuration.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}


	// Method to set the IP address.
	// Ref: <IpConfig>.setDeviceIpAddress()
	public void setDeviceIpAddress(String newIpAddr) throws CJException
	{
		try
		{
			comm.setIp(newIpAddr);
		}
		catch(CJException e)
		{
			String msg = "Failed to set IP address to: " + newIpAddr;
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}


	// Method to get the IP address.
	// Ref: <IpConfig>.getDeviceIpAddress()
	public String getDeviceIpAddress() throws CJException, UnknownHostException
	{
		try 
		{
			// Only CJException is logged here. UnknownHostException from the comm layer passes
			// through without a fault entry.
			return comm.getIp();
		} 
		catch(CJException e)
		{
			String msg = "Failed to get device IP addresss.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}



	// Method to set the gateway IP address.
	// Ref: <IpConfig>.setGatewayIpAddress()
	public void setGatewayIpAddress(String newGatewayIpAddress) throws CJException, UnknownHostException
	{
		try
		{
			// Only CJException is caught and logged. Any UnknownHostException reaches the caller
			// unlogged.
			comm.setGatewayIp(newGatewayIpAddress);
		}
		catch(CJException ex)
		{
			String msg = "Failed to set gateway IP address to: " + newGatewayIpAddress;
			if (trace.general)
			trace.error(msg, ex);
			CommEnvironment.logFault(msg, ex);
			throw ex;
		}
	}


	// Method to get the gateway IP address.
	// Ref: <IpConfig>.getGatewayIpAddress()
	public String getGatewayIpAddress() throws CJException, UnknownHostException
	{
		try 
		{
			String gatewayIp = comm.getGatewayIp();
			return gatewayIp;
		} 
		catch(CJException e)
		{
			String msg = "Failed to get gateway IP address.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}
	
	
	// Method to set the IP subnet mask.
	// Ref: <IpConfig>.setIpSubnetMask()
	public void setIpSubnetMask(String newSubnetMask) throws CJException, UnknownHostException
	{
		try
		{
			comm.setIpSubnetMask(newSubnetMask);
		}
		catch(CJException ex)
		{
			String msg = "Failed to set IP subnet mask to: " + newSubnetMask;
			if (trace.general)
			trace.error(msg, ex);
			CommEnvironment.logFault(msg, ex);
			throw ex;
		}
	}


	// Method to get the IP subnet mask.
	// Ref: <IpConfig>.getIpSubnetMask()
	public String getIpSubnetMask() throws CJException, UnknownHostException
	{
		try 
		{
			String subnetMask = comm.getIpSubnetMask();
			return subnetMask;
		} 
		catch(CJException e)
		{
			String msg = "Failed to get IP subnet mask.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}


	// Method to set the BACnet port number.
	// Ref: <IpConfig>.setBacnetPortNumber()
	public void setBacnetPortNumber(int newPortNumber) throws CJException, UnknownHostException
	{
		try
		{
			comm.setBacnetPortNumber(newPortNumber);
		}
		catch(CJException ex)
		{
			String msg = "Failed to set BACnet port number to: " + newPortNumber;
			if (trace.general)
			trace.error(msg, ex);
			CommEnvironment.logFault(msg, ex);
			throw ex;
		}
	}


	// Method to get the BACnet port number.
	// Ref: <IpConfig>.getBacnetPortNumber()
	public int getBacnetPortNumber() throws CJException, UnknownHostException
	{
		try 
		{
			int portNumber = comm.getBacnetPortNumber();
			return portNumber;
		} 
		catch(CJException e)
		{
			String msg = "Failed to get BACnet port number.";
			if (trace.general)
			trace.error(msg, e);
			CommEnvironment.logFault(msg, e);
			throw e;
		}
	}



	// Reset the target IP device.
	// Ref: <IpConfig>.resetDevice()
	public void resetDevice() throws CJException, UnknownHostException
	{
		try
		{
			// After a reset the device may restart with new settings, so a later
			// isConnectionGood() can return false until it is reachable again.
			comm.resetDevice();
		}
		catch(CJException ex)
		{
			String msg = "Failed to reset device.";
			if (trace.general)
			trace.error(msg, ex);
			CommEnvironment.logFault(msg, ex);
			throw ex;
		}
	}


	// We have a singleton instance of this comm object.  
	// This clean-up method needs to be called when the comm object is no longer needed.
	// Ref: <IpConfig>.cleanUpAndShutdown()
	public void cleanUpAndShutdown()
	{
		// shut down the comm object
		comm.shutdown();
		// Clearing comm means any method called on this object after shutdown fails with a
		// NullPointerException, even through a reference held from an earlier
		// getCurrentInstance().
		comm = null;
		// drop the singleton
		instance = null;
	}


}
