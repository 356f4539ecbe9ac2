/*
 * Spring configuration that exposes the BACnet discovery manager and its global device finder as
 * prototype beans. Because the scope is prototype, Spring calls these methods again on every
 * lookup, returning whatever BACnetDiscoveryManager.instance() gives at that time.
 */
package com.callazo.green.discovery.bacnet.spring;

import com.callazo.green.core.bacnet.discovery.CoreDiscoveryKey;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.discovery.bacnet.BACnetDiscoveryManager;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryManager;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class DiscoveryConfig {
    @Bean
    @Scope("prototype")
    public DiscoveryManager getDiscoveryManager() {
        return BACnetDiscoveryManager.instance();
    }

    /**
     * If the manager throws ConnectionException, this gives null instead of failing bean creation,
     * and the Nullable mark means consumers must check for null.
     */
    @Bean
    @Scope("prototype")
    @Nullable
    public Discovery getGlobalDiscovery(CoreDiscoveryKey network) {
        try {
            return BACnetDiscoveryManager.instance().getGlobalDeviceFinder();
        } catch (ConnectionException e) {
            return null;
        }
    }

}
