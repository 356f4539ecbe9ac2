/*
 * Builds error text for end users and for logs from an ErrorContext, and chooses the concrete
 * response type that sends it. Static tables map HTTP status codes to a short reason phrase and to
 * a descriptive phrase, and hold English message fragments; the message builders combine these
 * with the request URI. create returns ErrorResponseLvl5 when the context has a UI type; otherwise
 * it logs what it can and throws. Subclasses implement sendResponse and may use the inherited
 * builders and the two logging paths.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.ui.SpecialLogHandlingException;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.util.lvl5.ErrorResponseLvl5;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jasper.JasperException;

/**
 * This class provides core methods with respect to generating a response for the user.  This object is used for
 * error responses only.
 */
public abstract class AbstractErrorResponse {
    /**
     * Maps an Integer status code to its standard reason phrase; getErrorCodeString gets null for
     * any code not listed.
     */
    protected static HashMap httpCodes = new HashMap();

    static {
        httpCodes.put(new Integer(200), "OK");
        httpCodes.put(new Integer(201), "Created");
        httpCodes.put(new Integer(202), "Accepted");
        httpCodes.put(new Integer(204), "No Content");
        httpCodes.put(new Integer(301), "Moved Permanently");
        httpCodes.put(new Integer(302), "Moved Temporarily");
        httpCodes.put(new Integer(304), "Not Modified");
        httpCodes.put(new Integer(400), "Bad Request");
        httpCodes.put(new Integer(401), "Unauthorized");
        httpCodes.put(new Integer(403), "Forbidden");
        httpCodes.put(new Integer(404), "Not Found");
        httpCodes.put(new Integer(500), "Internal Server Error");
        httpCodes.put(new Integer(501), "Not Implemented");
        httpCodes.put(new Integer(502), "Bad Gateway");
        httpCodes.put(new Integer(503), "Service Unavailable");
        httpCodes.put(new Integer(100), "Continue");
        httpCodes.put(new Integer(405), "Method Not Allowed");
        httpCodes.put(new Integer(409), "Conflict");
        httpCodes.put(new Integer(412), "Precondition Failed");
        httpCodes.put(new Integer(415), "Unsupported Media Type");
    }

    /**
     * The same codes mapped to phrases written to follow "due to", read by getErrorCodeMsgString.
     */
    protected static HashMap httpMsgs = new HashMap();

    static {
        httpMsgs.put(new Integer(200), "the request being successful");
        httpMsgs.put(new Integer(201), "a new URI being created");
        httpMsgs.put(new Integer(202), "the request being accepted, but not immediately acted upon");
        httpMsgs.put(new Integer(204), "no content in the response");
        httpMsgs.put(new Integer(301), "the content of the request being permanently moved");
        httpMsgs.put(new Integer(302), "the content of the request being temporarily moved");
        httpMsgs.put(new Integer(304), "the content of the specified URI not requiring update");
        httpMsgs.put(new Integer(400), "a syntax error in the request");
        httpMsgs.put(new Integer(401), "improper authorization in the request");
        httpMsgs.put(new Integer(403), "an unspecified server denial");
        httpMsgs.put(new Integer(404), "a document missing at the specified URI");
        httpMsgs.put(new Integer(500), "an internal server configuration or other error");
        httpMsgs.put(new Integer(501), "an action that the server cannot perform");
        httpMsgs.put(new Integer(502), "invalid responses from another server or proxy");
        httpMsgs.put(new Integer(503), "a service on the server being temporarily unavailable");
        httpMsgs.put(new Integer(100), "the server indicating that the client should continue with the request");
        httpMsgs.put(new Integer(405), "a method on the client is not supported for this URI");
        httpMsgs.put(new Integer(409), "a conflict with another request or the server configuration");
        httpMsgs.put(new Integer(412), "one or more conditional headers in the request evaluated to false");
        httpMsgs.put(new Integer(415), "an unsupported media type in the request");
    }

    /**
     * English fragments keyed by name, joined with status text and the URI by the builders below.
     */
    protected static HashMap errorMsgs = new HashMap();

    static {
        errorMsgs.put("The_application_is_unable_http", "The application is unable to service your request due to:");
        errorMsgs.put("The_application_is_unable_system", "The application has encountered a general system problem which has resulted in a runtime page formatting error.");
        errorMsgs.put("The_application_is_unable_application", "The application has encountered a general application problem which has resulted in a runtime page formatting error.");
        errorMsgs.put("The_application_is_unable_compile", "The application has encountered an improperly formatted system component which resulted in a runtime compile error.");
        errorMsgs.put("While_attempting_to", "While attempting to access URI:");
    }

    // this is the error context information created when the error response is initially generated
    // this holds any html/response data necessary for the object
    protected ErrorContext errorContext;
    // this is the responseGeneration interface responsible for actually sending the data
    protected AbstractResponseGenerator generator;

    // subclasses should extend the constructor
	public AbstractErrorResponse(ErrorContext errorContext) {
        this.errorContext = errorContext;
    }

    // this is the basic function that must be overriden in the inheriting classes for
    // each type of UI
    public abstract void sendResponse();

    // this is the factory for generating a new error object appropriate for the request issue
    public static AbstractErrorResponse create(ErrorContext errorContext) throws CJException {
        // First check to see if the UI type is known
        ClientProfile uiType = errorContext.getUIType();
        // Any non-null client profile gets the lvl5 response; the profile's value is not inspected
        // further.
        if (uiType != null) {
            return new ErrorResponseLvl5(errorContext);
        }

        // Otherwise we send the error message to the logs and throw an exception
        if (errorContext != null && errorContext.getSession() != null) {
            // With no UI type the error is written to the session's log and the generic exception
            // below is still thrown; with no session the context text goes into the exception
            // instead.
            errorContext.getSession().logError(0, "Unable to inform user that an error occured.  Error = "
                    + errorContext.toString(), true);
        } else if (errorContext != null) {
            throw new CJException("Unable to inform the user that an error has occured - current usersession cannot be found.  Original error = " + errorContext.toString());
        }
        throw new CJException("Problem creating the AbstractErrorResponse object");
    }

