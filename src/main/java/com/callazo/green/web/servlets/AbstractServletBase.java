package com.callazo.green.web.servlets;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base class for Limited and unlimited servlets
 */
public abstract class AbstractServletBase extends HttpServlet {
	
    /**
     * Invalidates the request's session, if there is one.
     */
    protected void invalidateSession(HttpServletRequest request){
        // Passing false means no session is created just to be invalidated.
        HttpSession s = request.getSession(false);
        if(s != null)
            s.invalidate();
    }

    protected abstract void stdHeader(PrintWriter out, final UserSession theUserSession) ;
    protected abstract void stdFooter(PrintWriter out);
    protected abstract void stdContent(HttpServletRequest request, HttpServletResponse response, final UserSession theUserSession, final String theLogin) throws IOException ;

    /**
     * A simple function to convert the normal .jsp parameter passed into a string
     * that works for internationalization.
     * 
     * @param request the current servlet request
     * @param key	the parameter value that is to be converted for screen display
     * @return String value - the converted string
     * @throws CJException
     */
    public static String getInternationalParameter(HttpServletRequest request, String key) throws CJException {
		
		String value = null;
		String test = request.getParameter(key);
		
		// Null and empty values are returned unchanged; only non-empty text is converted.
		if ((test != null) && (!test.equals(""))) {
			value = convertParameter(test);			
		} else {
			value = test;
		}
		return value;
    }
	
    /**
     * A simple function to convert the normal .jsp parameter passed into a string
     * that works for internationalization.
     * 
     * @param originalValue the value to be converted
     * @return - String value - the converted value
     * @throws CJException
     */
    public static String getInternationalValue(String originalValue) throws CJException {
		
		String value = null;
		
		if (originalValue != null) {
			value = convertParameter(originalValue);			
		}
		return value;
    }

    /**
     * Private helper method to convert the passed in value to a string
     * representing the international version of input value.
     * 
     * @param test the value to be converted
     * @return - String value - the converted value
     * @throws CJException
     */
    private static String convertParameter(String test) throws CJException {
		
    	String value = null;
		BufferedReader reader = null;
		
		try {
			// StringBufferInputStream keeps only the low byte of each char, and those bytes are
			// then read as UTF-8, so text read as single bytes is rebuilt into multi-byte
			// characters.
			reader = new BufferedReader(new InputStreamReader(new StringBufferInputStream(test), "UTF-8"));
			value = reader.readLine();
			String part = null;
			// Lines are joined with "\n", so "\r\n" endings become "\n" and a trailing line break
			// is dropped.
			while ((part = reader.readLine()) != null) {
			    value += "\n" + part;
			}
		} catch (Exception e) {
		    // Any failure, including malformed input, surfaces as a CJException carrying only the
		    // message.
		    throw new CJException(e.getMessage());
		} finally {
		    try {
			if (reader != null) 
				reader.close();
		    } catch (Exception e) {
		    	throw new CJException(e.getMessage());
		    }
		}
		
		return value;	
    } 
    
    public static boolean isSafeRedirectUrl(String url) {
        if (url == null) return false;

        // Local paths only (not protocol-relative), unless remote redirects are allowed; never CR/LF
        return   (!url.startsWith("//") && !url.startsWith("/\\") && url.startsWith("/") ||  CJProduct.getBooleanProperty("allow_remote_redirect", false))
              && (!url.contains("\r") && !url.contains("\n"));
    }

    /**
     * Redirects to the failure message page for the given UI type.
     *
     * @param messageKey1 the first line of the error message (if any)
     * @param messageKey2 the second line of the error message (if any)
     * @param messageKey3 the 3rd line of the error message (if any)
     */
    public static void redirectToErrorPageFromCurrent(HttpServletRequest req, HttpServletResponse resp, String lang, String uitype, String messageKey1, String messageKey2, String messageKey3) throws IOException {

        StringBuilder buff = new StringBuilder("/_common/");

        resp.setContentType("text/html; charset=UTF-8");

        buff.append(uitype).append("/").append("failuremessage.jsp");
        int queryStart = buff.length();

        // Parameters after message1 are joined with "&"; the first one is turned into "?" below.
        if (messageKey1 != null) {
            buff.append("?message1=").append(messageKey1);
        }
        if (messageKey2 != null) {
            buff.append("&message2=").append(messageKey2);
        }
        if (messageKey3 != null) {
            buff.append("&message3=").append(messageKey3);
        }

        if (lang != null) {
            // The language is rebuilt as a Locale first, so only its normalised form reaches the
            // URL.
            Locale loc = CoreLanguageManager.createLocaleFromString(lang);
            buff.append("&lang=").append(loc.toString());
        }
        String path = req.getParameter("path");
        if (path != null) {
            buff.append("&path=").append(CJIO.urlQuery(path));
        }
        String fwdUrl = req.getParameter("fwrdurl");
        // A forward URL that fails the check is dropped, not rejected; the error page still loads
        // without it.
        if (!isSafeRedirectUrl(fwdUrl))
            fwdUrl = null;

        if (fwdUrl != null) {
            buff.append("&fwrdurl=").append(CJIO.urlQuery(fwdUrl));
        }


        if (buff.length() > queryStart && buff.charAt(queryStart) == '&') {
            buff.setCharAt(queryStart, '?');
        }
        resp.sendRedirect(resp.encodeRedirectURL(buff.toString()));
    }
}
