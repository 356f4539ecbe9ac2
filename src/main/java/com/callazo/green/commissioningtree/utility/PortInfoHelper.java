package com.callazo.green.commissioningtree.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commissioningtree.record.SimpleChoiceRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Helper for port related information for network and driver, e.g. port list and identifier
 */
public class PortInfoHelper
{
    /**
     * Get whether the given network requires a port selection and its up device is a driver with multiple possible ports
     *
     * @param network the network to check
     * @return whether the given network requires a port selection and its up device is a driver with multiple ports
     */
    public boolean requiresPortInfo(@NotNull CoreNetwork network)
    {
        // Port info applies only to a non-top-level network of type 202 whose parent is a hardware
        // device.
        CoreNode device = network.getParent();
        if (network.getNodeType() == 202 && !network.isTopLevelNetwork() && device instanceof CoreHWDevice)
            return requiresPortInfo((CoreHWDevice) device);

        return false;
    }

    /**
     * Get whether the given device is a driver with multiple ports
     *
     * @param device the device to check
     * @return whether the given device is a driver with multiple ports
     */
    public boolean requiresPortInfo(@NotNull CoreHWDevice device)
    {
        try
        {
            // A device without driver info cannot have multiple ports, so not-found gives false.
            DriverInfo driverInfo = DriverInfo.create(device);
            return driverInfo.supportsMultiplePorts();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Get a list of possible ports for the given down network
     *
     * @param network the down network
     * @return a list of possible ports for the given down network
     */
    @NotNull
    public List<SimpleChoiceRecord> getChoicesForNetwork(@NotNull CoreNetwork network)
    {
        try
        {
            MediaType mediaType = network.getMediaType();
            return getChoicesForMediaType(network.getParent(), mediaType);
        }
        catch (CoreNotFoundException e)
        {
            // Logged and treated as no choices, so callers never see the exception.
            CJProduct.logFault("Cannot create DriverInfo", e);
            return Collections.emptyList();
        }
    }

    /**
     * Get a list of possible ports for the up network of the given hardware device
     *
     * @param device the device to check
     * @return a list of possible ports for the up network
     */
    @NotNull
    public List<SimpleChoiceRecord> getChoicesForUpNetwork(@NotNull CoreHWDevice device) throws CoreNotFoundException
    {
        // Assumes the device's parent is a network; any other parent makes this cast throw.
        CoreNetwork upNetwork = (CoreNetwork) device.getParent();
        return getChoicesForMediaType(device, upNetwork.getMediaType());
    }

    /**
     * Get a list of ports for the given mediaType and driver specified by device
     *
     * @param device    the device to use to find info for
     * @param mediaType the media type used to find ports
     * @return a list of ports for the given mediaType and driver specified by device
     * @throws CoreNotFoundException if DriverInfo could not be created for device
     */
    @NotNull
    public List<SimpleChoiceRecord> getChoicesForMediaType(CoreNode device, MediaType mediaType) throws CoreNotFoundException
    {
        DriverInfo driverInfo = DriverInfo.create(device);
        return getChoicesForMediaType(driverInfo, mediaType);
    }

    /**
     * Get a list of ports for the given mediaType and driver info
     *
     * @param driverInfo the driver info to use to find ports
     * @param mediaType  the media type used to find ports
     * @return a list of ports for the given mediaType and driverInfo
     */
    @NotNull
    private List<SimpleChoiceRecord> getChoicesForMediaType(DriverInfo driverInfo, MediaType mediaType)
    {
        // Single-port drivers offer no choices, even if ports exist for the media type.
        if (!driverInfo.supportsMultiplePorts())
            return Collections.emptyList();

        Map<InstanceOverrideParameter, String> ports = driverInfo.getSupportedPortsByMediaType(mediaType);
        List<SimpleChoiceRecord> choices = new ArrayList<>();
        // Keys are the port identifier as a decimal string, which is the form getNameForPortForId
        // matches against.
        ports.forEach((instanceOverrideParameter, displayName) -> choices.add(new SimpleChoiceRecord(Integer.toString(instanceOverrideParameter.getPortIdentifier()), displayName)));
        return choices;
    }

    /**
     * Check for portId in use for the given network
     *
     * @param device          parent device
     * @param networkToBeSet  network to be changed
     * @param portId          new port number to check
     * @param networkNumber   existing network number of the networkToBeSet
     * @param mediaType       existing media type of the networkToBeSet
     * @throws CJException portId is in use
     */
    public void checkPortIdInUse(CoreNode device, CoreNetwork networkToBeSet, int portId, int networkNumber, MediaType mediaType) throws CJException
    {
        // A port id with no name for the network's media type is not checked for conflicts at all.
        String desired = getNameForPortForId(device, networkToBeSet, Integer.toString(portId));
        if (desired.isBlank())
            return;

        // check for device already using this portId
        CoreNetwork parentNetwork = (CoreNetwork) device.getParent();
        // The device's up network stores its port on the device attribute, not on the network, so
        // it is checked separately.
        if (networkToBeSet != parentNetwork && desired.equals(getNameForPort(device, parentNetwork, true)))
            throw new CJException(lookup(device.getSession(), "Port_identifier_in_use", desired, parentNetwork.getDisplayName()));

        // Down networks of the device, found by category 32768.
        for (CoreNode childNetwork : device.getChildrenByCategory(32768))
        {
            CoreNetwork cn = (CoreNetwork) childNetwork;

            if (networkToBeSet != childNetwork && desired.equals(getNameForPort(device, cn, false)))
            {
                // A network on the same port is allowed when it has both the same network number
                // and media type as the one being set.
                if (cn.getNetworkNumber() != networkNumber || cn.getMediaType() != mediaType)
                    throw new CJException(lookup(device.getSession(), "Port_identifier_in_use", desired, childNetwork.getDisplayName()));
            }
        }
    }

    /**
     * Lookup static text using the locale of the session's operator
     * @param cds the session whose operator locale is used
     * @param key the key for lookup
     * @param args the array of parameters to use in string build if needed
     * @return the static text corresponding to the key
     */
    private String lookup(CoreDataSession cds, String key, Object... args)
    {
        return StaticTextLookup.lookup(cds.getOperator().getUserLocale(), key, args);
    }

    /**
     * Get port name for given device and network
     * @param device the parent of the network
     * @param network the network to find the port name for
     * @param isParentNetwork whether the network is a parent
     * @return the port name for the given network
     * @throws CoreNotFoundException if there is a problem finding the port
     */
    private String getNameForPort(CoreNode device, CoreNetwork network, boolean isParentNetwork) throws CoreNotFoundException
    {
        // For the parent network the port comes from the device's PORT_IDENTIFIER attribute; for
        // child networks from the network itself.
        int portIdentifier = isParentNetwork ? device.getIntAttribute(CoreNode.PORT_IDENTIFIER) : network.getPortIdentifier();
        return this.getNameForPortForId(device, network, Integer.toString(portIdentifier));
    }

    /**
     * Get the port name for the given identifier
     *
     * @param device          the parent of the network
     * @param network         the network to find the port name for
     * @param portIdNumString the port ID to find name for
     * @return the port name for the given identifier, an empty string if no match was found
     * @throws CoreNotFoundException if there is a problem finding the port
     */
    private String getNameForPortForId(CoreNode device, CoreNetwork network, String portIdNumString) throws CoreNotFoundException
    {
        List<SimpleChoiceRecord> choicesForMediaType = getChoicesForMediaType(device, network.getMediaType());
        Optional<SimpleChoiceRecord> first = choicesForMediaType.stream().filter(simpleChoiceRecord -> portIdNumString.equals(simpleChoiceRecord.key)).findFirst();
        // Empty string when no choice key matches; checkPortIdInUse treats blank as no port.
        return first.isPresent() ? first.get().displayName : "";
    }

}
