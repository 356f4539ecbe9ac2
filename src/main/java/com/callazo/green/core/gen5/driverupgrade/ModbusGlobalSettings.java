/*
 * Holds the Modbus serial port and TCP/IP settings captured from one driver version for writing to
 * the other, together with the string codes each version uses for the same choice. FW-EX stores
 * endianness, encoding, stop bits and data bits as "true"/"false" flags, while J5 uses named or
 * numeric strings. Parity codes also differ: even is "1" on FW-EX but "2" on J5. Values therefore
 * have to be translated through these constants, not copied.
 */
package com.callazo.green.core.gen5.driverupgrade;

import java.util.ArrayList;
import java.util.List;

class ModbusGlobalSettings
{
    // FW-EX values
    static final String FWEX_BIG_ENDIAN = "false";
    /**
     * The meaning of "true" differs per FW-EX flag: it selects little endian, RTU encoding, two
     * stop bits and seven data bits respectively.
     */
    static final String FWEX_LITTLE_ENDIAN = "true";

    static final String FWEX_ENCODING_RTU = "true";
    static final String FWEX_ENCODING_ASCII = "false";

    static final String FWEX_1_STOP_BITS = "false";
    static final String FWEX_2_STOP_BITS = "true";

    static final String FWEX_PARITY_EVEN = "1";
    static final String FWEX_PARITY_ODD = "2";

    static final String FWEX_7_DATA_BITS = "true";
    static final String FWEX_8_DATA_BITS = "false";

    // Gen5 values
    static final String J5_BIG_ENDIAN = "BigEndian";
    static final String J5_LITTLE_ENDIAN = "LittleEndian";

    static final String J5_ENCODING_RTU = "rtu";
    static final String J5_ENCODING_ASCII = "ascii";

    static final String J5_1_STOP_BITS = "1";
    static final String J5_2_STOP_BITS = "3";

    static final String J5_PARITY_EVEN = "2";
    static final String J5_PARITY_ODD = "1";

    static final String J5_7_DATA_BITS = "7";
    static final String J5_8_DATA_BITS = "8";

    // FW-EX and Gen5 values that are the same
    static final String PARITY_NONE = "0";
    static final String MODBUS_PREFIX_UNUSED = "Unused";
    static final String MODBUS_PREFIX_PORT_S1 = "Port S1";
    static final String MODBUS_PREFIX_PORT_S2 = "Port S2";

    String portS1SerialEncoding;
    String portS1Endianness;
    String portS1Parity;
    String portS1DataBits;
    String portS1StopBits;

    String portS2Enabled;
    String portS2SerialEncoding;
    String portS2Endianness;
    String portS2Parity;
    String portS2DataBits;
    String portS2StopBits;
    /**
     * Port fields start as null until filled, while TCP/IP endianness defaults to J5 big-endian
     * and the prefix association defaults to "Unused".
     */
    String mtcpIpEndianness = J5_BIG_ENDIAN;

    List<IPTableRow> ipTableRows = new ArrayList<>();

    String modbusPrefixPortAssociation = MODBUS_PREFIX_UNUSED;

    static class IPTableRow
    {
        String pgId;
        String rowId;
        String rowName;
        String index;
        String ipAddress;
    }
}
