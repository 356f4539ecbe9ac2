package com.callazo.green.web.filters;

import com.callazo.green.common.CJProduct;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * This filter only allows calls on if we are in a cloud environment.  If
 * we aren't in a cloud environment a 403 error is returned to the client
 */
public class CloudDisableFilter implements Filter {

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain filterChain)
    throws IOException, ServletException {
        // The cast runs before the environment check, so a non-HTTP response throws
        // ClassCastException even in a cloud environment.
        final HttpServletResponse response = (HttpServletResponse) resp;

        // The decision is made per request, so a change in the cloud flag takes effect without
        // restarting.
        if (CJProduct.isCloudEnvironment()) {
            filterChain.doFilter(req, resp);
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Url requested is intended for cloud installations only");
        }
    }

}
