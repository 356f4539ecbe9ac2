/*
 * Reads and writes settings of the device whose isEmbeddedIvuOpenRouter check passes, by getting
 * and setting attributes on its node, its driver's drv/ulmstpbaud node and its network child
 * through the shared static ServerSettings. Instances come from getSettings, which searches a
 * session for that router, or from the router-taking constructor; both refuse any other device.
 * Rotary-address mapping and random generators derive the MS/TP network number and device id. Two
 * static methods open their own data sessions to push device-password and daylight-saving override
 * parameters to BACnet devices, committing after each device.
 */
package com.callazo.green.core.bacnet;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

/**
 * Provides convenience methods for reading and writing BACnet specific device settings.
 */
public class DeviceSettings {

    /**
     * One ServerSettings instance is shared by every DeviceSettings object and by the static
     * methods; device id writes, MS/TP network reads and writes and field status checks all go
     * through it.
     */
    public static final ServerSettings serverSettings = new ServerSettings();
    private static final CJTrace trace = new CJTrace(DeviceSettings.class);

    /**
     * Router whose attributes every instance method reads or writes; it stays null after the
     * no-argument constructor, so instance methods need an object from getSettings or the
     * router-taking constructor.
     */
    CoreBACnetHWDevice openRouter;
    public static final String OPEN_ROUTER_NOT_FOUND_ERROR = "Open router is not found in the system";

    /**
     * Default constructor, leaves the open router unset.
     */
    public DeviceSettings() { }

    public DeviceSettings(CoreBACnetHWDevice openRouter) throws CoreNotFoundException {
        // Rejects any device that fails the embedded-router check, so an object built here always
        // wraps that router.
        if (!openRouter.isEmbeddedIvuOpenRouter()) {
            throw new CoreNotFoundException(OPEN_ROUTER_NOT_FOUND_ERROR);
        }
        this.openRouter = openRouter;
    }

    /**
     * Returns a DeviceSettings object loaded from the given CoreDataSession.
     * The underlying CoreBACnetHWDevice will be obtained from the session.
     *
     * @param session The opened data session
     * @return DeviceSettings
     * @throws CoreNotFoundException If the embedded open router cannot be found in the tree
     */
    public static DeviceSettings getSettings(CoreDataSession session) throws CoreNotFoundException {
        // Scans every device in the session and returns settings for the first BACnet device that
        // passes the embedded-router check; devices of other types are skipped before the cast.
        List<CoreNode> routers = CoreHWDevice.getAllDevices(session);
        for(CoreNode integrator: routers) {
            if (integrator instanceof CoreBACnetHWDevice) {
                CoreBACnetHWDevice router = (CoreBACnetHWDevice)integrator;
                if (router.isEmbeddedIvuOpenRouter()) {
                    return new DeviceSettings(router);
                }
            }
        }
        // Reached when the device list is empty or no device qualifies.
        throw new CoreNotFoundException(OPEN_ROUTER_NOT_FOUND_ERROR);
    }

    /**
     * Returns the CoreNode representing the embedded MS/TP open router.
     */
    public CoreBACnetHWDevice getOpenRouterNode() {
        return openRouter;
    }


