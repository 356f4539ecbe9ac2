/*
 * Request filter that stores the time it runs, in epoch milliseconds, under Payload-Request-Date
 * in the per-request RestContext, replacing the value set when the context was created.
 */
package com.callazo.green.restfoundation.filters;

import com.callazo.green.restfoundation.context.RestContext;

import java.util.Date;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(0)
public class PayloadWrapperRequestFilter implements ContainerRequestFilter
{
    @Context
    RestContext context;

    @Override
    public void filter(ContainerRequestContext containerRequestContext)
    {
        context.put("Payload-Request-Date", new Date().getTime());
    }
}
