/*
 * Checks that a hardware device's driver and model support the BACnet network the device sits on,
 * and optionally the BACnet networks beneath it, throwing TreeValidationException when they don't.
 * The public overloads all pass into the six-argument validateNetworks, filling the missing
 * arguments with null or true. For each network, validateDeviceNetwork resolves driver model info,
 * driver name, model name and device definition, taking the parameters first and the device's own
 * data after. Support is decided in order: the driver's supported networks for the model, then the
 * fwex driver rule, then the device definition. getDriverMediaTypes narrows a list of media types
 * to those a driver supports.
 */
package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TreeValidationUtility {

    /**
     * Both messages are completed with the offending media type or types.
     */
    public static final String INVALID_PARENT_NETWORK = "Parent network type is not supported by selected controller: ";
    public static final String INVALID_CHILD_NETWORK = "Child network type is not supported by selected controller: ";

    private TreeValidationUtility() {
    }

    public static void validateNetworks(CoreHWDevice deviceNode) throws TreeValidationException {
        validateNetworks(deviceNode, null, null, null, true, null);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, String driverName, String modelName, boolean validateChildren) throws TreeValidationException {
        validateNetworks(deviceNode, driverName, modelName, null, validateChildren, null);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, boolean validateChildren) throws TreeValidationException {
        validateNetworks(deviceNode, null, null, null, validateChildren, null);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, String driverName) throws TreeValidationException {
        validateNetworks(deviceNode, driverName, null, null, true, null);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, String driverName, DriverModelInfo driverModelInfo) throws TreeValidationException {
        validateNetworks(deviceNode, driverName, null, driverModelInfo, true, null);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, CoreNetwork networkNode) throws TreeValidationException {
        validateNetworks(deviceNode, null, null, null, true, networkNode);
    }

    public static void validateNetworks(CoreHWDevice deviceNode, String driverName, String modelName, DriverModelInfo driverModelInfoParam,
                                 boolean validateChildren, CoreNetwork networkNode) throws TreeValidationException {
        try {
            // An explicit network is checked instead of the device's own; if findMyNetwork throws
            // CoreNotFoundException, the catch below ends validation without error.
            CoreNetwork parentNetwork = networkNode != null ? networkNode : (CoreNetwork) deviceNode.findMyNetwork();
            // A network that is not BACnet, or null, ends validation with no check.
            if (!(parentNetwork instanceof CoreBACnetNetwork parentNetworkNode)) {
                return;
            }

            if (!validateDeviceNetwork(deviceNode, parentNetworkNode, driverName, modelName, driverModelInfoParam)) {
                throw new TreeValidationException(INVALID_PARENT_NETWORK + parentNetworkNode.getMediaType());
            }
            // Child networks are skipped when an explicit network was passed in.
            if (validateChildren && networkNode == null) {
                validateNetworkChildren(deviceNode, driverName, modelName, driverModelInfoParam);
            }
        } catch (CoreNotFoundException ignore) {
        }
    }

    private static void validateNetworkChildren(CoreHWDevice deviceNode, String driverName, String modelName, DriverModelInfo driverModelInfo) throws TreeValidationException {
        // A device not yet uploaded passes without any child being checked.
        if (deviceNode.isNotUploaded()) {
            return;
        }

        // All children are checked before throwing, so the message lists every failing media type,
        // joined by ", ".
        List<MediaType> invalidNetworkTypes = new ArrayList<>();
        // child nodes of the BACnet network type
        List<CoreNode> childrenNetworkNodes = deviceNode.getChildrenByType((short) 202);
        for (CoreNode node : childrenNetworkNodes) {
            // The cast relies on every child of type 202 being a CoreBACnetNetwork.
            CoreBACnetNetwork networkNode = (CoreBACnetNetwork) node;
            if (!validateDeviceNetwork(deviceNode, networkNode, driverName, modelName, driverModelInfo)) {
                invalidNetworkTypes.add(networkNode.getMediaType());
            }
        }

        if (!invalidNetworkTypes.isEmpty()) {
            String invalidNetworks = invalidNetworkTypes.stream().map(MediaType::toString).collect(Collectors.joining(", "));
            throw new TreeValidationException(INVALID_CHILD_NETWORK + invalidNetworks);
        }
    }

    private static boolean validateDeviceNetwork(CoreHWDevice deviceNode, CoreBACnetNetwork networkNode, String driverNameParam, String modelNameParam,
                                                 DriverModelInfo driverModelInfoParam) throws TreeValidationException {

        // A device not yet uploaded is accepted for any network.
        if (deviceNode.isNotUploaded()) {
            return true;
        }

        // Resolved again on every call, so each child network repeats the driver lookup.
        DriverModelInfo driverModelInfo = getDriverModelInfo(deviceNode, driverNameParam, driverModelInfoParam);
        String driverName = getDriverName(deviceNode, driverNameParam, driverModelInfo);
        String modelName = getModelName(deviceNode, modelNameParam);

        MediaType mediaType = networkNode.getMediaType();
        DeviceDefinition deviceDefinition = getDeviceDefinition(deviceNode, modelNameParam, driverModelInfo, modelName);

        // If the driver lists networks for the model, that list decides: a type not in it fails
        // unless the SC-through-IP-proxy case applies. Only a CJException from the lookup falls
        // through to the fwex and device-definition checks.
        try {
            // First, check the networks the driver supports for the model
            return driverModelInfo.getSupportedNetworks(modelName).contains(mediaType)
                    || isAllowScWithIpProxy(networkNode, deviceDefinition, mediaType);
        } catch (CJException ignore) {
            // Second, fwex drivers support every network except IPv6 and SC
            if (isDriverFwex(driverName)) {
                return isValidFwexNetwork(mediaType) || isAllowScWithIpProxy(networkNode, deviceDefinition, mediaType);
            } else {
                // Third, fall back to the device definition
                return deviceDefinition.isDeviceValidForNetwork(networkNode);
            }
        }
    }

    /**
     * Driver info passed in wins; otherwise it is built from the driver name if one is given, or
     * else from the device. A lookup failure or a null result becomes a TreeValidationException.
     */
    private static DriverModelInfo getDriverModelInfo(CoreHWDevice deviceNode, String driverName, DriverModelInfo driverModelInfoParam) throws TreeValidationException {
        if (driverModelInfoParam != null) {
            return driverModelInfoParam;
        } else {
            DriverModelInfo driverModelInfo = null;
            try {
                driverModelInfo = validString(driverName) ? DriverInfoXml.createFromDriverName(driverName) : DriverModelInfo.create(deviceNode);
            } catch (CJException | IOException ignore) {
            }

            if (driverModelInfo == null) {
                throw new TreeValidationException("Unable to retrieve driver model info. Please ensure driver is in the system");
            }

            return driverModelInfo;
        }
    }

    private static boolean isDriverFwex(String driverName) {
        // A plain prefix match on the resolved driver name.
        return driverName.startsWith("drv_fwex");
    }

    private static boolean isValidFwexNetwork(MediaType mediaType) {
        return !mediaType.equals(MediaType.BACNET_IPV6) && !mediaType.equals(MediaType.BACNET_SC);
    }

    private static boolean isAllowScWithIpProxy(CoreBACnetNetwork networkNode, DeviceDefinition deviceDefinition, MediaType mediaType) {
        if (deviceDefinition == null) {
            return false;
        }

        // BACNET_SC is accepted only when the network allows SC with an IP proxy and the device
        // definition supports IP networks; with no definition it is refused.
        return mediaType.equals(MediaType.BACNET_SC) && networkNode.isAllowScWithIpProxy() && deviceDefinition.isIpNetworkSupport();
    }

    /**
     * Tries the parameter, then the driver info's definition name, then the device driver's
     * definition name; an empty string counts as missing.
     */
    private static String getDriverName(CoreHWDevice deviceNode, String driverName, DriverModelInfo driverModelInfo) throws TreeValidationException {
        if (validString(driverName)) {
            return driverName;
        }

        String driverModelInfoDriverName = driverModelInfo.getDefinitionName();
        if (validString(driverModelInfoDriverName)) {
            return driverModelInfoDriverName;
        }

        String deviceNodeDriverName = deviceNode.getDriver().getDefinitionName();
        if (validString(deviceNodeDriverName)) {
            return deviceNodeDriverName;
        }

        throw new TreeValidationException("Unable to find driver name");
    }

    /**
     * Tries the parameter, then the device definition's model name, then the device's model-name
     * attribute, which is returned as is. A missing definition becomes a TreeValidationException.
     */
    private static String getModelName(CoreHWDevice deviceNode, String modelName) throws TreeValidationException {
        if (validString(modelName)) {
            return modelName;
        } else {
            try {
                String deviceModelName = deviceNode.getDeviceDefinition().getModelName();
                if (validString(deviceModelName)) {
                    return deviceModelName;
                }
                return deviceNode.getAttribute(CoreNode.MODEL_NAME);
            } catch (CoreNotFoundException ignore) {
                throw new TreeValidationException("Unable to find model name");
            }
        }
    }

    private static DeviceDefinition getDeviceDefinition(CoreHWDevice deviceNode, String modelNameParam, DriverModelInfo driverModelInfo, String modelName) throws TreeValidationException {
        DeviceDefinition deviceDefinition;
        try {
            // The device's own definition is preferred; the model-and-vendor lookup below runs
            // only when the device has none.
            deviceDefinition = deviceNode.getDeviceDefinition();
        } catch (CoreNotFoundException e) {
            try {
                // Uses the first vendor id for the model; an empty list or unknown vendor raises
                // the validation exception.
                String vendorName = driverModelInfo.getVendorIds(modelName).get(0);
                deviceDefinition = DeviceDefinition.getDefinitionForModelName(modelName.toUpperCase(), DeviceDefinition.Vendor.valueOf(vendorName));
            } catch (CJException | IndexOutOfBoundsException | IllegalArgumentException ignore) {
                throw new TreeValidationException("Unable to find device definition");
            }
        }
        return deviceDefinition;
    }

    private static boolean validString(String input) {
        // Null and empty strings are both treated as missing.
        return input != null && !input.isEmpty();
    }

    public static class TreeValidationException extends CJException {
        public TreeValidationException(String message) {
            super(message);
        }
    }

    /**
     * Retrieves list of common MediaTypes between provided MediaTypes and MediaTypes keyed to driverInfo and modelName
     *
     * @param mediaTypes the Media Types to compare to
     * @param driverInfo the DriverInfo object
     * @param modelName  the name of the model
     * @return the MediaTypes found in both mediaTypes and driverInfo.getSupportedNetworks(modelName), or all of
     *         mediaTypes when the driver reports no supported networks
     */
    public static List<MediaType> getDriverMediaTypes(List<MediaType> mediaTypes, DriverInfo driverInfo, String modelName) {
        // A CJException is treated like an empty list, which below means no filtering.
        List<MediaType> supportedNetworks;
        try {
            supportedNetworks = driverInfo.getSupportedNetworks(modelName);
        } catch (CJException e) {
            supportedNetworks = new ArrayList<>();
        }

        // For input types A and B, a supported list of only B gives B; an empty supported list
        // gives both A and B.
        boolean skipSupportedNetworks = supportedNetworks.isEmpty();
        // A final copy so that the lambda can capture it.
        List<MediaType> finalSupportedNetworks = supportedNetworks;
        return mediaTypes.stream().filter(mediaType -> skipSupportedNetworks || finalSupportedNetworks.contains(mediaType)).collect(Collectors.toList());
    }
}
