/*
 * Response filter that, when a resource returns a BaseRestResponse entity, sets the HTTP status to
 * the one carried by that entity and leaves every other entity untouched.
 */
package com.callazo.green.restfoundation.filters;

import com.callazo.green.restfoundation.responses.BaseRestResponse;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(3)
public class FoundationSupportResponseFilter implements ContainerResponseFilter
{
    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException
    {
        Object obj = containerResponseContext.getEntity();
        if (obj instanceof BaseRestResponse){
            BaseRestResponse baseRestResponse = (BaseRestResponse) obj;
            containerResponseContext.setStatus(baseRestResponse.getStatus());
        }
    }
}
