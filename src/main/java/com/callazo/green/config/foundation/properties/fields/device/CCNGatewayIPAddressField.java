package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractIPAddressEditorCoreNodeField;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * Editor field for the site-wide CCN gateway IP address, kept in sync with the device IP, dynamic
 * addressing and gateway flag fields.
 */
public class CCNGatewayIPAddressField extends AbstractIPAddressEditorCoreNodeField<CoreBACnetHWDevice> {

    /**
     * This marker is written when a device that was the gateway stops being one.
     */
    private static final String NO_GATEWAY_ADDRESS_MARKER = "0.0.0.0";

    private boolean isNewNode;

    private AbstractDeviceTypeField deviceTypeField;
    private UseDynamicIPAddressField useDynamicIPAddressField;
    private DeviceIPAddressFullySpecifiedField deviceIPAddressFullySpecifiedField;
    private IsCCNGatewayField isCCNGatewayField;

    private boolean wasEnabled;
    private boolean gatewayExists;

    /**
     * This is the site gateway address, filled in by initialize. The marker stays if the site
     * lookup fails.
     */
    private String gatewayConnectionAddress = NO_GATEWAY_ADDRESS_MARKER;
    private final CcnFactory ccnFactory = CcnFactory.instance();

    /**
     * Constructor
     *
     * @param isEnabled                          The {link com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField#isEnabled() isEnabled()} value
     * @param deviceTypeField                    The {@link AbstractDeviceTypeField} to listen for changes on and siblings to the CCN Gateway IP Address field
     * @param useDynamicIPAddressField           The {@link UseDynamicIPAddressField} to listen for changes on and siblings to the CCN Gateway IP Address field
     * @param deviceIPAddressFullySpecifiedField The {@link com.callazo.green.config.foundation.properties.fields.connection.AbstractIPBasedConnectionIPAddressField} used as the current connection's IP Address field
     */
    public CCNGatewayIPAddressField(boolean isEnabled,
                                    boolean isNewNode,
                                    AbstractDeviceTypeField deviceTypeField,
                                    UseDynamicIPAddressField useDynamicIPAddressField,
                                    DeviceIPAddressFullySpecifiedField deviceIPAddressFullySpecifiedField,
                                    IsCCNGatewayField isCCNGatewayField) {
        super(isEnabled, "CCN Gateway IP Address", false);
        this.isNewNode = isNewNode;
        this.deviceTypeField = deviceTypeField;
        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.deviceIPAddressFullySpecifiedField = deviceIPAddressFullySpecifiedField;
        this.isCCNGatewayField = isCCNGatewayField;
    }

    /**
     * Returns the human readable name of this field
     *
     * @return The {@link ResultEditorField#getFieldName} value
     */
    @Override
    public String getFieldName() {
        return "CCN Gateway IP Address";
    }

    /**
     * Determines if the current Gateway IP field should be enabled.
     *
     * @return True if the Gateway IP should be enabled, false otherwise
     */
    @Override
    public boolean isEnabled() {
        // If we had the gateway and stopped being a gateway - enable
        // if we didn't have the gateway and started being a gateway - disable
        // otherwise just use as is
        boolean wasGateway = isCCNGatewayField.getOriginalValue();
        boolean amGateway = isCCNGatewayField.getValue();

        // Example: a site that has a gateway, where this device was the gateway and is no longer,
        // gives gatewayStillExists = false, so the field becomes editable again.
        boolean gatewayStillExists = gatewayExists;
        if (gatewayExists && wasGateway) gatewayStillExists = amGateway;
        // A device that newly becomes the gateway locks the field, because its address is then
        // taken from the device IP.
        if (!gatewayExists && amGateway) gatewayStillExists = true;


        return super.isEnabled() && deviceTypeField.doesCurrentDeviceTypeSupportCCN() && !gatewayStillExists;
    }

    /**
     * Populates the {@link CCNGatewayIPAddressField Gateway IP Address field} using value read
     * off the ccn device or the default if none exists
     * Populates the ccn gateway ip address field using the device
     * ip address if the connection is supported by the controller
     * <p>
     * This also registers as an observer to the device type field
     * and the ip address field.
     *
     * @param coreNode         The {@link com.callazo.green.core.data.CoreNode CoreNode} to read the value from
     * @param propertiesEditor The {@link PropertiesEditor} that contains this field
     */
    @Override
    public void initialize(final CoreBACnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        try {
            CcnNetwork ccnNetwork = ccnFactory.createCcnNetwork((CoreSiteNode) coreNode.findMySite());
            gatewayConnectionAddress = ccnNetwork.getCcnConnection().getIpAddress();

            // If findMySite throws CoreNotFoundException, gatewayExists stays false and the
            // address stays at the marker.
            gatewayExists = ccnNetwork.hasGatewayDeviceManager();
        } catch (CoreNotFoundException ignored) {
        }

        if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
            try {
                CcnDeviceManager ccnDeviceManager = ccnFactory.createCcnDeviceManager(coreNode);
                String ipAddress = ccnDeviceManager.getIpAddressOfGateway();

                initialize(ipAddress, propertiesEditor);

                // If this was a new node, then treat the ip address as if the gateway is dirty (this causes the address
                // to be set to whatever the site gateway address is)
                if (isNewNode && ipAddress.isEmpty()) {
                    updateValue();
                }
            } catch (CcnException ignored) {
            }
        } else {
            initialize("", propertiesEditor);
        }