    /**
     * Replaces every occurrence of c with replace, e.g. replace("a<b", '<', "&lt;") gives
     * "a&lt;b".
     */
    protected String replace(String original, char c, String replace) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < original.length(); i++) {
			if (original.charAt(i) == c) {
                buff.append(replace);
            } else {
                buff.append(original.charAt(i));
            }
        }
        return buff.toString();
    }

    protected String getErrorCodeString(Integer code) {
        // Returns null for codes missing from httpCodes.
        return (String) httpCodes.get(code);
    }

    protected String getErrorCodeMsgString(Integer code) {
        // 404 gives "404 - a document missing at the specified URI"; a code missing from httpMsgs
        // is followed by the text "null" after the dash.
        return code + " - " + httpMsgs.get(code);
    }

    public String getEndUserErrorMsgString(Integer httpCode, String sourceUri, Throwable exception) {
        // A non-null HTTP code wins; the exception is used only when the code is null.
        if (httpCode != null) {
            return getHttpErrorMsg(httpCode, sourceUri);
        } else {
            return getExceptionErrorMsg(exception, sourceUri);
        }
    }

    /**
     * For 404 and URI /x: "The application is unable to service your request due to: [404 - a
     * document missing at the specified URI] While attempting to access URI: [/x]".
     */
    protected String getHttpErrorMsg(Integer httpCode, String sourceUri) {
        String msg = "";
        msg += errorMsgs.get("The_application_is_unable_http") + " [";
        msg += getErrorCodeMsgString(httpCode) + "] ";
        msg += errorMsgs.get("While_attempting_to") + " [" + sourceUri + "]";
        return msg;
    }

    /**
     * Builds the log line from the user info, the URI passed through CJIO.html and the context
     * time. A status code takes precedence over any exception; with neither, the URI is left out.
     */
    private String formatErrorMessage(ErrorContext errorContext) {
        Integer statusCode = errorContext.getStatusCode();
        String requestUri = CJIO.html(errorContext.getRequestUri());
        Throwable excp = errorContext.getGenericException();
        String response;

        if (statusCode != null) {
            response = "User " + errorContext.getUserInfo() + "\r\ntriggered an Http error [" + getErrorCodeMsgString(statusCode) + "] accessing URI: " + requestUri + " at " + errorContext.getTime().toString();
        } else if (excp instanceof JasperException) {
            response = "User " + errorContext.getUserInfo() + "\r\ntriggered a JSP compile Error accessing URI: " + requestUri + " at " + errorContext.getTime().toString();
        } else if (excp instanceof ServletException) {
            response = "User " + errorContext.getUserInfo() + "\r\ntriggered an application exception accessing URI: " + requestUri + " at " + errorContext.getTime().toString();
        } else if (excp instanceof Throwable) {
            response = "User " + errorContext.getUserInfo() + "\r\ntriggered a system exception Accessing URI: " + requestUri + " at " + errorContext.getTime().toString();
        } else {
            response = "User " + errorContext.getUserInfo() + "\r\ntriggered an unknown type of exception at " + errorContext.getTime().toString();
        }
        return response;
    }

    public void consoleLog(ErrorContext errorContext) {
        // Writes to standard output and points the reader at the web.txt log for the full record.
        System.out.println(formatErrorMessage(errorContext) + " - see the web.txt log for details");
    }

    private static Log log = LogFactory.getLog(AbstractErrorResponse.class);

    /**
     * Logs the formatted line at error level through commons-logging, attaching the exception when
     * the context carries one.
     */
    public void catalinaLog(ErrorContext errorContext, ServletContext sc) {
        Throwable excp = errorContext.getGenericException();
        String errorMessage = formatErrorMessage(errorContext);
        if (excp == null) {
            log.error(CJIO.logtext(errorMessage));
        } else {
            // the cause is wrapped in a special exception so the log handles it separately
            log.error(CJIO.logtext(errorMessage), new SpecialLogHandlingException(errorMessage, excp));
        }
    }

    public void catalinaLog(String errorMessage, ServletContext sc) {
        // Logs the caller's text after CJIO.logtext, without the user, URI and time formatting.
        log.error(CJIO.logtext(errorMessage));
    }

    /**
     * Uses the same exception precedence as formatErrorMessage, joining the two sentences with an
     * HTML <BR>. A null exception gives an empty string.
     */
    protected String getExceptionErrorMsg(Throwable exception, String sourceUri) {
        String msg = "";
        if (exception instanceof JasperException) {
            msg += errorMsgs.get("The_application_is_unable_compile");
            msg += "<BR>" + errorMsgs.get("While_attempting_to") + " [";
            msg += sourceUri + "]";
        } else if (exception instanceof ServletException) {
            msg += errorMsgs.get("The_application_is_unable_application");
            msg += "<BR>" + errorMsgs.get("While_attempting_to") + " [";
            msg += sourceUri + "]";
        } else if (exception instanceof Throwable) {
            msg += errorMsgs.get("The_application_is_unable_system");
            msg += "<BR>" + errorMsgs.get("While_attempting_to") + " [";
            msg += sourceUri + "]";
        }
        return msg;
    }
}
