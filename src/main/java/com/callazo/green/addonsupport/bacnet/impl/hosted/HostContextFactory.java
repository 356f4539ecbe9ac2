/*
 * Creates a new HostContext with its own single-thread executor on each call.
 */
package com.callazo.green.addonsupport.bacnet.impl.hosted;

import org.jetbrains.annotations.NotNull;

public class HostContextFactory
{
    @NotNull
    public HostContext create()
    {
        return new HostContext();
    }
}
