/*
 * Sends the user to another hierarchical server. It works out the target path and host from the
 * request or from a link stored in the core, asks HSUrlRequestor for a redirect URL, and queues a
 * frameManager.performLogout call that leaves for that URL. hsLinkInfo is state shared across the
 * methods. extractPathAndHostnameFromRequest fills it, and getLocation, getServerInfo and
 * buildLoginServletURL read it, so it must be filled first. When the remote server answers with an
 * error, the user is alerted and still sent to a hand-built login URL. A validation failure alerts
 * and jumps back to the current tree location with no redirect.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.hierserver.HSErrorResponseException;
import com.callazo.green.web.hierserver.HSLinkInfo;
import com.callazo.green.web.hierserver.HSNavigationCoreHelper;
import com.callazo.green.web.hierserver.HSServerInfo;
import com.callazo.green.web.hierserver.HSUrlRequestor;
import com.callazo.green.web.hierserver.HSValidationException;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class NavigateToServer extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(NavigateToServer.class);
    /**
     * Both collaborators can be replaced through the setters below; execute uses whichever
     * instances are set when it runs.
     */
    private HSNavigationCoreHelper coreHelper = new HSNavigationCoreHelper();
    private HSLinkInfo hsLinkInfo = new HSLinkInfo();

    public void setCoreHelper(HSNavigationCoreHelper coreHelper) {
        this.coreHelper = coreHelper;
    }

    public void setHsLinkInfo(HSLinkInfo hsLinkInfo) {
        this.hsLinkInfo = hsLinkInfo;
    }

    public void execute()
    {
        // Obtained through the protected factory so that a subclass can supply its own requestor.
        HSUrlRequestor hsUrlRequestor = getHsUrlRequest();
        String redirectURL = null;
        try
        {
            // Must run before the next statement, because getServerInfo and getLocation both read
            // the path and hostname it stores in hsLinkInfo.
            extractPathAndHostnameFromRequest(request);
            redirectURL = hsUrlRequestor.requestRedirectUrl(getServerInfo(), getLocation(), webBrowserSession.getWebOperator());
        } catch (HSErrorResponseException e) {
            handleInvalidResponse(e.getHsMessage(), e.getHost());
            // An error answer still produces a redirect, straight to the target host's login page.
            redirectURL = buildLoginServletURL();
        } catch (HSValidationException e) {
            // A validation failure leaves redirectURL null, so no logout script is queued.
            reportError(e.getHsMessage(), e.getHost(), e.getMessage());
        }
        if (redirectURL != null)
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "frameManager.performLogout( null, " +
                    "'" + CJIO.urlQuery(redirectURL) + "', '" + HSUtil.WEB_HSNAV_ACTION + "');"));
    }

    protected HSUrlRequestor getHsUrlRequest() {
        return new HSUrlRequestor();
    }

    private void handleInvalidResponse(String response, String host)
    {
        // With no answer, the generic hs_no_response key is formatted with the host. Otherwise the
        // answer text itself is used as the message key.
        if (response == null)
            reportError("hs_no_response", host);
        else {
            reportError(response);
        }
    }


    /*
     * Gets the path and hostname from the request.  If no path is given, the link dbid is
     * used to obtain the path and hostname from the core.  If the path is given, it uses
     * the exact string of the path in the request.
     */
    private void extractPathAndHostnameFromRequest(SessionRequest sessionRequest) throws HSValidationException {

        String path = sessionRequest.getParameter("path");
        hsLinkInfo.setPath(path);
        // A placeholder host is set so that errors raised before the core lookup still have a host
        // to show.
        hsLinkInfo.setHostname("<unknown>"); // For error messaging only

        // See if a hierarchical server link is listed

        long hsLinkDbid = Long.parseLong(
                path == null ? sessionRequest.getParameter("id") : sessionRequest.getParameter("altid"));
        // The link id comes from the id parameter when no path was given and from altid otherwise.
        // Any core lookup failure becomes hs_missing_link with an empty host.
        try
        {
            HSLinkInfo navInfo = coreHelper.getHSLinkInfo(hsLinkDbid);
            // Use the core's path if the hsLinkInfo path is not already set
            if (path == null)
            {
                hsLinkInfo.setPath(navInfo.getPath());
            }
            // The hostname always comes from the stored link, even when the path came from the
            // request.
            hsLinkInfo.setHostname(navInfo.getHostname());
        }
        catch (CJException e)
        {
            throw new HSValidationException("hs_missing_link", "");
        }
    }

     /*
     * Builds the target login servlet url by hand when the remote server answered with an error.
     */
    private String buildLoginServletURL() {

        StringBuilder buffer = new StringBuilder(512);

        buffer.append("https://");

        buffer.append (hsLinkInfo.getHostname());
        buffer.append("/?lang=").append(webBrowserSession.getOperator().getUserLocale());
        buffer.append("&username=").append(webBrowserSession.getOperator().getLoginName());

        //Uses the core's path for the target by default; the parameter version takes precedence, if set
        Location locationObject = webBrowserSession.getLocationObject();
        if(locationObject != null)
        {
            UrlBean urlBean = locationObject.getUrl();
            // Dbids are emptied and the link path is set, so the encoded location names the target
            // by path.
            urlBean.setDbids(new Long[0]);
            urlBean.setGqlPath(hsLinkInfo.getPath());
            buffer.append("&path=").append(CJIO.urlQuery(new LocationRequest(urlBean).getLocationUri()));
        }
        return buffer.toString();
    }

    /**
     * Builds a new UrlBean for the link path that keeps the current action set. Action, category,
     * instance and facet come from the page* request parameters when present, otherwise from the
     * current location.
     */
    private UrlBean getLocation()
    {
        UrlBean urlBean = webBrowserSession.getLocationObject().getUrl();
        UrlBean location = new UrlBean();
        location.setGqlPath(hsLinkInfo.getPath());
        location.setActionSet(urlBean.getActionSet());
        location.setAction(getParameterWithDefault("pageaction", urlBean.getAction()));
        location.setActionCategory(getParameterWithDefault("pagecategory", urlBean.getActionCategory()));
        location.setActionInstance(getParameterWithDefault("pageinstance", urlBean.getActionInstance()));
        location.setFacet(getParameterWithDefault("pagefacet", urlBean.getFacet()));
        return location;
    }

    private HSServerInfo getServerInfo() throws HSValidationException
    {
        try
        {
            // The encrypted system password, the provider hash and the link host form the server
            // credentials; a CJException becomes hs_unknown_problem.
            String serverPassword = coreHelper.getEncryptedSystemPassword();
            String sourceProviderHash = coreHelper.getProviderHash();
            HSServerInfo serverInfo = new HSServerInfo(serverPassword, sourceProviderHash, hsLinkInfo.getHostname());
            return serverInfo;
        }
        catch (CJException e)
        {
            throw new HSValidationException("hs_unknown_problem", hsLinkInfo.getHostname(), e);
        }
    }

    private String getParameterWithDefault(String paramName, String defaultValue)
    {
        String paramValue = request.getParameter(paramName);
        if (paramValue == null)
            return defaultValue;
        return paramValue;
    }

    /**
     * args are passed to the StaticText lookup as message arguments. After the alert, the page is
     * sent back to the current tree location.
     */
    private void reportError(String errMsgKey, Object...args)
    {
        String errMsg = getErrorMessage(errMsgKey, args);
        if (trace.general)
            trace.info("errMsg=" + errMsg);

        jScriptMessageList.addItem(new JscriptSimple("alert('" + CJIO.js(errMsg) + "');"));

        Location location = webBrowserSession.getLocationObject();
        if (location != null)
        {
            UrlBean urlBean = webBrowserSession.getLocationObject().getUrl();
            // When a location object exists, its action, category, instance and facet are passed
            // along, with null in the second position.
            jScriptMessageList.addItem(new JscriptSimple(prefix_main +  "jumpToTreeLocation('" + CJIO.js(webBrowserSession.getCurrentTreeLocation().getPath()) + "', null" +
                    ",'" + urlBean.getAction() + "'" +
                    ",'" + urlBean.getActionCategory() + "'" +
                    ",'" + urlBean.getActionInstance() + "'" +
                    ",'" + urlBean.getFacet() + "');"));
        }
        else
        {
            jScriptMessageList.addItem(new JscriptSimple(prefix_main +  "jumpToTreeLocation('" + CJIO.js(webBrowserSession.getCurrentTreeLocation().getPath()) + "');"));
        }
    }

    /**
     * Protected so that a subclass can change how error keys become text.
     */
    protected String getErrorMessage(String errMsgKey, Object[] args)
    {
        PropertyResource resource = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "StaticText");
        String errMsg = resource.lookup(errMsgKey, args);
        return errMsg;
    }
}
