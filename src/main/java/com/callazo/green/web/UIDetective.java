package com.callazo.green.web;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.browser.DesktopClient;
import com.callazo.green.web.browser.MobileClient;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UIDetective {
    private static final CJTrace trace = new CJTrace(UIDetective.class);

    private HttpServletRequest request;

    private static final Pattern onlyDoublePattern = Pattern.compile("([0-9]+\\.[0-9]+)");

    private static final String UITYPE_FORCE_PARAM = "t";

    private static final String UAPROF_SESSION_KEY = "uaprof";

    public UIDetective(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Detects the client's UI type, stores the resulting profile in the session and returns it.
     *
     * @return the ClientProfile
     */
    private ClientProfile interrogate() {
        // A forced type from the "t" parameter takes priority over user-agent sniffing.
        ClientProfile profile = getForcedUIType();

        // Note that having a null HTTP_USER_AGENT is not necessarily a problem
        String userAgent = request.getHeader("user-agent");
        logVerboseInfo("User agent is:'" + userAgent + "''");

        if (profile != null) {
            logVerboseInfo("browser type forced to:" + profile.getHandlerTypeString());
        }

        // Desktop detection runs before mobile detection, so a user agent matching both gets a
        // desktop profile.
        if (profile == null && userAgent != null) {
            profile = getDesktopClientProfile(userAgent);

            if (profile == null) {
                profile = getMobileClientProfile(userAgent);
            }
        }

        // A missing or unrecognised user agent still yields a default profile, so the session
        // always receives a non-null value.
        if (profile == null) {
            // fall back to a default profile.
            profile = new ClientProfile();
        }

        // Caching the profile in the session lets interrogate(request) skip detection on later
        // requests.
        request.getSession().setAttribute(UAPROF_SESSION_KEY, profile);
        
        return profile;
    }

    private void logVerboseInfo(String msg) {
        if (trace.verbose) {
            trace.info(msg);
        }
    }

    private ClientProfile getMobileClientProfile(String userAgent) {
        try {
            if (MobileClient.isMobileClient(userAgent)) {
                logVerboseInfo("Mobile UserAgent: " + userAgent);
                // Detection errors are logged and treated as "not mobile" rather than propagated.
                return new ClientProfile(5);
            }
        } catch (Exception e) {
            trace.error("Unable to parse user-agent for MobileClient=" + userAgent, e);
        }
        return null;
    }

    public static boolean isMobileClient(HttpServletRequest request) {
        UIDetective detector = new UIDetective(request);
        String userAgent = request.getHeader("user-agent");
        return detector.getMobileClientProfile(userAgent) != null;
    }

    private ClientProfile getDesktopClientProfile(String userAgent) {
        try {
            if (DesktopClient.isDesktopClient(userAgent)) {
                ClientProfile profile = new ClientProfile(4);
                // MSIE gets handler type 3; every other desktop browser gets 4.
                if (DesktopClient.MSIE.isMe(userAgent)) {
                    profile.setHandlerType(3);
                } else {
                    profile.setHandlerType(4);
                }
                return profile;
            }
        } catch (Exception e) {
            trace.error("Unable to parse user-agent for DesktopClient=" + userAgent, e);
        }
        return null;
    }

    public static ClientProfile getUserAgentProfile(HttpSession session) {
        return (ClientProfile) session.getAttribute(UAPROF_SESSION_KEY);
    }

    private ClientProfile getForcedUIType() {
        ClientProfile profile = null;
        String forceType = request.getParameter(UITYPE_FORCE_PARAM);

        // An invalid forced type is discarded, and normal detection runs instead.
        if (forceType != null) {
            try {
                profile = new ClientProfile();
                profile.setHandlerType(forceType);
            } catch (IllegalArgumentException e) {
                profile = null;
            }
        }

        return profile;
    }

    public String getUITypeForceParameter() {
        String result = "";

        // Returns "" until a profile has been stored in the session.
        ClientProfile profile = (ClientProfile) request.getSession().getAttribute(UAPROF_SESSION_KEY);
        if (profile != null) {
            result = UITYPE_FORCE_PARAM + "=" + profile.getHandlerTypeString();
        }

        return result;
    }

    /**
     * Public static method that properly create a UIDetective class to interrogate the user's ua profile.
     *
     * @param request the servlet request object.
     */
    public static ClientProfile interrogate(HttpServletRequest request) {
        // Reuses the session's cached profile; detection runs only on the first call per session.
        HttpSession session = null;

        // Hierarchical navigation sometimes does not include the JSESSIONIDSSO cookie,
        // in which case request.getSession() throws IllegalStateException.
        try {
            session = request.getSession();
            ClientProfile prof = getUserAgentProfile(session);

            if (prof == null) {
                UIDetective detector = new UIDetective(request);
                prof = detector.interrogate();
            }
            return prof;
        } catch (IllegalStateException e) {
            // The original exception is wrapped as the cause, so the failure still reaches the
            // caller.
            throw new IllegalStateException ("This exception may be related to hierarchical server navigation when JSESSIONIDSSO cookie is missing - Ignore this error. \n", e);
	}
    }

    /**
     * Refreshes and stores client profile information for the request.
     *
     * @param request the servlet request object.
     */
    public static void forceInterrogation(HttpServletRequest request) {
        // Detection always runs here, replacing any cached profile.
        UIDetective detector = new UIDetective(request);
        detector.interrogate();
    }

    /**
     * Checks if the client is Microsoft Internet Explorer with a version below 9, in which case
     * the unicode character font should be used.
     *
     * @param request the servlet request object.
     */
    public static boolean checkForUnicodeFont(HttpServletRequest request) {
        boolean useUnicodeFont = false;
        String userAgent = request.getHeader("user-agent"); //user-agent information passed in header
        try {
            String result = com.callazo.green.web.browser.DesktopClient.MSIE.getVersion(userAgent);
            if (result != null) { //Check For Microsoft Explorer Browser
                // The version string must parse as a float. Any parse error or a null user agent
                // leaves the default false, so the unicode font is not used.
                if (Float.parseFloat(result) < 9.0 ) { //Its Microsoft Explorer Browser
                    useUnicodeFont = true; //Using IE < IE9
                }
            }
        } catch (Exception e) {
            // return the default value.
        }

        return useUnicodeFont;
    }
}
