/*
 * Hides index pages from restricted products by answering 404. For those products /index.html is
 * always refused, and /dist/index.html passes only with a non-empty mode parameter other than
 * tree. Other paths, and every request on an unrestricted product, go down the chain.
 */
package com.callazo.green.filter;

import com.callazo.green.common.CJProduct;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter to block access to certain paths for restricted products.
 */
public class WebCommissioningProductFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Appliance products count as restricted here, unlike in ProductApiFilter.
        boolean isRestrictedProduct = CJProduct.isAOpen() || CJProduct.isApplianceProduct() || CJProduct.isFieldAssistant();

        if (!isRestrictedProduct || isValidRequestForRestrictedProduct(request))
            filterChain.doFilter(request,response);
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private boolean isValidRequestForRestrictedProduct (HttpServletRequest request) {
        String servPath = request.getServletPath();

        // A null servlet path falls through to true.
        if (servPath != null && servPath.equals("/index.html")) {
            return false;
        }
        else if (servPath != null && servPath.equals("/dist/index.html")) {
            String modeParam = request.getParameter("mode");
            // A missing mode or mode=Tree gives false, while mode=list gives true, because the
            // comparison ignores case.
            return modeParam != null && !modeParam.isEmpty() && !modeParam.equalsIgnoreCase("tree");
        }
        return true;
    }

}
