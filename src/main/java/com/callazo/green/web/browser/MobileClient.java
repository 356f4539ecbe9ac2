/*
 * Mobile browser families, each recognized when its main regex or, if it has one, its alternate
 * regex is found in a user agent. Every constant reports touch capability. getVersion tries the
 * main pattern first and the alternate only after that. In the alternate case MSIE reuses
 * DesktopClient.findExplorerVersion, because its Trident alternate has no capture group.
 */
package com.callazo.green.web.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum MobileClient implements Client {
    /**
     * The Safari and Chrome alternates catch Android agents even without the 'Mobile' token that
     * the main regex expects.
     */
    Safari("Version/([0-9.a-zA-Z]+).*?Mobile.*?Safari", " Android .*?Version/([0-9.a-zA-Z]+).*?Safari"),
    Chrome("(?:Chrome|CriOS)/([0-9.]+).*?Mobile", " Android .*?Chrome/([0-9.]+)"),
    Firefox("(?:Mobile|Android).*? Firefox/([0-9.]+)"),
    MSIE("MSIE ([0-9.]+).*?Touch", "Trident/[0-9.]+.*?Touch");

    private Pattern matchMe;
    private Pattern orMatchMe;


    MobileClient(String regex) {
        this.matchMe = Pattern.compile(regex);
    }

    MobileClient(String regex, String alternateRegex) {
        this.matchMe =  Pattern.compile(regex);
        this.orMatchMe = Pattern.compile(alternateRegex);
    }

    public static boolean isMobileClient(String userAgent) {
        for (MobileClient client : values()) {
            if (client.isMe(userAgent)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMe(final String userAgent) {
        if (userAgent == null) return false;
        if (matchMe.matcher(userAgent).find()) return true;
        if (orMatchMe != null) return orMatchMe.matcher(userAgent).find();
        return false;
    }

    public String getVersion(String userAgent) {
        if (userAgent == null) return null;
        Matcher versionMatcher = matchMe.matcher(userAgent);
        if (versionMatcher.find()) return versionMatcher.group(1);
        if (orMatchMe != null) {
            versionMatcher = orMatchMe.matcher(userAgent);
            if (versionMatcher.find()) {
                if (this == MSIE) {
                    if (this == MSIE) {
                        // A match of the Trident alternate always starts with 'Trident', so this
                        // returns the rv: version or '11.0'. group(1), which this pattern lacks,
                        // is then not reached.
                        final String ieVersion = DesktopClient.findExplorerVersion(versionMatcher.group(), userAgent);
                        if (ieVersion != null) return ieVersion;
                    }
                }
                return versionMatcher.group(1);
            }
        }
        return null;
    }

    @Override
    public boolean isTouchCapable() {
        return true;
    }
}
