/*
 * Read-only view of one servlet. It pairs the owning WebApp with a Catalina StandardWrapper and
 * answers each name and statistics query by calling the wrapper at the time of the call, with no
 * caching in this class.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.WebApp;

import org.apache.catalina.core.StandardWrapper;

/**
 * An implementation of Servlet backed by a Catalina StandardWrapper
 */
public class ServletImpl implements Servlet
{
    private  final WebApp webApp;
    /**
     * Source of every value except getWebApp. Times and counts are the wrapper's own figures,
     * passed through unconverted.
     */
    private final StandardWrapper wrapper;

    /**
     * Stores both references exactly as given; nothing is checked or copied here.
     */
    @SuppressWarnings("WeakerAccess")
    public ServletImpl(final WebApp webApp, final StandardWrapper wrapper)
    {
        this.webApp = webApp;
        this.wrapper = wrapper;
    }

    public WebApp getWebApp()
    {
        return webApp;
    }

    public String getName()
    {
        return wrapper.getName();
    }

    public long getProcessingTime()
    {
        return wrapper.getProcessingTime();
    }

    public long getMaxTime()
    {
        return wrapper.getMaxTime();
    }

    public int getRequestCount()
    {
        return wrapper.getRequestCount();
    }

    public int getErrorCount()
    {
        return wrapper.getErrorCount();
    }

    public long getLoadTime()
    {
        return wrapper.getLoadTime();
    }

    public long getClassLoadTime()
    {
        return wrapper.getClassLoadTime();
    }
}
