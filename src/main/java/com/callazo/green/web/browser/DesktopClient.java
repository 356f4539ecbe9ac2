/*
 * Desktop browser families, each matched by a regex whose first group, where present, holds the
 * version. Each constant is paired with its MobileClient counterpart, and isMe rejects any agent
 * that counterpart also matches, so an agent is not classed as both desktop and mobile. The MSIE
 * regex covers MSIE, Trident and Edge tokens, and findExplorerVersion picks the version from
 * whichever alternative matched.
 */
package com.callazo.green.web.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DesktopClient implements Client {
    Safari("Version/([0-9.a-zA-Z]+) Safari", MobileClient.Safari),
    Chrome("Chrome/([0-9.]+)", MobileClient.Chrome),
    Firefox("Firefox/([0-9.]+)", MobileClient.Firefox),
    MSIE("MSIE ([0-9.]+);|Trident/([0-9.]+)|Edge/([0-9.]+)", MobileClient.MSIE);

    public static final Pattern MSIE11_VERSION = Pattern.compile("rv:([0-9.]+)");
    public static final Pattern MSIE12_VERSION = Pattern.compile("Edge/([0-9.]+)");
    private Pattern matchMe;
    private MobileClient mobileVersion;

    DesktopClient(String regex, MobileClient mobileVersion) {
        this.matchMe = Pattern.compile(regex);
        this.mobileVersion = mobileVersion;
    }

    public static boolean isDesktopClient(String userAgent) {
        for (DesktopClient client : values()) {
            if (client.isMe(userAgent)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMe(String userAgent) {
        if (userAgent == null) return false;
        // Example: an agent containing 'Chrome/' followed later by 'Mobile' matches here but also
        // matches MobileClient.Chrome, so this is false.
        final boolean me = matchMe.matcher(userAgent).find() && !mobileVersion.isMe(userAgent);
        if (me && this == MSIE) {
            // Agents with ' CE' or 'PalmSource' are not counted as desktop MSIE.
            return userAgent.indexOf(" CE") < 0 && userAgent.indexOf("PalmSource") < 0;
        }
        // Edge is only reported as MSIE, never as one of the other browsers.
        if (me && this != MSIE) {
            return userAgent.indexOf("Edge/") < 0;
        }
        return me;
    }

    public String getVersion(final String userAgent) {
        if (userAgent == null) return null;
        final Matcher versionMatcher = matchMe.matcher(userAgent);
        if (versionMatcher.find()) {
            if (this == MSIE) {
                // For the Trident and Edge alternatives group(1) is null, because their versions
                // sit in groups 2 and 3, so the matched text decides the version.
                final String ieVersion = findExplorerVersion(versionMatcher.group(), userAgent);
                if (ieVersion != null) return ieVersion;
            }
            return versionMatcher.group(1);
        }
        return null;
    }

    @Override
    public boolean isTouchCapable() {
        return false;
    }


    /**
     * Example: 'Edge/12.0' yields '12.0'; a 'Trident' match takes the rv: number from the whole
     * agent, or '11.0' without one; 'MSIE 7.0;' in an agent that also contains 'Trident/7.0'
     * yields '11.0'; anything else returns null, so the caller uses group 1.
     */
    public static final String findExplorerVersion(final String typeMatch, String userAgent) {
        Matcher ie12Matcher = MSIE12_VERSION.matcher(typeMatch);
        if (ie12Matcher.matches()) return ie12Matcher.group(1);
        if (typeMatch.startsWith("Trident")) {
            Matcher ie11Matcher = MSIE11_VERSION.matcher(userAgent);
            if (ie11Matcher.find()) return ie11Matcher.group(1);

            return "11.0";
        }  else if (typeMatch.startsWith("MSIE") && userAgent.contains("Trident/7.0")) {
            // YUK!!! an IE 11 browser in Compatibility mode where standards are IE 7!
            return "11.0";
        }
        return null;
    }
}
