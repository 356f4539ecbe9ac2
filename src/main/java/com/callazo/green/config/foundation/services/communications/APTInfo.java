/*
 * Holds the serial port settings (port name, baud rate, data bits, stop bits, parity) that the
 * communication services hand to SetupManager when they open a serial link. The values come either
 * straight from the caller or from stored site builder preferences, with a default filled in for
 * anything not set.
 */
package com.callazo.green.config.foundation.services.communications;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;

public class APTInfo {
    public String port;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public int parity;

    public APTInfo(String port, int baudRate, int dataBits, int stopBits, int parity) {
        this.port = port;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public APTInfo(SiteBuilderPreferences preferences) {
        // The default port depends on the platform: COM1, or /dev/ttyS0 when the OS is Unix-based.
        String defaultPort = "COM1";
        if (CJProduct.isOsUnixBased())
            defaultPort = "/dev/ttyS0";


        String aPort = preferences.get("port", defaultPort).toString();
        String baud = preferences.get("baud", "38400").toString();
        String dataBits = preferences.get("databits", "8").toString();
        int nBaud;
        int nDataBits;
        // Baud and data bits are stored as text, so an unparsable value such as "fast" falls back
        // to 38400 or 8 instead of failing construction.
        try {
            nBaud = Integer.parseInt(baud);
        } catch (NumberFormatException e) {
            nBaud = 38400;
        }
        try {
            nDataBits = Integer.parseInt(dataBits);
        } catch (NumberFormatException e) {
            nDataBits = 8;
        }
        // Parity and stop bits are read as Integer objects and cast directly, with protocol
        // constants as defaults, so no text parsing or fallback applies to them.
        Integer parity     = (Integer) preferences.get("parity",     NetworkEapiProtocol.PARITY_NONE.getInteger());
        Integer stopBits   = (Integer) preferences.get("stopbits",   NetworkEapiProtocol.STOPBITS_1.getInteger());

        this.port = aPort;
        this.baudRate = nBaud;
        this.dataBits = nDataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }
}
