package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

/**
 * GraphManagerFactory allows an implementation to get the GraphManager instance.
 *
 * @see com.callazo.green.addonsupport.web.graph
 */
public class GraphManagerFactory {
    /**
     * Returns the GraphManager instance from the application context.
     *
     * @return the GraphManager instance
     */
    public static GraphManager instance() {
        // Looks up the bean on each call rather than caching it.
        return ApplicationContextFactory.getBean(GraphManager.class);
    }
}
