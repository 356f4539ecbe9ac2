package com.callazo.green.ccn;

import com.callazo.green.comm.ccn.CcnAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The central domain characteristic for equipment on a CCN network is its CCN system address. This address is used when communicating
 * directly with the equipment via the CCN system bus. An integration system also normally needs to know the <code>CcnDevice</code>
 * to which that equipment is connected. This is important in particular for getting the driver/firmware version, creating restore files,
 * recovering, uploading and downloading drivers and sometimes establishing more specific characteristics for the CCN device to adjust
 * integration behavior for model differences with equipment on that device.
 * <p>
 * Sometimes a CcnDevice may be connected another device that does not exist on the CCN bus. This can be done via "linking" plugs
 * and wires (scheme B),  router modules, allowing communication on the local ground bus (scheme A), global router modules (scheme C)
 * or possibly even local zone bus (scheme D). This means that in general "connected to" may not be derivable implicitly from  the
 * CCN address scheme as there is no rule defining the relationship between device and equipment addresses. So in general you can't
 * always get to the device. For the previous examples above:
 * <p>
 * Scheme A: The device belongs to a local router module and its equipment may be connected to any device connected to the ground bus.
 *<p>
 *      bus 0 (ground bus)
 *device1.subnet1-----------------------------.
 *                     \-.               /-.
 *                     device2      gateway router
 *
 * <p>
 * device1.subnet1:
 * <pre>{driver, 101, 1008, system 1, bus 0, element 4}</pre>
 *
 * device2:
 * <pre>{gateway, 100, 1002, system 1, bus 0, elements 1 and 2}</pre>
 *
 * router:
 * <pre>{router, 102, 1011, system 1, bus 0, element 3}</pre>
 * <p>
 * Scheme B: The device belongs to a zone router can have devices daisy-chained from it.
 *<p>
 *      bus 0                   bus 1               bus 2
 *     -----------------------------------------------
 *              \-.    /-.        /-.                 \-.
 *          device2 router1 --- router2---           device3
 *                             \-.     /-.
 *                             device4 device5
 * <p>
 * (Note that devices 4 and 5 belong to bus 2 even though they run on zone bus 1).
 *
 * device1.system2.bus2, 6.11.2
 * router@2.20:
 * <pre>{driver, 100, device2.system1, 6.11.1, 600}</pre>
 *
 * device2:
 * <pre>{gateway, 100, 1002, system 1, bus 0, elements 1 and 2}</pre>
 *
 * router:
 * <pre>{router, 103, device3.system3.bus3, 6.11.2, 600}</pre>
 * <p>
 * For the network shown above if a device is connected to router2, it can easily be associated with a gateway connected to either
 * device2 or device3. If it is connected to router1 however, its address cannot be used to identify the device it is connected to.
 * <p>
 * Scheme C: The device belongs to global router CGM and its equipment may be connected to any device in the system.
 *
 *<p>
 *          bus 0 (ground bus)         bus globalbus
 *     device1.subnet1--------------------------------------------.
 *                          \-.               /-.                  \-.
 *      devices 2,3       gateway          router1                    router3
 *                                            \                          --------bus 2 device device4.subnet2
 *                                         bus globalbus
 *                                              |
 *      devices5,6----------------------device2.subnet1
 * <p>
 * device1:
 * <pre>{driver, 101, 1008, system 1, bus 0, element 4, 1003, subnet 74, device2.sys1 }</pre>
 *
 * devices 2, 3:
 * <pre>{gateway, 100, 1002, system 1, bus 0, elements 1 and 2}</pre>
 *
 * router1:
 * <pre>{router, 102, 1011, system 1, bus 0, element 3, 1003, subnet 74}</pre>
 *
 * device4:
 * <pre>{driver, 103, 1008, system 2.1, bus 0, element 4, 1003, subnet 74}</pre>
 *
 * devices 5,6:
 * <pre>{driver, 104, 1008, system 3, bus 0, element 1, subnet 74, 3}</pre>
 *
 * Scheme D: The device belongs to a router and its equipment may be connected to the router via zone bus. This is for integral
 * controls such as the SPP series.
 *
 * <p>
 * If you allow direct communication from
 * all devices to all devices, then it is easy to associate a device with any equipment. If you restrict direct communication,
 * for example via zone buses, the association would be more difficult.  You can always use the jump table when a device is difficult
 * to communicate with directly.
 * <p>
 * Jump tables are being phased out of CCN as the use of linking, bridges and routers becomes more practical and this exists only in old
 * firmware and is not carried forward into newer equipment.
 *
 */
public interface CcnEquipment
    {
        /**
         * This equipment's CCN system address.
         * <p>
         * As this address includes the element number, which comes either
         * from the automation device, the translation table or from the jump table of the
         * GW (gateway) device, this equipment may not exist at the moment this instance of
         * the CCN system address is retrieved. This element address therefore becomes very important
         * for identifying the equipment connected through the automation device.
         *
         * @return the CCN system address of the device
         */
        public @NotNull CcnAddress getCcnAddress();

        /**
         * Apply a user adjustment to this equipment address
         * changing it from the discovered value.
         *
         * @param ccnAddress - corrected address
         */
        public void setCcnAddress(@NotNull CcnAddress ccnAddress) ;

        /**
         * Returns the {@link CcnDevice}this equipment is attached to if any;
         * otherwise, a null is returned.  Typically, equipment is attached to
         * an automation device. An exemplar for this is an air handling unit
         * connected to a GAC II directly or via an RNET cable. The GAC II device itself
         * can be directly managed. In rare cases however, devices may be attached without a jump table
         * (for example a generic device attached to an NCM) or to objects without a valid automation device
         * (i.e. Excel sequences, load shed instances, tenant tables etc.). In either case a null
         * representing an invalid {@link CcnDevice}is returned as no management of the device is possible.
         *
         * @return the automation {@link CcnDevice}or null
         */
        public @Nullable CcnDevice getCcnDevice();
    }
