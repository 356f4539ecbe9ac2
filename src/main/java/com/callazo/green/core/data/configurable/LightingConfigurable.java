/*
 * Exposes the lighting panel types a device's driver offers and the one currently assigned.
 * getConfigurable opens a temporary session to resolve the driver definition and builds an
 * instance only if that driver offers the lighting configurable; otherwise it returns null.
 * Construction reads the panel_type children into a list sorted by display name and matches the
 * assigned present value against their keys. setPanelType writes a chosen key to the device's own
 * driver node.
 */
package com.callazo.green.core.data.configurable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* Report on Panel Types and allow setting of the panel type.
 */
public class LightingConfigurable extends ConfigurableBase {
    private static final String PATH_TO_ASSIGNED_PANEL_TYPE = "panel_config_objects/panel_type/present_value";
    private static final String identifier = "lighting";
    private PanelType activePanelType;

    public static String getIdentifier() { return identifier;}

    private LightingConfigurable(CoreEquipmentNode driverNode, CoreBACnetHWDevice deviceNode) {
        initPanelTypes(driverNode, deviceNode);
    }

    /**
     * Swallows database errors and returns null, as it also does when the driver has no lighting
     * configurable. The instance is built inside the try-with-resources block, so initPanelTypes
     * reads the driver definition while tempSession is still open.
     */
    public static LightingConfigurable getConfigurable(CoreBACnetHWDevice deviceNode, CoreNode selectedDeviceTypeNode) {
        try {
            try (CoreDataSession tempSession = CoreDataSession.open(deviceNode.getSession())) {
                CoreEquipmentNode driverNode = ConfigurableBase.getDriverDefinitionNode(deviceNode, selectedDeviceTypeNode, tempSession);
                if (ConfigurableBase.isConfigurable(getIdentifier(), driverNode)) {
                    return new LightingConfigurable(driverNode, deviceNode);
                }
            }
        } catch (CoreDatabaseException e) {
            /* Intentionally empty */
        }
        return null;
    }

    private List<PanelType> panelTypes = new ArrayList<>();

    public List<PanelType> getPanelTypes() {
        return panelTypes;
    }

    /**
     * Evaluates the lighting configurable path on the definition, collects each panel_type child
     * as a PanelType, and sorts them by display name.
     */
    private void initPanelTypes(CoreEquipmentNode driverNode, CoreBACnetHWDevice deviceNode) {
        if (driverNode.isInCategory(1048576) ) {
            try {
                CoreNode lightingConfigurableNode = driverNode.evalToNode(getConfigurablesPath(getIdentifier(), driverNode));
                if(lightingConfigurableNode != null) {
                    CoreNode panelTypesNode = lightingConfigurableNode.getChild("panel_type");
                    if (panelTypesNode != null) {
                        List<CoreNode> panelTypesList = panelTypesNode.getChildren();
                        panelTypes = new ArrayList<>();
                        for (CoreNode panelTypeNode : panelTypesList) {
                            panelTypes.add(new PanelType(panelTypeNode));
                        }
                    }
                    if (!panelTypes.isEmpty())
                        Collections.sort(panelTypes);
                    // The assigned value comes from the device's own driver when it has one,
                    // otherwise from the definition. activePanelType stays null when neither
                    // yields a node or no type matches.
                    CoreNode panelTypePresentValue = deviceNode.hasChild("driver")
                                                     ? deviceNode.getDriver().evalToNode(PATH_TO_ASSIGNED_PANEL_TYPE)
                                                     : driverNode.evalToNode(PATH_TO_ASSIGNED_PANEL_TYPE) ;
                    activePanelType = panelTypePresentValue != null
                                      ? getPanelType(panelTypePresentValue.getValueString())
                                      : null;
                }
            } catch (CJException e) {
                // Errors are only printed, which leaves whatever panel types were read so far and,
                // if the failure came before the last step, a null active type.
                e.printStackTrace();
            }
        }
    }

    public static class PanelType implements Comparable<PanelType> {
        private String value;
        private String displayName;

        public PanelType(CoreNode panelTypeNode) {
            init(panelTypeNode);
        }

        private void init(CoreNode panelTypeNode) {
            value = panelTypeNode.getAttribute(CoreNodeConstants.KEY);
            displayName = panelTypeNode.getDisplayName();
        }

        @Override
        public String toString() {
            return getDisplayName();
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getValue(){
            return value;
        }

        /**
         * Orders by display name, through toString.
         */
        @Override
        public int compareTo(PanelType panelType) {
            return toString().compareTo(panelType.toString());
        }
    }

    // Find the panel type whose value ends with the given key
    private PanelType getPanelType(String key) {
        // Returns the first type in sorted order whose value ends with key, so with values x_2 and
        // x_12 a key of 2 matches whichever is listed first.
        for (PanelType panelType : panelTypes) {
            if (panelType.getValue().endsWith(key)) {
                return panelType;
            }
        }
        return null;
    }

    /**
     * Returns the type found at construction; setPanelType does not update it.
     */
    public PanelType getPanelType() throws CJException {
        return activePanelType;
    }

    /**
     * Writes the key only when the device has a driver child; otherwise the call does nothing.
     */
    public void setPanelType(CoreBACnetHWDevice deviceNode, PanelType panelType) throws CJException {
        // store the value on the device's driver
        if (deviceNode.hasChild("driver")) {
            CoreNode driverNode = deviceNode.getDriver();
            CoreNode panelTypePresentValue = driverNode.evalToNode(PATH_TO_ASSIGNED_PANEL_TYPE);
            panelTypePresentValue.setValueString(panelType.getValue());
        }
    }
}
