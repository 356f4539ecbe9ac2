/*
 * Sends a module's IP address, subnet mask and default gateway to it over a serial link. The
 * device overload first checks that the device's network is BACnet/IP and that its address is not
 * a dynamic marker. It then reads the three address attributes and passes them to the string
 * overload. That overload validates all three, opens the serial port with the APTInfo settings,
 * sends the addresses and closes the port. Problems are reported through the DownloadInteraction
 * callbacks, and the boolean result tells the caller whether the download went through.
 */
package com.callazo.green.config.foundation.services.communications;

import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.text.MessageFormat;

public class DownloadAddressService {
    /**
     * Download address information to a module
     */
    public static boolean downloadAddress(CoreHWDevice hardwareDevice, APTInfo aptInfo, DownloadInteraction interaction) {
        if (!isOnIPNetwork(hardwareDevice)) {
            interaction.reportError("This device is not on an IP network. You can only download the address for devices on an IP network.");
            return false;
        }

        // The IP address sent to the module is taken from the device's MAC_ADDRESS attribute.
        String moduleIPAddress = hardwareDevice.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        String subnetMask = hardwareDevice.getAttribute(CoreNodeConstants.SUBNET_MASK);
        String defaultGatewayAddress = hardwareDevice.getAttribute(CoreNodeConstants.DEFAULT_GATEWAY);
        // A dynamic address marker leaves no fixed address to send, so this returns false without
        // reporting anything to the interaction.
        if (DynamicBindingUtility.isDynamicAddressMarker(moduleIPAddress))
            return false;
        return downloadAddress(moduleIPAddress, subnetMask, defaultGatewayAddress, aptInfo, interaction);
    }

    public static boolean downloadAddress(String moduleIPAddress, String subnetMask, String defaultGatewayAddress, APTInfo aptInfo, DownloadInteraction interaction) {
        // validate address information
        EditorFieldError error = ValidationService.validateIPAddress(moduleIPAddress, "IP Address", true);
        if (error == null) {
            error = ValidationService.validateIPAddress(subnetMask, "Subnet Mask", false);
        }
        if (error == null) {
            error = ValidationService.validateIPAddress(defaultGatewayAddress, "Default Gateway Address", true);
        }
        if (error != null) {
            interaction.reportValidationFailed(error);
            return false;
        }

        // A new SetupManager is used per call, and the port is closed on both the success path and
        // the exception path.
        SetupManager setupManager = new SetupManager();
        try {
            setupManager.initializeSerialPort(aptInfo.port, aptInfo.baudRate, aptInfo.dataBits, aptInfo.stopBits, aptInfo.parity);
            setupManager.initializeLGE(moduleIPAddress, subnetMask, defaultGatewayAddress);
            setupManager.closeSerialPort();
            return true;
        } catch (Exception e) {
            setupManager.closeSerialPort();
            // Any exception, for example one from opening the port, becomes a message such as
            // "Failed to download address info. (Port busy)." that is shown through the
            // interaction.
            String errorMessage = MessageFormat.format("Failed to download address info. ({0}).", e.getMessage());
            interaction.reportError(errorMessage);
        }

        return false;
    }

    /**
     * True only when the device's network has media type BACNET_IP. If the network cannot be
     * found, the stack trace is printed and false is returned, and the caller then reports that
     * the device is not on an IP network.
     */
    private static boolean isOnIPNetwork(CoreHWDevice hardwareDevice) {
        try {
            CoreNetwork coreNetwork = (CoreNetwork) hardwareDevice.findMyNetwork();
            String mediaType = coreNetwork.getAttribute(CoreNodeConstants.MEDIA_TYPE);
            return (MediaType.BACNET_IP.toString().equals(mediaType));
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lets editors interact with the user without the service having to worry about
     * how to do it.
     */
    public static interface DownloadInteraction {
        /**
         * Should display the validation error to the user
         *
         * @param error the validation error
         */
        void reportValidationFailed(EditorFieldError error);

        /**
         * Report an error to the user
         */
        void reportError(String errorMessage);
    }


}
