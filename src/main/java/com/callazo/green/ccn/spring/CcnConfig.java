/*
 * Spring configuration that builds the CCN domain objects: most beans are prototypes created per
 * request from the core node passed in, while the resolver and the license are singletons. Every
 * bean receives the same static helper objects, so the finder, adapter, updaters and data
 * retriever are shared across all beans and all instances of this class. The helpers are wired
 * once, when the class loads, each from helpers declared before it. The license choice depends on
 * the injected MultiCcnFeature.
 */
package com.callazo.green.ccn.spring;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnDiscovery;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.ccn.discovery.StandardCcnDiscovery;
import com.callazo.green.ccn.domain.ExternalCcnGateway;
import com.callazo.green.ccn.domain.MultiSiteCcnLicense;
import com.callazo.green.ccn.domain.SingleSiteCcnLicense;
import com.callazo.green.ccn.domain.StandardCcnConnection;
import com.callazo.green.ccn.domain.StandardCcnCoreNodeResolver;
import com.callazo.green.ccn.domain.StandardCcnDevice;
import com.callazo.green.ccn.domain.StandardCcnDeviceManager;
import com.callazo.green.ccn.domain.StandardCcnEquipment;
import com.callazo.green.ccn.domain.StandardCcnGateway;
import com.callazo.green.ccn.domain.StandardCcnNetwork;
import com.callazo.green.ccn.domain.StandardCcnNetworkCreator;
import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.ccn.util.CcnDeviceDataRetriever;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.ccn.util.CcnDeviceUpdater;
import com.callazo.green.ccn.util.CcnFinder;
import com.callazo.green.ccn.util.CcnGroupUpdater;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CcnConfig {
    /**
     * Each helper is built only from helpers declared above it, as Java static initialisers
     * require. The update chain runs finder, then device updater, then device manager updater,
     * then group updater, so reordering these lines would not compile.
     */
    private static final CcnFactory ccnFactory = CcnFactory.instance();
    private static final CcnCoreNodeResolver ccnCoreNodeResolver = StandardCcnCoreNodeResolver.instance();
    private static final CcnCoreNodeAdapter ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
    private static final CcnFinder ccnFinder = new CcnFinder(ccnCoreNodeAdapter);
    private static final CcnDeviceUpdater ccnDeviceUpdater = new CcnDeviceUpdater(ccnFinder, ccnCoreNodeAdapter, ccnFactory, ccnCoreNodeResolver);
    private static final CcnDeviceManagerUpdater ccnDeviceManagerUpdater = new CcnDeviceManagerUpdater(ccnFinder, ccnDeviceUpdater, ccnCoreNodeAdapter, ccnFactory);
    private static final CcnGroupUpdater ccnGroupUpdater = new CcnGroupUpdater(ccnFinder, ccnDeviceUpdater, ccnDeviceManagerUpdater, ccnCoreNodeAdapter);
    private static final CcnDeviceDataRetriever ccnDeviceDataRetriever = new CcnDeviceDataRetriever(ccnCoreNodeResolver);

    private final MultiCcnFeature multiCcnFeature;

    /**
     * Public no-argument constructor; it delegates with a fresh MultiCcnFeature.
     */
    public CcnConfig(){
         this(new MultiCcnFeature());
    }

    /*package*/ CcnConfig(MultiCcnFeature multiCcnFeature){
        // The package-private constructor lets same-package code supply its own MultiCcnFeature,
        // which decides which license bean is built.
        this.multiCcnFeature = multiCcnFeature;
    }

    /**
     * Prototype scope gives a new object each time the bean is requested, and the method argument
     * is the value supplied with that request, here the CCN group to discover.
     */
    @Bean
    @Scope(value = "prototype")
    public CcnDiscovery createCcnDiscovery(CoreCcnGroup group){
        return StandardCcnDiscovery.instance(group);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnEquipment createCcnEquipment(CoreBACnetEquipmentNode eqCoreNode, CoreNode crdevNode){
        return new StandardCcnEquipment(eqCoreNode, crdevNode, ccnDeviceUpdater);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnDeviceManager createCcnDeviceManager(CoreBACnetHWDevice deviceNode){
        return new StandardCcnDeviceManager(deviceNode, ccnDeviceManagerUpdater, ccnDeviceDataRetriever, ccnFinder, ccnFactory, ccnCoreNodeAdapter);
    }

    /**
     * Two beans share the CcnGateway type. This one wraps a device manager and the shared update
     * helpers, while createExternalCcnGateway wraps only a network, so callers pick between them
     * by bean name or argument.
     */
    @Bean
    @Scope(value = "prototype")
    public CcnGateway createStandardCcnGateway(CcnDeviceManager deviceManager){
        return new StandardCcnGateway(deviceManager, ccnGroupUpdater, ccnFinder, ccnFactory, ccnCoreNodeAdapter);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnGateway createExternalCcnGateway(CcnNetwork ccnNetwork){
        return new ExternalCcnGateway(ccnNetwork);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnNetworkCreator createCcnCreator(CoreSiteNode siteNode){
        return new StandardCcnNetworkCreator(siteNode, ccnGroupUpdater, ccnDeviceManagerUpdater, ccnFactory);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnNetwork createCcnNetwork(CoreCcnGroup groupNode){
        return new StandardCcnNetwork(groupNode, ccnFinder, ccnFactory);
    }

    /**
     * Looks up every CCN group in the session and builds one network per group, with the same
     * arguments as createCcnNetwork. A session with no groups yields an empty, mutable list.
     */
    @Bean
    @Scope(value = "prototype")
    public List<CcnNetwork> createCcnNetworks(CoreDataSession session){
        List<CcnNetwork> networks = new ArrayList<>();
        List<CoreCcnGroup> groupNodes = ccnFinder.findGroups(session);
        for(CoreCcnGroup groupNode: groupNodes){
            networks.add(new StandardCcnNetwork(groupNode, ccnFinder, ccnFactory));
        }
        return networks;
    }

    @Bean
    @Scope(value = "prototype")
    public CcnConnection createCcnConnection(CoreCcnGroup groupNode){
        return new StandardCcnConnection(groupNode, ccnFinder, ccnGroupUpdater, ccnCoreNodeAdapter);
    }

    @Bean
    @Scope(value = "prototype")
    public CcnDevice createCcnDevice(CoreCcnHWDevice ccnDeviceNode){
        return new StandardCcnDevice(ccnDeviceNode, ccnFinder, ccnFactory);
    }

    /**
     * Singleton that exposes the static resolver instance, so this bean and the helpers built
     * above share one resolver.
     */
    @Bean
    @Scope(value = "singleton")
    public CcnCoreNodeResolver createCcnCoreNodeResolver(){
        return ccnCoreNodeResolver;
    }

    /**
     * Singleton scope means the feature check runs once, when the bean is created. With
     * multiple-gateway support a MultiSiteCcnLicense is returned; otherwise a SingleSiteCcnLicense
     * that uses the shared finder.
     */
    @Bean
    @Scope(value = "singleton")
    public CcnLicense retrieveCcnLicense() {
        if (multiCcnFeature.isSupported()) {
            return new MultiSiteCcnLicense();
        } else {
            return new SingleSiteCcnLicense(ccnFinder);
        }
    }
}
