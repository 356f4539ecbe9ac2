package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.web.UrlBean;
import com.callazo.green.web.hierserver.HSServerInfo;
import com.callazo.green.web.hierserver.HSValidationException;
import com.callazo.green.web.hierserver.HSVerifier;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This servlet should verify the single sign on security between client and provider servers.
 * Given the credentials, this servlet
 * file will return information to client & provider about whether or not it's a valid
 * session request or not.
 * If it's a valid session, servlet will return a redirect URL to which the buyer should be redirected.
 */
public class HSVerifierServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    /**
     * Handle the request and send back a return URL to the client.
     * The verification itself is done in {@link HSVerifier}
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Called outside the try and dereferenced without a check, so an override must never
        // return null.
        HSVerifier hsVerifier = getHSVerifier();
        try
        {
            InputStream inputStream = request.getInputStream();
            // Server credentials come from the spwd, providerhash and server parameters; the
            // request body is handed to the verifier as a stream.
            HSServerInfo serverInfo = getHsServerInfo(request);

            UrlBean urlBean = createUrlBean(request);
            String output = hsVerifier.getResponseURL(serverInfo, inputStream, urlBean);

            respondWith(response, output);
        } catch (HSValidationException e) {
            // A validation failure is written as the plain response body, the same channel as a
            // successful URL.
            respondWith(response, e.getMessage());
        } catch (Exception e) {
            // Any other failure is only printed, and the response body is left empty.
            e.printStackTrace();
        }
    }

    private HSServerInfo getHsServerInfo(HttpServletRequest request) {
        String serverPassword = request.getParameter("spwd");
        String sourceProviderHash = request.getParameter("providerhash");
        String serverPath = request.getParameter("server");
        return new HSServerInfo(serverPassword, sourceProviderHash, serverPath);
    }

    private UrlBean createUrlBean(HttpServletRequest request) {
        UrlBean urlBean = new UrlBean();
        urlBean.setGqlPath(request.getParameter("path"));
        urlBean.setActionSet(request.getParameter("action-set"));
        urlBean.setAction(request.getParameter("action"));
        urlBean.setActionCategory(request.getParameter("actioncat"));
        urlBean.setActionInstance(request.getParameter("instance"));
        urlBean.setFacet(request.getParameter("facet"));
        return urlBean;
    }

    private void respondWith(HttpServletResponse response, String output) throws IOException
    {
        response.getWriter().write(output);
    }

    /**
     * Protected so a subclass can supply its own verifier.
     */
    protected HSVerifier getHSVerifier() {
        return new HSVerifier();     // cannot be null !
    }
}
