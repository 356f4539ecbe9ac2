package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.CoreApp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used by the endpoint health check routine for cloud-hosted servers.
 * This servlet responds with an OK if the system status is normal and UNAVAILABLE otherwise;
 * outside a cloud environment it responds with FORBIDDEN.
 */
public class HealthCheckServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        // Outside a cloud environment the answer is 403 whatever the state.
        if(CJProduct.isCloudEnvironment()) {
            // Only the RUNNING state counts as healthy; every other state returns 503.
            if(CoreApp.State.RUNNING.equals(CoreApp.getState())) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println("OK");
            } else {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.getWriter().println("UNAVAILABLE");
            }
        } else {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().println("FORBIDDEN");
        }

	}
}
