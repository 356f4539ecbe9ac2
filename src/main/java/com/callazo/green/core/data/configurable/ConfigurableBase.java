/*
 * Shared helpers for driver configurables: they find the driver definition node that applies to a
 * BACnet device and query it through DriverInfo. Resolution first picks a driver name: the
 * caller's choice, the device's current driver if it fits the device type's pattern, or the latest
 * definition for that pattern. It then turns the name into a definition node, either from
 * /defs/equipment or by loading it into a temporary session. Lookup failures are caught and turned
 * into null, false or default results, so callers check return values instead of handling
 * exceptions.
 */
package com.callazo.green.core.data.configurable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.DriverUtility;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class ConfigurableBase implements Configurable {

    /*
     * Returns true if the driver supports the specific configurable as defined by "identifier".
     */
    protected static boolean isConfigurable(String identifier, CoreEquipmentNode driverNode) {
        // driverNode may be null
        if(driverNode != null && driverNode.isInCategory(1048576) ) {
            // The lookup serves only as an existence test: CoreNotFoundException means the driver
            // lacks this configurable.
            try {
                DriverInfo.create(driverNode).getConfigurableItem(identifier);
            } catch (CoreNotFoundException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     * We need to find the version of the driver that the device is currently using if it has one and that the
     * resulting driver version matches the deviceType. Else, get the latest version recommended.
     */
    public static CoreEquipmentNode getDriverDefinitionNode(CoreBACnetHWDevice deviceNode, CoreNode selectedDeviceTypeNode, CoreDataSession tempSession) {
        return getDriverDefinitionNode(deviceNode, selectedDeviceTypeNode, tempSession, "");
    }

    /**
     * An empty userDefinedDriverName means no explicit choice. Returns null when the device's
     * session is unhealthy or any lookup or load fails.
     */
    public static CoreEquipmentNode getDriverDefinitionNode(CoreBACnetHWDevice deviceNode, CoreNode selectedDeviceTypeNode, CoreDataSession tempSession, String userDefinedDriverName) {
        CoreEquipmentNode driverForDevice = null;
        try {
            CoreDataSession session = deviceNode.getSession();
            if(!session.isHealthy())
                return null;
            String driverName;
            if (deviceNode.hasChild(RefName.DRIVER)) {
                driverForDevice = deviceNode.getDriver();
            }
            if(userDefinedDriverName.isEmpty()) {
                DeviceDefinition deviceDef = DeviceDefinition.getDefinitionByPath(selectedDeviceTypeNode.getPath());
                String driverPattern = deviceDef.getDriverPattern();
                // Keeps the device's current driver when its name fits the device type's pattern;
                // otherwise falls back to the latest definition matching that pattern.
                if(currentDriverofSameType(driverPattern, driverForDevice)) {
                    driverName = driverForDevice.getDefinitionName();
                }
                else {
                    driverName = CoreHWDevice.getLatestDriverDefinitionFromPattern(driverPattern);
                }
            } else
                driverName = userDefinedDriverName;

            driverForDevice = getDriverDefinitionForName(driverForDevice, session, driverName, tempSession);
        } catch (FileNotFoundException | CJException e) {
            // Callers of this interface should check the return value.
            return null;
        }
        return driverForDevice;
    }

    // Is the driverForDevice the same type as driverPattern
    private static boolean currentDriverofSameType(String driverPattern, CoreEquipmentNode driverForDevice) {
        if(driverForDevice == null)
            return false;
        String regExp = DriverUtility.getRegularExpression(driverPattern);
        Pattern pp = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
        // The definition name gets a .driver suffix before matching, and matches() requires the
        // whole string to fit the expression, ignoring case.
        return pp.matcher(driverForDevice.getDefinitionName() + ".driver").matches();
    }

    /**
     * Starts from the current driver's DEFINITION attribute. With a non-null name, the named
     * definition replaces it only when there is no current definition or the two have different
     * GCP definition dbids. For example, current dbid 7 and selected dbid 7 keeps the current
     * node, while selected dbid 9 switches to the selected one. A null name returns the current
     * definition, or null.
     */
    public static CoreEquipmentNode getDriverDefinitionForName(CoreEquipmentNode driverForDevice, CoreDataSession session, String driverName, CoreDataSession tempSession) throws FileNotFoundException, CJException {
        CoreEquipmentNode useDefinitionNode = null;
        if (driverForDevice != null) {
            useDefinitionNode = (CoreEquipmentNode)driverForDevice.getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        if (driverName != null) {
            // try finding in /defs/equipment, else load it
            CoreNode defsEquipmentNode = session.getExpectedNode("/defs/equipment");
            CoreEquipmentNode selectedDriverDefNode;
            // A definition not already under /defs/equipment is loaded into tempSession, not into
            // session.
            if (defsEquipmentNode.hasChild(driverName))
                selectedDriverDefNode = (CoreEquipmentNode) defsEquipmentNode.getExpectedChild(driverName);
            else
                selectedDriverDefNode = tryToLoadDriver(tempSession, driverName);
            if (useDefinitionNode == null || notSameGCP(useDefinitionNode, selectedDriverDefNode)) {
                useDefinitionNode = selectedDriverDefNode;
            }
        }
        return useDefinitionNode;
    }

    private static boolean notSameGCP(CoreEquipmentNode driverForDevice, CoreEquipmentNode selectedDriverDefNode) throws CoreNotFoundException {
        long selectedDbid = selectedDriverDefNode.getGCPDefinition().getDbid();
        long driverDbid = driverForDevice.getGCPDefinition().getDbid();
        return selectedDbid != driverDbid;

    }

    /**
     * Its defaults, an empty map and false, are what callers receive when the lookup fails.
     */
    public static class ModelInformation {
        public Map<String, String> modelNames = Collections.emptyMap();
        public boolean hasModels = false;
    }

    public static ModelInformation getDriverModelNames(CoreDataSession session, String driverName, String deviceType) {
        ModelInformation info = new ModelInformation();

        try {
            // The same session serves both for the lookup and for any definition load.
            CoreEquipmentNode driverDef = getDriverDefinitionForName(null, session, driverName, session);
            DriverInfo driverInfo = DriverInfo.create(driverDef);
            info.modelNames = driverInfo.getModelNamesByChannelAndType(deviceType);
            info.hasModels = driverInfo.hasModels();
            return info;
        } catch (FileNotFoundException | CJException e) {
            return info;
        }
    }

    public static boolean getSupportsCCN(CoreDataSession session, String driverName) {
        try {
            CoreEquipmentNode driverDef = getDriverDefinitionForName(null, session, driverName, session);
            String value = DriverInfo.create(driverDef).getCcnDeviceLimitValue();
            // True when the driver's CCN device limit parses to a nonzero integer; any lookup
            // failure gives false.
            return Integer.parseInt(value) != 0;
        } catch (FileNotFoundException | CJException e) {
            return false;
        }
    }

    private static CoreEquipmentNode tryToLoadDriver(CoreDataSession session, String driverName) throws FileNotFoundException, CJException {
        EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(session);
        // Loads the definition at the server revision, passing driverName for both name arguments.
        return (CoreEquipmentNode) edb.loadEquipmentDefinition((short) 253, driverName, driverName, CJProduct.getServerRevision());
    }

    /*
     * Utility methods shared by configurables.
     */
    protected static String getConfigurablesPath(String identifier, CoreEquipmentNode driverNode) {
        // Expects a non-null driverNode. Returns the configurable item's EXPRESSION attribute, a
        // path that callers evaluate against the driver node. Returns null when the node is
        // outside the category or has no such item.
        if (driverNode.isInCategory(1048576)) {
            try {
                CoreNode configurableItem = DriverInfo.create(driverNode).getConfigurableItem(identifier);
                return configurableItem.getAttribute(CoreNodeConstants.EXPRESSION);
            } catch (CJException e) {
                // If no configurables then quietly return as this is to be expected.
                return null;
            }
        }
        return null;
    }
}