    /**
     * Writes in a fixed order: IP address, subnet mask, default gateway, then serial number; if
     * the IP address is refused, none of the later values are written.
     */
    public void setAddresses(String ipAddress, String subnetMask, String defaultGateway) throws CJDataValueException, CJException {
        setIpAddress(ipAddress);
        setSubnetMask(subnetMask);
        setDefaultGateway(defaultGateway);
        setSerialNumber();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // IP Address methods
    ///////////////////////////////////////////////////////////////////////////////////
    public String getIpAddress() {
        return getOpenRouterNode().getAttribute(CoreNode.MAC_ADDRESS);
    }

    public void setIpAddress(final String ipAddress) throws CJDataValueException {

        // reject missing or unspecified addresses
        if (ipAddress == null || ipAddress.length() == 0 || ipAddress.equals("0.0.0.0")) {
            throw new CJDataValueException("Failed to set new IP address to "+ ipAddress + " on the internal router, that address is invalid");
        }

        // nothing to do if the address is not changing
        if(ipAddress.equals(getIpAddress())) {
            // An unchanged address returns here without the network lookup or any write.
            return;
        }

        // make sure the address is unique on the router's network
        CoreHWDevice embeddedRouter = getOpenRouterNode();
        // The router's own network must be found and must report the address as unique for this
        // router; a missing network becomes a CJDataValueException that carries the original
        // exception as its cause.
        try
        {
            CoreNetwork ipNet = (CoreNetwork)embeddedRouter.findMyNetwork();
            if(!ipNet.isUniqueMacAddress(ipAddress, embeddedRouter))
                throw new CJDataValueException("Failed to set new IP address to "+ ipAddress + " on the internal router because it is not unique.");
        }
        catch (CoreNotFoundException e)
        {
            throw new CJDataValueException("Failed to set new IP address to "+ ipAddress + "on the internal router, could not find the routers network",e);
        }
        // Reached only after both checks pass; the IP address is stored in the MAC_ADDRESS
        // attribute, the same one getIpAddress reads.
        embeddedRouter.setAttribute(CoreNode.MAC_ADDRESS, ipAddress);

    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Subnet Mask methods
    ///////////////////////////////////////////////////////////////////////////////////
    public String getSubnetMask() {
        return getOpenRouterNode().getAttribute(CoreNode.SUBNET_MASK);
    }

    public void setSubnetMask(String subnetMask) throws CJDataValueException {
        // A null mask is ignored and an equal mask causes no write, unlike setDefaultGateway,
        // which writes whatever it is given.
        if(subnetMask != null && !subnetMask.equals(getSubnetMask())) {
            getOpenRouterNode().setAttribute(CoreNode.SUBNET_MASK, subnetMask);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Device ID methods
    ///////////////////////////////////////////////////////////////////////////////////
    public int getDeviceId() {
        // Reads the device number directly from the router node, while setDeviceId writes through
        // ServerSettings.
        return openRouter.getDeviceNumber();
    }

    public void setDeviceId(int id) throws CJDataValueException {
        try {
            // Any CJException from ServerSettings is rewrapped as a CJDataValueException naming
            // the requested id.
            serverSettings.setBACnetDeviceId(openRouter, id);
        } catch (CJException e) {
            throw new CJDataValueException("Failed to set the device id to " + id + " on the internal router", e);
        }
    }

    public static void setDeviceIdToAuto(CoreBACnetHWDevice device, boolean auto) throws CJException {
        // Stores the flag as the string "1" for true or "0" for false on the device's auto device
        // id scheme node.
        device.getAutoDeviceIdSchemeNode().setValueString(String.valueOf(auto ? "1" : "0"));
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Baud Rate methods
    ///////////////////////////////////////////////////////////////////////////////////
    public int getBaudRate() {
        String value = null;
        try {
            // The baud rate is kept as a string in the driver's drv/ulmstpbaud node; an expression
            // failure leaves value null.
            value = openRouter.getDriver().evalToNode("drv/ulmstpbaud").getValueString();
        } catch (CoreExpressionException e) {
            // treated as not set
        }
        // Returns -1 when the node could not be evaluated or its value string is null; otherwise
        // the text is parsed as a decimal int.
        if (value == null) {
            return -1;
        } else {
            return Integer.parseInt(value);
        }
    }

    public void setBaudRate(int baudrate) throws CJDataValueException {
        // Only a lower bound is enforced: 9600 and anything larger pass, while 4800 is refused.
        if (baudrate < 9600) {
            throw new CJDataValueException("Invalid baud rate of " + baudrate + ". It should probably be 9600 or 76800.");
        }
        try {
            openRouter.getDriver().evalToNode("drv/ulmstpbaud").setValueString(String.valueOf(baudrate));
        } catch (CoreExpressionException e) {
            throw new CJDataValueException("Failed to set the baud rate to " + baudrate + " on the internal router", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // MSTP Network number methods
    ///////////////////////////////////////////////////////////////////////////////////
    public int getMstpNetwork() {
        try {
            // The MS/TP network is taken as the router's child of node type 202, cast to
            // CoreNetwork; any CJException while finding or reading it yields -1.
            CoreNetwork network = (CoreNetwork) openRouter.getChildByType((short)202);
            return serverSettings.getMSTPNetworkNumber(network);
        } catch(CJException e) {
            return -1;
        }
    }

    public void setMstpNetwork(int mstpNetworkNumber) throws CJDataValueException {
        try {
            // Uses the same type-202 child lookup as getMstpNetwork and wraps a CJException with
            // the requested number.
            CoreNetwork network = (CoreNetwork) openRouter.getChildByType((short)202);
            serverSettings.setMSTPNetworkNumber(network, mstpNetworkNumber);
        } catch(CJException e) {
            throw new CJDataValueException("Failed to set the mstp network number to " + mstpNetworkNumber + " on the internal router", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Rotary address methods
    ///////////////////////////////////////////////////////////////////////////////////
    public int getRotaryAddress() {
        // Returns the stored rotary attribute as an int; setRotaryAddress writes it only after
        // both numbers are set.
        return openRouter.getIntAttribute(CoreNode.ROTARY_ADDRESS);
    }

    public void setRotaryAddress(final int rotaryAddress) throws CJDataValueException {
        // Zero selects randomly generated numbers instead of the fixed offsets.
        if (rotaryAddress == 0) {
            // The generators return strings, which are parsed back to ints here; the network
            // number is set before the device id.
            setMstpNetwork(Integer.parseInt(generateRandomNetworkNumber()));
            setDeviceId(Integer.parseInt(generateRandomDeviceId()));
        } else {
            // A nonzero rotary value maps by fixed offsets: rotary 5 gives network 16105 and
            // device id 160005.
            setMstpNetwork(getMstpNetworkFromRotaryAddress(rotaryAddress));
            setDeviceId(getDeviceIdFromRotaryAddress(rotaryAddress));
        }
        // Written last, so if either setter throws, the stored rotary address keeps its old value.
        openRouter.setAttribute(CoreNode.ROTARY_ADDRESS, String.valueOf(rotaryAddress));
    }

    public static int getDeviceIdFromRotaryAddress(int rotaryAddress) {
        // Adds 160000, e.g. rotary 12 becomes device id 160012.
        return 160000 + rotaryAddress;
    }

    public static int getMstpNetworkFromRotaryAddress(int rotaryAddress) {
        // Adds 16100, e.g. rotary 12 becomes network 16112.
        return 16100 + rotaryAddress;
    }

    public void setSerialNumber() throws CJDataValueException {

        // Serial numbers are managed only when CJProduct reports an aOpen product; otherwise this
        // returns without touching the router.
        if (!CJProduct.isAOpen()) {
            return;
        }


        //we'll set a serialNumber that corresponds to the MAC address
        //of the primary interface
        String myAddress = getAOpenMacAddress();

        //now look at the DB
        if(trace.verbose)
            trace.info("Finding serialNumber in Db");
        // A missing serial attribute reads as an empty string, which never matches the
        // twelve-character address, so it is then written.
        String serialNumberInDb = openRouter.getAttribute(CoreNode.SERIAL_NUMBER, "");
        if(trace.verbose)
            trace.info("After serialNumberInDb="+serialNumberInDb);

        //now we do not want to rewrite the serial number each time
        if (!serialNumberInDb.equalsIgnoreCase(myAddress))
        {
            //no match, change it
            if(trace.verbose)
                trace.info("Setting serial number to ["+myAddress+"]");
            // Writes only when the stored value differs ignoring case, so repeated calls for the
            // same interface leave the attribute alone.
            openRouter.setAttribute(CoreNode.SERIAL_NUMBER, myAddress);
            if(trace.verbose)
                trace.info("Set serial number to ["+myAddress+"]");
        }
    }

    /**
   * get the MAC address for the primary unit and return it
   * as a string that you can put in the serial number field
   *
   *
   * @return the mac address as a string without any seperators
   * @throws com.callazo.green.common.CJDataValueException if we cannot find one
   */
    public String getAOpenMacAddress() throws CJDataValueException {
        try
        {
            // Walks every interface the JVM reports, skipping loopbacks, and stops at the first
            // whose name matches the CvuSettings primary interface name ignoring case.
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // Starts as the ten-character NOT_FOUND marker, so if no interface matches, the length
            // check below fails.
            String myAddress = NOT_FOUND;
            CvuSettings settings = new CvuSettings();
            while(ifaces.hasMoreElements())
            {
                NetworkInterface iFaceI = ifaces.nextElement();
                if(trace.verbose)
                    trace.info("Interface="+iFaceI.getName());
                if(iFaceI.isLoopback())
                {
                    continue;
                }
                String name = iFaceI.getName();
                //only the configured primary interface is used
                if(name.equalsIgnoreCase(settings.getPrimaryIfname()))
                {
                    byte[] hwaddress = iFaceI.getHardwareAddress();
                    // CJCommUtility turns the hardware address bytes into a string; the check
                    // below expects twelve characters, six bytes written without separators.
                    myAddress = CJCommUtility.createEthernetAddressRawString(hwaddress);
                    break;
                }
            }
            if(trace.verbose)
                trace.info("address="+myAddress);
            // Any result that is not exactly twelve characters long, including the unmatched
            // NOT_FOUND marker, is rejected.
            if(myAddress.length()!=12)
            {
                throw new CJDataValueException("Failed to get Ethernet address for aOpen box. Looking for interface:[" + settings.getPrimaryIfname()
                        + "]");
            }
            return myAddress;
        }
        catch (Exception e)
        {
            // This catch takes every Exception, including the CJDataValueException thrown just
            // above, so callers always see this outer message with the first failure as its cause.
            throw new CJDataValueException("Failed to get Ethernet address for aOpen box.", e);
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Default gateway methods
    ///////////////////////////////////////////////////////////////////////////////////
    public String getDefaultGateway() {
        return getOpenRouterNode().getAttribute(CoreNode.DEFAULT_GATEWAY);
    }

    public void setDefaultGateway(String defaultGateway) throws CJDataValueException {
        // Writes the value as given, with no null or change check.
        getOpenRouterNode().setAttribute(CoreNode.DEFAULT_GATEWAY, defaultGateway);
    }

    public static void setDevicePasswordOnDevices(CoreNode siteNodeInOtherSession) {

        // A site node that has never been saved has nothing to push, so the method returns before
        // opening a session.
        if (siteNodeInOtherSession.getNewlyCreated()) {
            return; // avoid un-needed work if it hasn't been written out in anyway
        }

        // The same open flags are used by setDSTParametersOnDevices.
        int flags = 13;

        // try-with-resources closes this separate session however the loop ends.
        try(CoreDataSession session = CoreDataSession.open(flags)) {
            // The caller's site node belongs to another session, so its counterpart in this
            // session is looked up before any writes.
            CoreNode site = session.getCorrespondingCoreNode(siteNodeInOtherSession);
            // BACnetDeviceFinder walks the site and supplies the BACnet devices to update.
            ServerSettings.BACnetDeviceFinder deviceFinder = new ServerSettings.BACnetDeviceFinder();
            deviceFinder.start(site);
            List<CoreBACnetHWDevice> uploadedDevices = deviceFinder.getDevices();
            for (CoreBACnetHWDevice device : uploadedDevices) {
                // for now, just do each one
                serverSettings.checkFieldStatus(device.getDriver());
                // Devices with no stored serial number are reported and skipped; only the
                // remaining devices get the override.
                if (device.getAttribute(CoreNode.SERIAL_NUMBER, "").isEmpty()) {
                    if (trace.general) {
                        trace.error("Failed to read serial number. Device password not updated for device: " + device.getObjectName());
                    }
                    continue;
                }

                // Sets the DEVICE_PASSWORD instance override and commits at once, so devices
                // already handled stay committed if a later one throws.
                InstanceOverride.setValue(device, InstanceOverrideParameter.DEVICE_PASSWORD, true);
                session.commit();
            }
        }
        catch (CJException e) {
            // A CJException from any step is logged as a product fault rather than passed to the
            // caller.
            CJProduct.logFault("Failed to write device password override parameters to override nodes and field devices.  Reason: " + e.toString());
        }

    }
    // Set the daylight savings time settings in instance override parameters
    public static synchronized void setDSTParametersOnDevices() {
        // The method is synchronized on the class, so two DST pushes never run at once; the
        // finally block closes the session even on failure.
        CoreDataSession session = null;
        try {
            int flags = 13;
            session = CoreDataSession.open(flags);
            CoreNode networkRoot = session.getRoot().evalToNode("/trees/network");
            // Every child of /trees/network with node type 105 is searched for BACnet devices, one
            // site at a time.
            List<CoreNode> sites = networkRoot.getChildrenByType((short)105);

            for (CoreNode site : sites) {
                ServerSettings.BACnetDeviceFinder deviceFinder = new ServerSettings.BACnetDeviceFinder();
                deviceFinder.start(site);
                List<CoreBACnetHWDevice> uploadedDevices = deviceFinder.getDevices();
                for (CoreBACnetHWDevice device : uploadedDevices) {
                    // Field status is checked through the shared ServerSettings before the DST
                    // group of instance overrides is written.
                    serverSettings.checkFieldStatus(device.getDriver());
                    InstanceOverride.setValuesByGroup(device, InstanceOverrideParameter.GroupName.DST);
                    // Commits after each device, as setDevicePasswordOnDevices does.
                    session.commit();
                }
            }
        }
        catch (CJException e) {
            // Failures are logged as faults and not rethrown.
            CJProduct.logFault("Failed to write daylight savings time instance override parameters to override nodes and field devices.  Reason: " + e.toString());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
   *
   * Generates a random deviceId in the 16xxxxx space.
   * @return a deviceId
   */


    public static String generateRandomDeviceId()
    {
        // A new generator seeded from the current time in milliseconds is built on each call.
        Random random = new Random(System.currentTimeMillis());
        //Generates 0 -> 79998
        int randInt = random.nextInt(79999);
        // add 20000 so range is always >= 20000
        randInt += 20000;
        // The draw after the offset lies between 20000 and 99998 and is appended to the "16"
        // prefix after padding, so a draw of 0 gives "16" followed by the padded "20000".
        String deviceId =  "16"+ CJIO.padNumToLength(String.valueOf(randInt),4);
        if (trace.verbose)
            trace.info("Random Device Id: " + deviceId);
        return deviceId;
    }

    /**
   *
   * Generates a random network number in the 16xxx space.
   * @return a network number
   */
    public static String generateRandomNetworkNumber()
    {
        // A fresh time-seeded generator is built on each call, as in generateRandomDeviceId.
        Random random = new Random(System.currentTimeMillis());
        //Generates 0 -> 798
        int randInt = random.nextInt(799);
        // add 200 so range is 200 -> 998
        randInt += 200;
        // The suffix always has three digits, from 200 to 998, so a draw of 0 gives "16" plus
        // "200", which setRotaryAddress parses as network 16200.
        String mstpNetNum = "16" + CJIO.padNumToLength(String.valueOf(randInt),3);
        if (trace.verbose)
            trace.info("Random MSTP Network Number: " + mstpNetNum);
        return mstpNetNum;
    }


    /**
     * getAOpenMacAddress holds this marker until the primary interface is found; its ten
     * characters fail the twelve-character check.
     */
    private static final String NOT_FOUND = "NOT FOUND!";

}
