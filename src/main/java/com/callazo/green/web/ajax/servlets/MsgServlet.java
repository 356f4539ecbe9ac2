/*
 * Entry point for the browser's XML message bundles. Each POST is checked for a valid browser
 * session, and its body is handed to MessageOverlord, which writes the reply to the response. A
 * request whose method is not POST, or whose session cannot be verified, is only traced and gets
 * an empty XML response. At init the registrant class mapping is loaded, and any static
 * initialize() those classes declare is run.
 */
package com.callazo.green.web.ajax.servlets;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageBundleInstantiationException;
import com.callazo.green.web.ajax.MessageRegistrantCreationException;
import com.callazo.green.web.ajax.envelope.MessageBundle;
import com.callazo.green.web.ajax.foundation.MessageOverlord;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MsgServlet extends HttpServlet
{
    private final static CJTrace trace = new CJTrace(MsgServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
    {
        //Inform browsers not to cache the response!
        resp.setHeader("Cache-Control", "no-cache,no-store");  // ","-separated string of directives

        resp.setContentType("text/xml; charset=UTF-8");

        // doPost forwards here, so a direct GET stops at this check with headers set and no body.
        if (!request.getMethod().equalsIgnoreCase("post"))
        {
            trace.error("Messaging servlet called with a HTTP GET - this is not supported");
            return;
        }
        WebBrowserSession wbs;
        try
        {
            wbs = WebBrowserSession.verifySession(request);
        }
        catch(CJInvalidSessionException e)
        {
            // The body is read only to name the realm in the trace; if it cannot be parsed, the
            // trace omits the realm.
            try
            {
                MessageBundle message = new MessageBundle(request.getInputStream());
                trace.error("Webrowser session (" + request.getParameter("wbs") + ") is null for realm: " + message.getRealmId());
            }
            catch(MessageBundleInstantiationException ex)
            {
               trace.error("Webrowser session (" + request.getParameter("wbs") + ") is null");
            }
            return;
        }
        try
        {
            // The bundle is parsed from the request stream and answered through the response
            // writer; any failure is traced and not rethrown.
            MessageOverlord messageBundleProcessor = new MessageOverlord(request.getInputStream(), resp.getWriter(), wbs);
            messageBundleProcessor.processBundle();
        }
        catch (Exception anyException)
        {
            trace.error("Incoming message bundle could not be processed:", anyException);
        }
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);  //do the real work there, for both GET and POST
    }

    /**
     * Loads the registrant mapping before any request is served; if it cannot be loaded, the
     * servlet reports itself unavailable. Each mapped class name is then loaded and its public
     * no-argument initialize() is invoked. The class object is passed as the target, which a
     * static method ignores.
     */
    public void init(final ServletConfig config) throws ServletException
    {
       try
       {
           MessageRealm.loadRegistrantProperties();
       }
       catch(MessageRegistrantCreationException e)
       {
           throw new UnavailableException(e.getMessage());
       }
        //Go through all of the registrants and call any static initialize() method they define
        Properties registrants = MessageRealm.getClassMapping();
        // The values, not the keys, are the class names, so a class listed under two keys has
        // initialize() run twice.
        Enumeration regEnum = registrants.elements();
        while(regEnum.hasMoreElements())
        {
            Object nextRegistrant = regEnum.nextElement();
            try
            {
                Class registrantClass = Class.forName((String)nextRegistrant);
                Method method = registrantClass.getMethod("initialize", new Class[] {});
                method.invoke(registrantClass, new Object[] {});
            }
            catch(ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException classNotFound)
            {
            }//Registrants are not required to have a static initialize(). If they do not, that is ok.
        }
    }
}
