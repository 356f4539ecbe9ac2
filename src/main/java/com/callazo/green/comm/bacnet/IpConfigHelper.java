/*
 * Checks and parses text replies from a module to IP configuration commands. hasErrors reads the
 * two-character return code after '<' and maps E0 to E5 onto messages built from command and
 * variable names. It records the message and any reset request in fields read back through
 * getErrorMessage and getResetRequired. The checksum methods compare the two hex characters just
 * before '>' with a sum over the text between '<' and them, and isResponseForActiveRequest matches
 * a reply's invoke ID to the protocol's current one.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJTrace;

public class IpConfigHelper {
    private static final CJTrace trace = new CJTrace(IpConfigHelper.class);

    /**
     * Indexed by cmd and variable in hasErrors; the empty last variable name leaves the message
     * with no variable label.
     */
    private String[] cmdName = {"Set", "Get", "Delete", "Modstat", "Reset"};
    private String[] variableName = {" IP Address: ", " Subnet Mask: ", " Default Gateway: ", " UDP Port: ", ""};
    private String errorMessage = null;
    /**
     * Set by an E4 reply and kept until setResetRequired changes it, since hasErrors never sets it
     * back to false.
     */
    private boolean resetRequired = false;


    /**
     * errorMessage is cleared at the start of every call, so it describes only the latest
     * response; the method returns true only for a mapped error code or an unusable response, and
     * a code outside E0 to E5 counts as no error.
     */
    protected boolean hasErrors(int cmd, int variable, String responseText) {
        String[] resultMessage = {"Command was successful.",
                "Error: Module firmware does not support this operation.",
                "Error: Module firmware does not support this operation variable.",
                "Error: Invalid number format or value out of range.",
                "Command successful but requires a module reset.",
                "Error: Set value request failed."};

        String returnCode = "";
        errorMessage = null;

        // Look for return code in response
        if (responseText != null && responseText.length() > 3 && responseText.contains("<") && responseText.contains(">")) {

            // The code is the two characters right after the first '<', upper-cased so that e2
            // counts as E2.
            int startOfReturnCode = responseText.indexOf('<') + 1;
            int endOfReturnCode = startOfReturnCode + 2;
            returnCode = responseText.substring(startOfReturnCode, endOfReturnCode);
            returnCode = returnCode.toUpperCase();

            if (trace.verbose) {
                trace.info("Return code: " + returnCode);
            }

            // If not in range, no error is reported
            if (!isCodeInRange(returnCode))
                return false;

            if (returnCode.equals("E0"))
                return false;   // Successful

            if (returnCode.equals("E4")) {
                resetRequired = true;
                return false;   // Successful, but reset required
            }

            // For command 3 the return code can't be mapped to resultMessage
            if (cmd == 3)
                return false;

            // 2nd char is the error code
            String rc = returnCode.substring(1, 2);
            // Here the digit can only be 1, 2, 3 or 5, because the range check, E0 and E4 are
            // handled above, so it indexes resultMessage directly.
            int i = Integer.parseInt(rc);
            // Example: a reply with code E3, cmd 0 and variable 1 gives "Set Subnet Mask: Error:
            // Invalid number format or value out of range." and returns true.
            errorMessage = cmdName[cmd] + variableName[variable] + resultMessage[i];

            if (trace.general) {
                trace.info(errorMessage + " Return code: " + returnCode);
            }
            return true;
        }

        // No response or invalid response
        errorMessage = "No response or invalid response from Module: check connections, port setup, etc.";

        if (trace.general) {
            trace.error(errorMessage + " Return code: " + returnCode);
        }

        return true;
    }

    protected boolean isResponseForActiveRequest(String response, NetworkEapiProtocol protocol) {
        // Note, this is only concerned with the invoke ID of the response
        int startIndexOfResponseInvokeId = 18;
        // The invoke ID is the 16 characters starting at index 18, trimmed and parsed as a signed
        // byte, so it must lie within -128 to 127.
        String responseInvokeIdStr = response.substring(startIndexOfResponseInvokeId, startIndexOfResponseInvokeId + 16).trim();
        byte responseInvokeId = Byte.parseByte(responseInvokeIdStr);

        boolean isForRequest = protocol.getCurrentInvokeId() == responseInvokeId;
        if (!isForRequest && trace.detail)
            trace.info("Response not valid for active request: " + response);

        return isForRequest;
    }

    protected boolean doesDataMatchChecksum(String response) {
        String checksumChars = extractCharsInChecksumCalculation(response);
        String receivedChecksum = extractChecksum(response);
        String expectedChecksum = calculateChecksum(checksumChars);

        boolean match = receivedChecksum.equals(expectedChecksum);

        if (!match) {
            String msg = "Data does not match checksum. response: " + response + " received checksum: " + receivedChecksum + " expected checksum: " + expectedChecksum;

            if (trace.general) {
                trace.error(msg);
            }

            CommEnvironment.logError(0, msg);
        }

        return match;
    }

    private String extractCharsInChecksumCalculation(String response) {
        int startOfChars = response.indexOf('<') + 1;
        // For a reply shaped "<E0xx>" this yields "E0", the text between '<' and the two checksum
        // characters.
        int endOfChars = response.indexOf('>') - 2; // exclude the two checksum characters before '>'
        String chars = response.substring(startOfChars, endOfChars);

        return chars;
    }

    private String extractChecksum(String msg) {
        int startOfChecksum = msg.indexOf('>') - 2; // checksum is the two characters before '>'
        String checkSum = msg.substring(startOfChecksum, startOfChecksum + 2);

        return checkSum;
    }

    /**
     * Sums the character codes, takes 0xFF minus the sum modulo 256, and prints it as two
     * upper-case hex digits. Example: "AB" sums to 131, and 255 - 131 = 124 gives "7C"; a result
     * of 5 is padded to "05".
     */
    protected String calculateChecksum(String msg) {
        int length = msg.length();
        char[] chars = new char[length];
        msg.getChars(0, length, chars, 0);
        int checkSum = 0;

        for (int i = 0; i < length; i++)
            checkSum = checkSum + (int) chars[i];

        checkSum = 0xFF - (checkSum % 0x100);
        checkSum &= 0xFF;

        if (checkSum <= 0x0F)
            return "0" + Integer.toHexString(checkSum).toUpperCase();
        else
            return Integer.toHexString(checkSum).toUpperCase();
    }


    protected String extractIpAddress(String msg) {
        int startOfIp = msg.indexOf('<') + 1;
        // Returns the text after '<' up to, but not including, the last three characters before
        // '>'.
        int endOfIp = msg.indexOf('>') - 3; // exclude the three characters before '>'
        String ipAddress = msg.substring(startOfIp, endOfIp);

        return ipAddress;
    }


    private boolean isCodeInRange(String code) {
        return code.matches("E[0-5]");
    }


    protected String getErrorMessage() {
        return errorMessage;
    }


    protected boolean getResetRequired() {
        return resetRequired;
    }


    protected void setResetRequired(boolean value) {
        resetRequired = value;
    }


}
