/*
 * Callback interface passed to SharedApi.listenForApi, receiving the typed API instance on
 * registration and unregistration.
 */
package com.callazo.green.addonsupport;

public interface ApiListener<T>
{
    public void apiRegistered(T api);

    public void apiUnregistering(T api);
}
