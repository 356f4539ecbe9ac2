/*
 * Gates SOAP and report designer requests by the web server's SOAP and SSL settings, the licensed
 * product features and the servlet path. init loads the settings once into a manager that every
 * request reads. Before routing, login and logout auditing is turned off on a signed-in user's
 * single sign-on principal. Each request is then passed down the chain or answered with an error
 * status. The checks run in order: plain HTTP in default SOAP mode, the report designer path, the
 * old services path, the web services paths, and then anything else.
 */
package com.callazo.green.web.filters;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.tomcat.security.CJPrincipal;
import com.callazo.green.tomcat.security.SingleSignOnAccess;
import com.callazo.green.tomcat.security.SingleSignOnSupport;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Restricts soap services depending upon the current soap and SSL settings and the licensed features.
 */


public class AxisFilter implements Filter {
    /**
     * Shared by all requests handled by this filter instance and filled only by init.
     */
    final WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();


    public void init(FilterConfig config) {
        try {
            // A configuration failure is only printed, so the filter still starts and routes by
            // whatever settings the manager holds.
            webserverSettingsManager.loadConfig();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            System.out.println( "Could not load server settings file. " + e.getMessage());
        }
    }

    public void doFilter ( ServletRequest request,
                           ServletResponse response,
                           FilterChain filterChain )
            throws IOException, ServletException
    {
        HttpServletResponse hResp = (HttpServletResponse)response;
        HttpServletRequest hReq = (HttpServletRequest)request;
        // The scheme, for example http or https, compared case-insensitively in the first check
        // below.
        String requestProtocol = hReq.getScheme();
        SOAPMode soapMode = webserverSettingsManager.getSoapMode();
        SSLMode sslMode = webserverSettingsManager.getSSLMode();


        Principal prince=hReq.getUserPrincipal();

        // Skipped when there is no user principal, no single sign-on accessor, or no matching
        // principal for the request.
        if (prince!=null){
            SingleSignOnAccess signOnAccess = SingleSignOnSupport.getAccessor();
            if(signOnAccess!=null){
                CJPrincipal principal=signOnAccess.getPrincipal(hReq);

                if(null!=principal) {
                    principal.setAuditLoginOut(false);
                }
            }
        }

        // Plain HTTP is rejected in default soap mode unless SSL is switched on
        if ((sslMode != SSLMode.on) && requestProtocol.equalsIgnoreCase("http") && (soapMode == SOAPMode.soapdefaultmode))
            hResp.sendError(HttpServletResponse.SC_FORBIDDEN , "SOAP Over HTTP is not supported in default mode.");
        else if (hReq.getServletPath().equals("/_common/reportdesigner")){
            // Reached only when the plain HTTP check has passed; the report designer also needs
            // the advanced reporting licence.
            if(CoreProduct.doesAdvReporting()){
                filterChain.doFilter ( request, response );
            } else {
                hResp.sendError( HttpServletResponse.SC_UNAUTHORIZED, "Report Designer not licensed");
            }
        }
        else if (hReq.getServletPath().equals("/_common/services")) {
            // old location: only the EvalService and TrendService are still served here
            if(CoreProduct.doesSoap()){
                // The path info after /_common/services names the service. For example
                // /_common/services/EvalService passes, while /_common/services/Other gets a 404.
                // A null path info, with no extra path, also gets the 404.
                String serviceName = hReq.getPathInfo();
                if ((serviceName != null) && (serviceName.equals("/EvalService") || serviceName.equals("/TrendService"))) {
                    filterChain.doFilter (request, response);
                } else {
                    hResp.sendError(HttpServletResponse.SC_NOT_FOUND, "/_common/services path not valid, try /_common/webservices path");
                }
            } else {
                hResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Remote Data Access not licensed");
            }
        }
        else if (hReq.getServletPath().equals("/_common/webservices") || hReq.getServletPath().startsWith("/services")) {
            // Matches /_common/webservices exactly, and any servlet path that begins with
            // /services, so /servicesX also matches.
            if(CoreProduct.doesSoap()){
                filterChain.doFilter (request, response);
            } else {
                hResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Remote Data Access not licensed");
            }
        } 
        else 
        	hResp.sendError(HttpServletResponse.SC_NOT_FOUND, "No content found at requested path");
        
    }

    public void destroy () {}

}
