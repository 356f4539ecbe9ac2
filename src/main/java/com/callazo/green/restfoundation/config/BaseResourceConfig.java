/*
 * Builds the Jersey application setup. It registers the Jackson JSON provider and binds a
 * per-request RestContext made by RestContextFactory. It scans the foundation packages so their
 * @Provider filters and exception mappers get registered. It also publishes the version properties
 * that the error mappers read back through Application.getProperties().
 */
package com.callazo.green.restfoundation.config;

import com.callazo.green.restfoundation.context.RestContext;
import com.callazo.green.restfoundation.context.RestContextFactory;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;

public class BaseResourceConfig extends ResourceConfig
{
    protected static final String FULL_VERSION = "Unknown";
    protected static final String MAJOR_VERSION = "Unknown";

    public BaseResourceConfig()
    {
        register(JacksonJaxbJsonProvider.class); // Jackson

        register(new AbstractBinder(){
            @Override
            protected void configure()
            {
                // Longer-lived providers get a proxy that resolves to the current request's
                // RestContext on each call, while request-scoped consumers get the instance itself
                // because proxyForSameScope is false.
                bindFactory(RestContextFactory.class).to(RestContext.class).proxy(true).proxyForSameScope(false).in(RequestScoped.class);
            }
        });

        // Autoregister annotated resources
        packages(true, "com.callazo.green.restfoundation.config");
        packages(true, "com.callazo.green.restfoundation.context");
        packages(true, "com.callazo.green.restfoundation.exception");
        packages(true, "com.callazo.green.restfoundation.filters");
        packages(true, "com.callazo.green.restfoundation.interceptors");

        // set the configurable properties
        property("FULL_VERSION", FULL_VERSION);
        property("MAJOR_VERSION", MAJOR_VERSION);
    }
}
