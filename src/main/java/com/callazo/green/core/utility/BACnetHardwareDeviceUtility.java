package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.bacnet.discovery.LanguageHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;

import java.util.Optional;

public class BACnetHardwareDeviceUtility {
    private static final String AREA_REFERENCE_NAME_PREFIX = "#area_dev";

    /**
     * One lock per instance; two utility instances could both create the same area.
     */
    protected Object lock = new Object();

    /**
     * Attempts to get or create a logical area dedicated for this device's equipment.
     * Creates an Area only if the device is a multi-program (i.e. a BACnet controller
     * which supports more than one Control Program) IP-based Building Hardware
     * Device, as decided by MediaTypeUtility for the device's network media type.
     *
     * @param devNode -- A CoreNode representing a building hardware device (BHWD).
     * @return Optional<CoreNode> containing the CoreNode representing the Logical Area in which equipment from
     * this device will reside, if the device satisfies the conditions stipulated above, else an empty
     * Optional is returned.
     */
    public Optional<CoreNode> getMultiProgramIPbasedBHWDGeoArea(CoreNode devNode) {
        CoreNode geoArea, geoRoot;

        // The whole find-or-create runs under the lock so that two threads cannot both miss the
        // child and clone two areas with the same name.
        synchronized (lock) {
            if (isMultiProgramIPbasedBHWD(devNode)) {
                geoRoot = devNode.getSession().getSystemLocation();
                final CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) devNode;
                // The reference name comes from the BACnet device number, so each device maps to
                // exactly one area under the system location, e.g. device 1001 gives
                // "#area_dev1001".
                final String refName = AREA_REFERENCE_NAME_PREFIX + hwDevice.getDeviceNumber();
                try {
                    try {
                        geoArea = geoRoot.getChild(refName);
                        return Optional.of(geoArea);
                    } catch (CoreNotFoundException unexpected) {
                        // The area is cloned from the new_area definition and named by the
                        // reference name; the display name is set in the next step.
                        geoArea = geoRoot.evalToNode("/defs/core/new_area").clone(geoRoot, refName);
                        setAreasDisplayName(devNode, geoArea, geoRoot);
                        return Optional.of(geoArea);
                    }
                } catch (Exception unexpected) {
                    // Any failure, including while creating the area, ends in an empty Optional
                    // after logging, the same result as a device that does not qualify.
                    CJProduct.logFault("getMultiProgramIPbasedBHWDGeoArea() failed", unexpected);
                }
            }
            return Optional.empty();
        }
    }

    private boolean isMultiProgramIPbasedBHWD(CoreNode devNode) {
        try {

            // Only node type 204 is handled, and the cast that follows depends on this check.
            if (devNode.getNodeType() != 204) {
                return false;
            }

            final CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) devNode;
            // A driver max of 1 control program means single-program, so no dedicated area is
            // made.
            boolean deviceAllowsMultipleControlPrograms = hwDevice.getDriver().getDriverMaxCps() > 1;
            if (!deviceAllowsMultipleControlPrograms) {
                return false;
            }

            final CoreNetwork parentNetworkNode = (CoreNetwork) hwDevice.getParent();

            final MediaType networkType = parentNetworkNode.getMediaType();
            return MediaTypeUtility.isMultiProgramIPbasedBHWD(networkType);
        } catch (Exception ignored) {
            // Any exception here, such as a parent that is not a CoreNetwork, counts as "not
            // qualifying" rather than failing.
            return false;
        }
    }

    private void setAreasDisplayName(CoreNode sourceOfNameNode, CoreNode areaNode, CoreNode geoRoot) throws CJDataValueException {
        LanguageHelper.setDisplayNameInSystemLocale(sourceOfNameNode, areaNode);
        // Siblings are re-sorted so the new area takes its place by name before the commit saves
        // it.
        NodeTypeSort.sortMyChildren(areaNode.getParent());
        geoRoot.getSession().commit();
    }
}
