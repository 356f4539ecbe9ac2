/*
 * Hands out CCN API objects by looking up beans through ApplicationContextFactory, passing a bean
 * name and the core node or CCN object to build from. One shared instance is reached through
 * instance(). Most methods are single lookups. createCcnEquipment, createCcnDeviceManager and the
 * site overload of createCcnNetwork first check or resolve their input.
 */
package com.callazo.green.ccn;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;

/**
 * This is an internal interface and should not be use by applications or modules. APIs may change unexpectedly.
 * <p>
 */
public class CcnFactory
     {
         // This class is a singleton
         private static final CcnFactory ccnFactory = new CcnFactory();

         /**
          * Returns the eagerly created singleton; static initialisation makes it ready before the
          * first call without any locking.
          */
         public static CcnFactory instance() {
             return ccnFactory;
         }



         /**
          * Private, so the static field stays the only instance.
          */
         private CcnFactory()
         {
         }


        public CcnDiscovery createCcnDiscovery(CoreCcnGroup group)
             {
                // The bean name selects which factory method builds the object, and the group is
                // passed to it as its argument.
                return ApplicationContextFactory.getBean(CcnDiscovery.class, "createCcnDiscovery", group);
             }


        public CcnEquipment createCcnEquipment(CoreEquipmentNode eqCoreNode) throws CcnException {
                // todo: Why equipment nodes use BACnet equipment core object to find CCN elems?
            try
                {
                // 608 is the node type of the CCN device child
                CoreNode  crdevNode = eqCoreNode.getChildByType((short) 608);
                // The cast requires a BACnet equipment node; any other node type throws
                // ClassCastException, which the catch below does not turn into CcnException.
                CoreBACnetEquipmentNode bacnetEquip = (CoreBACnetEquipmentNode)eqCoreNode;
                        return ApplicationContextFactory.getBean(CcnEquipment.class, "createCcnEquipment", bacnetEquip, crdevNode);
                }
            catch (CoreNotFoundException e)
                {
                // A missing child of that type means the node has no CCN device child, so the
                // lookup failure is reported as CcnException instead of CoreNotFoundException.
                throw new CcnException("Not a CCN control program");
                }
            }


        public CcnDeviceManager createCcnDeviceManager(CoreBACnetHWDevice deviceNode) throws CcnException
            {
            // Rejects nodes without CCN support before any bean lookup; this throws the unchecked
            // CJRuntimeException, not the declared CcnException.
            if (!deviceNode.supportsCCN())
                {
                //todo: throw more specific exceptions, or possibly even have this check occur within the device object creation methods so this throw may not be needed.
                throw new CJRuntimeException("Device does not support CCN");
                }

            return ApplicationContextFactory.getBean(CcnDeviceManager.class, "createCcnDeviceManager", deviceNode);
            }

        /**
         * The two overloads use different bean names: this one wraps a device manager as a
         * standard gateway, and the other builds an external gateway from a network.
         */
        public CcnGateway createCcnGateway(CcnDeviceManager deviceManager)
            {
                return ApplicationContextFactory.getBean(CcnGateway.class, "createStandardCcnGateway", deviceManager);
            }

        public CcnGateway createCcnGateway(CcnNetwork ccnNetwork)
            {
                return ApplicationContextFactory.getBean(CcnGateway.class, "createExternalCcnGateway", ccnNetwork);
            }

        public CcnNetworkCreator createCcnNetworkCreator(CoreSiteNode siteNode)
            {
                return ApplicationContextFactory.getBean(CcnNetworkCreator.class, "createCcnCreator", siteNode);
            }

        public CcnNetwork createCcnNetwork(CoreCcnGroup groupNode)
            {
                return ApplicationContextFactory.getBean(CcnNetwork.class, "createCcnNetwork", groupNode);
            }

        /**
         * Resolves the site to its CCN group, then delegates to the group overload, so both paths
         * end in the same bean lookup.
         */
        public CcnNetwork createCcnNetwork(CoreSiteNode siteNode) throws CoreNotFoundException {
            CoreCcnGroup groupNode = CoreCcnGroup.findCcnGroupForSite(siteNode);
            return createCcnNetwork(groupNode);
            }

        /**
         * The bean is fetched as a raw List from the package of CcnNetwork, so treating it as
         * List<CcnNetwork> needs the unchecked warning suppressed.
         */
        @SuppressWarnings("unchecked")
        public List<CcnNetwork> createCcnNetworks(CoreDataSession session)
            {
                return ApplicationContextFactory.getBean(CcnNetwork.class.getPackage(), List.class, "createCcnNetworks", session);
            }

        public CcnConnection createCcnConnection(CoreCcnGroup groupNode)
            {
                return ApplicationContextFactory.getBean(CcnConnection.class, "createCcnConnection", groupNode);
            }

        public CcnDevice createCcnDevice(CoreCcnHWDevice coreCcnHWDevice) {return ApplicationContextFactory.getBean(CcnDevice.class, "createCcnDevice", coreCcnHWDevice);}

        /**
         * The resolver and license lookups pass no bean name or argument, so they are fetched by
         * type alone.
         */
        public CcnCoreNodeResolver createCcnCoreNodeResolver() { return ApplicationContextFactory.getBean(CcnCoreNodeResolver.class); }

        public CcnLicense retrieveCcnLicense()
            {
                return ApplicationContextFactory.getBean(CcnLicense.class);
            }
     }
