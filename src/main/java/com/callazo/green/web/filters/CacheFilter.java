/*
 * Adds an Expires header to each HTTP response before passing the request on, plus Cache-Control
 * private when the offset is not zero. The offset comes from an init parameter. The date is
 * formatted in RFC 1123 form in GMT through one static formatter shared by all instances and
 * threads.
 */
package com.callazo.green.web.filters;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CacheFilter implements Filter {
    public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Shared and mutable: init sets its time zone, and doFilter locks it while formatting.
     */
    public static final DateFormat rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);

    private long timeOffset = 0;

    public void init(FilterConfig config) throws ServletException {
        final String offsetString = config.getInitParameter("offset");
        // With no offset parameter the default is one day: 24*60*60*1000 = 86,400,000 ms.
        // Otherwise the value is in seconds, so 3600 becomes 3,600,000 ms. A non-numeric value
        // makes init throw NumberFormatException.
        if (offsetString == null)
            timeOffset = 24L * 60L * 60L * 1000L;
        else
            timeOffset = Long.parseLong(offsetString) * 1000L;

        rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain fc)
    throws IOException, ServletException {
        final HttpServletResponse hResp;
        try {
            // Non-HTTP responses get no headers and go straight down the chain.
            hResp = (HttpServletResponse)resp;
        }
        catch (ClassCastException ex) {
            fc.doFilter(req, resp);
            return;
        }

        final Date date = new Date();

        // An offset of zero sets the date to the epoch, so the response is already expired and
        // gets no Cache-Control header.
        if (timeOffset == 0)
            date.setTime(timeOffset);
        else {
            hResp.setHeader("Cache-Control", "private");
            date.setTime(date.getTime() + timeOffset);
        }

        synchronized (rfc1123Format) {
            // SimpleDateFormat is not thread safe
            hResp.setHeader("Expires", rfc1123Format.format(date));
        }

        fc.doFilter(req, resp);
    }

    @Override
	public void destroy() {
    }
}
