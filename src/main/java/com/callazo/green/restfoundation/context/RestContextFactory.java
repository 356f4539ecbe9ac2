/*
 * HK2 factory that creates a new map-backed RestContext for each request, seeded with the current
 * time in epoch milliseconds under Payload-Request-Date.
 */
package com.callazo.green.restfoundation.context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.glassfish.hk2.api.Factory;

public class RestContextFactory implements Factory<RestContext>
{
    @Inject
    public RestContextFactory()
    {
    }

    @Override
    public RestContext provide()
    {
        return new RestContextImpl();
    }

    @Override
    public void dispose(RestContext context)
    {
    }

    @SuppressWarnings("rawtypes")
    private static class RestContextImpl implements RestContext
    {
        Map<String, Object> theMap = new HashMap<>();

        public RestContextImpl()
        {
            // Seeding the date here lets mappers that unbox this entry as a Long work even when no
            // request filter ran, and PayloadWrapperRequestFilter later overwrites it.
            put("Payload-Request-Date", new Date().getTime());
        }

        @Override
        public Object get(String key)
        {
            return theMap.get(key);
        }

        @SuppressWarnings("unchecked")
		@Override
        public void put(String key, Object value)
        {
            theMap.put(key, value);
        }
    }
}