        // This captures the enabled state as a baseline, so the observers below notify the UI only
        // when that state actually flips.
        wasEnabled = isEnabled();

        // The observer is anonymous, so cleanup cannot unregister it by reference.
        deviceTypeField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                // Only allow updating if the device type supports CCN
                if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
                    updateValue();
                }
                editorFieldUIObserverLord.notifyStateUpdated();
                revalidate();
            }
        });

        // if any of the related fields change then this one may also need to change.  When it changes
        // the address listed here isEnabled may change (if the device becomes the gateway or not)
        AddressSynchronizingChangeObserver addressSynchronizingChangeObserver = new AddressSynchronizingChangeObserver();

        if (useDynamicIPAddressField != null) {
            useDynamicIPAddressField.addEditorFieldValueChangeObserver(addressSynchronizingChangeObserver);
        }

        if (deviceIPAddressFullySpecifiedField != null) {
            deviceIPAddressFullySpecifiedField.addEditorFieldValueChangeObserver(addressSynchronizingChangeObserver);
        }

        if (isCCNGatewayField != null) {
            isCCNGatewayField.addEditorFieldValueChangeObserver(addressSynchronizingChangeObserver);
        }
    }

    /**
     * The order of cases matters: a current gateway uses its own IP; a former gateway writes the
     * marker; any other device copies the site gateway address.
     */
    private void updateValue() {
        if (isCCNGatewayField.getValue()) {
            setValueToDeviceAddress();
        } else {
            if (isCCNGatewayField.getOriginalValue()) {
                setValueInternal(NO_GATEWAY_ADDRESS_MARKER, false);
            } else {
                setValueInternal(gatewayConnectionAddress, false);
            }
        }
    }

    private void setValueToDeviceAddress() {
        // Precondition: the device IP field is not null whenever the gateway flag is set.
        String address = deviceIPAddressFullySpecifiedField.getValue();

        if (DynamicBindingUtility.isDynamicAddressMarker(address)) {
            // address is actually the device ID
            setValueInternal(address, false);
        } else {
            String[] updatedAddress = address.split(":");
            if (updatedAddress.length > 1) {
                address = updatedAddress[0];
            }

            setValueInternal(address, false);
        }
    }

    private class AddressSynchronizingChangeObserver implements EditorField.EditorFieldValueChangeObserver {
        @Override
        public void valueChanged() {
            updateValue();

            boolean isNowEnabled = isEnabled();
            if (wasEnabled != isNowEnabled) {
                // Enabled state has changed; let the lord know to hook or unhook me
                editorFieldUIObserverLord.notifyStateUpdated();
            }

            wasEnabled = isNowEnabled;
        }
    }

    /**
     * Validates the current field; if the device type doesn't support CCN no error is reported.
     *
     * Additionally, this field provides a different error message if the user supplies the CCN device ID when that is
     * not what the user is attempting to do
     *
     * @param value The value to validate
     *
     * @return An {@link EditorFieldError EditorFieldError} if the field is invalid, otherwise null
     */
    @Override
    public EditorFieldError validate(String value) {
        // Returning null here lets validation pass whenever the device type lacks CCN support.
        if (!deviceTypeField.doesCurrentDeviceTypeSupportCCN()) { // if no ccn, none of this applies
            return null;
        }

        if (DynamicBindingUtility.isDynamicAddressMarker(value)) {
            return new BasicEditorFieldError("A CCN Gateway cannot address the controller using the device identifier.", ErrorLevel.Fatal);
        }

        return super.validate(value);
    }

    /**
     * Sets the CCNGateway value on the {@link com.callazo.green.core.data.CCNNetworkNode ccn network node}
     * under the site node related to the given {@link com.callazo.green.core.data.CorePhysicalBACnetDevice device node}
     * if it is supported.
     *
     * @param deviceNode The CoreNode representing the node that should be modified.
     *
     * @return An {@link EditorFieldError error} indicating any problems that
     * occurred otherwise null indicating success
     */
    @Override
    public EditorFieldError save(CoreBACnetHWDevice deviceNode) {

        // Saving writes to the site's CCN connection and creates the network if it does not exist.
        // This affects every device on the site, not only this one.
        EditorFieldError previousError = error;
        error = null;
        try {
            if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
                String ccnGatewayIP = getValue();
                CcnNetworkCreator ccnNetworkCreator = ccnFactory.createCcnNetworkCreator((CoreSiteNode) deviceNode.findMySite());
                ccnNetworkCreator.ensureCcnNetwork().getCcnConnection().setIpAddress(ccnGatewayIP);
            }
        } catch (CJException e) {
            CJProduct.logFault("An error occurred updating the gateway ip address.", e);
            error = new BasicEditorFieldError("An error occurred updating the gateway ip address.");
        }

        if (error != null || previousError != null) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }
}
