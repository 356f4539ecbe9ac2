/*
 * Answers hardware and network questions for the AOpen product, giving false or null on any other
 * product. The firmware gateway address comes from an init.info properties file and is checked for
 * being a loopback address. Cable detection scans the kernel USB device listing for a driver name.
 * A static flag set from outside combines with the loopback check to decide which kinds of router
 * discovery are allowed.
 */
package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class AOpenHelper {
    private static final String PATH_TO_SYS_USB_DEVICES = "/sys/kernel/debug/usb/devices";
    private static final String PATH_TO_SYS_SERIAL_PORT = "/sys/bus/usb-serial/devices/ttyUSB0";

    public static String getAOpenFirmwareAddress() {
        if (!CJProduct.isAOpen()) {
            return null;
        }

        // Both paths can be overridden through product properties; the literals are only the
        // defaults.
        final String initInfoPath = CJProduct.getProperty("init.info.path", "/etc/cvu/init.info");
        final String tmpInitInfoPath = CJProduct.getProperty("tmp.init.info.path", "/tmp/init.info");

        File initInfo = new File(initInfoPath);
        File tmpInitInfo = new File(tmpInitInfoPath);
        // The temporary copy wins whenever it exists, even if it lacks the key, in which case
        // getProperty yields null.
        if(tmpInitInfo.exists()) {
            initInfo = tmpInitInfo;
        }

        Properties props = new Properties();
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(initInfo));
            props.load(is);
            return props.getProperty("gatewayAddr");
        }
        catch (Exception e) {
            // Any read or parse failure, including a missing file, comes back as null rather than
            // an exception, so callers must treat null as an unknown address.
            return null;
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static boolean isFirmwareUsingLoopbackAddress() {
        String firmwareAddress = getAOpenFirmwareAddress();

        try {
            if(firmwareAddress == null) {
                return false;
            }

            InetAddress address = InetAddress.getByName(firmwareAddress);

            if(address == null) {
                return false;
            }

            return address.isLoopbackAddress();
        }
        catch (UnknownHostException e) {
            CJProduct.logFault("Cannot get InetAddress for " + firmwareAddress, e);
            return false;
        }
    }

    public static boolean isMSTPCablePluggedIn() {
        try {
            return canFindUSBDevice("ftdi_sio");
        }
        catch(Exception e) {
            CJProduct.logFault("Unable to detect if MSTP Cable is plugged in", e);
            return false;
        }
    }

    public static boolean isCCNCablePluggedIn() {
        try {
            return canFindUSBDevice("cp210x");
        }
        catch(Exception e) {
            CJProduct.logFault("Unable to detect if CCN Cable is plugged in", e);
            return false;
        }
    }

    /**
     * Shared by every caller in the process; it stays false until setIsIVuBroadcastAddressLoopback
     * changes it.
     */
    private static boolean isIVuBroadcastAddressLoopback = false;

    public static void setIsIVuBroadcastAddressLoopback(boolean value) {
        isIVuBroadcastAddressLoopback = value;
    }

    public static boolean canDiscoverExternalRouters() {
        return !isIVuBroadcastAddressLoopback;
    }

    /**
     * True when the flag is set, or when the firmware address is not loopback, which includes an
     * unknown or unreadable address; only flag false with a loopback firmware address gives false.
     */
    public static boolean canDiscoverInternalRouterDevices() {
        if(isIVuBroadcastAddressLoopback) {
            return true;
        }

        if(!isFirmwareUsingLoopbackAddress()) {
            return true;
        }

        return false;
    }



    private static boolean canFindUSBDevice(String driverName) throws Exception {
        if (!CJProduct.isAOpen()) {
            return false;
        }

        File file = new File(PATH_TO_SYS_SERIAL_PORT);

        // Without ttyUSB0 the listing is never read and the answer is false, so a cable counts as
        // present only while that port exists.
        if (file.exists()) {
            File usbDevices = new File(PATH_TO_SYS_USB_DEVICES);
            FileReader freader = null;
            BufferedReader breader = null;

            try {
                freader = new FileReader(usbDevices);
                breader = new BufferedReader(freader);

                String line = breader.readLine();

                while(line != null) {
                    // The driver name matches as a substring anywhere in a line, and the first hit
                    // returns at once; the finally block still closes both readers.
                    if(line.indexOf(driverName) != -1) {
                        return true;
                    }

                    line = breader.readLine();
                }
            }
            finally {
                if(breader != null) {
                    breader.close();
                }
                if(freader != null) {
                    freader.close();
                }
            }
        }

        return false;
    }
}
