package com.callazo.green.popup.client;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.common.CJDataValueFormatException;

import java.util.regex.Pattern;

/**
 * Text field for the alarm server's address: valid when it holds an IPv4 or IPv6 address or a
 * host name (letters, digits and hyphens in dot-separated labels of at most 63 characters).
 */
public class HostNameTextField extends ValidatableTextField {

    /**
     * The lookahead limits the whole name to 1–253 characters. Each label is 1–63 letters, digits
     * or hyphens and starts and ends with a letter or digit; one trailing dot is allowed. So
     * "a-b.c" matches and "-a" does not.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");

    public HostNameTextField(String text) {
        super(text);
        setToolTipTxt("Host name or IP address of the alarm server");
    }

    /**
     * @return null when the text is a valid host, else the reason
     */
    static String check(String text) {
        // Null and blank text both get the "required" reason.
        String host = text == null ? "" : text.trim();
        if (host.isEmpty())
            return "A host name or IP address is required.";
        if (host.matches("[0-9.]+")) {
            try {
                CJCommUtility.validateIPv4Address(host, false);
                return null;
            } catch (CJDataValueFormatException e) {
                return e.getMessage();
            }
        }
        // Any colon sends the text to the IPv6 check, so "host:8080" is refused; no port is
        // accepted.
        if (host.indexOf(':') >= 0) {
            try {
                CJCommUtility.validateIPv6Address(host, false);
                return null;
            } catch (CJDataValueFormatException e) {
                return e.getMessage();
            }
        }
        return HOST_NAME.matcher(host).matches() ? null : "\"" + host + "\" is not a valid host name.";
    }

    @Override
    void validateField() {
        String reason = check(getText());
        if (reason == null)
            setStateValid(true);
        else
            setStateValid(false, reason);
    }
}
