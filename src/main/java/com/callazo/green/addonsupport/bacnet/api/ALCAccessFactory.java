/*
 * Builds an ALCAccess by wrapping the given service and client network number in a private
 * BACnetEnvironment, then in a Context that is handed to ALCAccessImpl. That environment only
 * returns the two values it was given and holds no BACnetServer.
 */
package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.impl.ALCAccessImpl;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.serviceframework.Service;

import org.jetbrains.annotations.NotNull;

/**
 * A factory for creating ALCAccess objects to access BACnet devices.
 */
public final class ALCAccessFactory
{
    /**
     * Private, so this final class is never instantiated and only its static method is used.
     */
    private ALCAccessFactory()
    {
    }

    /**
     * Returns Access implementation.
     * @param access - Service access
     * @param networkNumber - Client BACnet/IP network number
     * @return Access object.
     */
    @NotNull
    public static ALCAccess createAccess(@NotNull Service access, int networkNumber)
    {
        BACnetEnvironment env = new BACnetEnvironmentImpl(access, networkNumber);
        return new ALCAccessImpl(new Context(env));
    }

    private static class BACnetEnvironmentImpl implements BACnetEnvironment
    {
        private final Service service;
        private final int localNetwork;

        private BACnetEnvironmentImpl(Service service, int localNetwork)
        {
            this.service = service;
            this.localNetwork = localNetwork;
        }

        @NotNull
        @Override
        public Service getClientService()
        {
            return service;
        }

        @Override
        public int getLocalNetworkNumber()
        {
            return localNetwork;
        }

        @NotNull
        @Override
        public BACnetServer getServer()
        {
            // This environment carries no server, so every getServer call throws
            // IllegalStateException, as the BACnetEnvironment contract allows.
            throw new IllegalStateException("BACnetServer not available");
        }
    }
}
