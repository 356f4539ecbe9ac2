/*
 * Builds the properties editor for a BACnet router device, adding CCN fields, a NAT CCN port field
 * and per-network editors when the product and driver support them. The constructor first looks up
 * driver info, then adds each optional field group under its own support check. It then
 * initializes every field from the node and registers the device-type observer. When router
 * networks exist they also feed the error level, the change check and the save step. Each such
 * check skips the networks when baCnetRouterNetworks is null.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.common.CJProduct;
import com.callazo.green.config.foundation.CoreProductEx;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworks;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.factory.BACnetRouterNetworkPropertiesEditorFactory;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.factory.NetworkDisplayInfoFactory;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ccn.NATAddressCcnPortField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.CCNBaudRateField;
import com.callazo.green.config.foundation.properties.fields.device.CCNElementNumberField;
import com.callazo.green.config.foundation.properties.fields.device.CCNGatewayIPAddressField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceTypeBACnetRouterField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.properties.fields.device.IsCCNGatewayField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * Properties editor for a top level BACnet router device.
 *
 * Provides field editors for BACnet devices, as well as the CCN fields and the
 * router networks where supported.
 *
 * This class should be used for any BACnet device that identifies itself as a router type.
 *
 */
public class DeviceRouterBACnetPropertiesEditor extends BaseDeviceBACnetPropertiesEditor {
    private static final int MIN_DIAL_SETTING_ADDRESS_VALUE = 1;
    /**
     * The maximum dial address drops from 253 to 99 only when CJProduct.getVendorKey() equals the
     * literal checked here. The value is fixed once, when the class is loaded.
     */
    private static final int MAX_DIAL_SETTING_ADDRESS_VALUE = "carrier".equals(CJProduct.getVendorKey()) ? 99 : 253;

    private CCNGatewayIPAddressField ccnGatewayIPAddressField;
    private CCNElementNumberField ccnElementNumberField;
    private IsCCNGatewayField isCCNGatewayField;
    private CCNBaudRateField ccnBaudRateField;

    private NATAddressCcnPortField natAddressCcnPortField;

    private BACnetRouterNetworks baCnetRouterNetworks;

    /**
     * Null when DriverInfo.create cannot find the driver, which makes supportsMultiplePorts false.
     */
    private DriverInfo driverInfo;

    public DeviceRouterBACnetPropertiesEditor(CoreBACnetHWDevice editedNode, PropertiesEditorSessionManager sessionManager,
                                              boolean isEditable, boolean isNewNode,
                                              ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                              AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, AffectedNodes affectedNodes,
                                              DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction) {
        super(editedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, deviceTypeInteraction, affectedNodes,
                downloadOptionInteraction, MIN_DIAL_SETTING_ADDRESS_VALUE, MAX_DIAL_SETTING_ADDRESS_VALUE);

        // Must come before supportsMultiplePorts is called below, because that check reads
        // driverInfo.
        initializeDriverInfo(editedNode);

        // When the product does not do the CCN protocol, these four fields are never created and
        // their getters return null.
        if (hasCCNFields()) {
            isCCNGatewayField = new IsCCNGatewayField(isEditable, deviceTypeField);
            add(isCCNGatewayField);

            // Created after isCCNGatewayField because it takes that field, plus the base
            // dynamic-IP and fully-specified IP fields, as inputs.
            ccnGatewayIPAddressField = new CCNGatewayIPAddressField(isEditable, isNewNode, deviceTypeField, getUseDynamicIPAddressField(),
                    getDeviceIPAddressFullySpecifiedField(), isCCNGatewayField);
            add(ccnGatewayIPAddressField);

            ccnElementNumberField = new CCNElementNumberField(isEditable, isNewNode, deviceTypeField);
            add(ccnElementNumberField);

            ccnBaudRateField = new CCNBaudRateField(isEditable, deviceTypeField);
            add(ccnBaudRateField);
        }

        // Requires both a NAT address and CCN support. getNatAddressField comes from the base
        // editor.
        if (hasNATCcnPortAddress()) {
            natAddressCcnPortField = new NATAddressCcnPortField(isEditable, getNatAddressField());
            add(natAddressCcnPortField);
        }

        // Network editors are built only for drivers that report multiple ports. Otherwise
        // baCnetRouterNetworks stays null.
        if (supportsMultiplePorts()) {
            BACnetRouterNetworkPropertiesEditorFactory baCnetRouterNetworkPropertiesEditorFactory = new BACnetRouterNetworkPropertiesEditorFactory(new NetworkDisplayInfoFactory(), driverInfo);
            baCnetRouterNetworks = new BACnetRouterNetworks(editedNode, this);
            baCnetRouterNetworks.initialize(baCnetRouterNetworkPropertiesEditorFactory);
        }

        // Called after every optional field has been added, so each created field is loaded from
        // the node.
        initializeEditorFields(editorFields, editedNode);

        addDeviceTypeFieldObserver(editedNode, this);
        setDefaultAddressInformation();
        errorStatusChanged();
    }


    private void initializeDriverInfo(CoreBACnetHWDevice editedNode) {
        // A missing driver is not an error here. It only turns off the multi-port network editors.
        try { driverInfo = DriverInfo.create(editedNode); }
        catch (CoreNotFoundException e) { driverInfo = null; }
    }

    @Override
    protected AbstractDeviceTypeField createDeviceTypeField(AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, CoreBACnetHWDevice editedNode, boolean isEditable, boolean isNewNode) {
        // The site is required. A CoreNotFoundException from findMySite is rethrown as a
        // CoreIntegrityException, which must be unchecked because this method declares no checked
        // exceptions.
        try {
            CoreSiteNode siteNode = (CoreSiteNode) editedNode.findMySite();
            return new DeviceTypeBACnetRouterField(deviceTypeInteraction, isEditable, isNewNode, affectedNodes, siteNode, editedNode, allowIpDevicesOnSC);
        } catch (CoreNotFoundException e) { throw new CoreIntegrityException("Unable to find site node.", e); }
    }

    public boolean hasCCNFields() { return CoreProductEx.getCoreProduct().doesCcnProtocol(); }
    public boolean supportsMultiplePorts() { return driverInfo != null && driverInfo.supportsMultiplePorts(); }
    /**
     * True only when network editors were built and at least one network port editor is listed.
     */
    public boolean hasNetworks() { return baCnetRouterNetworks != null && !baCnetRouterNetworks.getNetworkPortInfoList().isEmpty(); }
    public boolean hasNATCcnPortAddress() { return hasNATAddress() && hasCCNFields(); }

    public CCNGatewayIPAddressField getCCNGatewayIPAddressField() { return ccnGatewayIPAddressField; }
    public CCNElementNumberField getCCNElementNumberField() { return ccnElementNumberField; }
    public IsCCNGatewayField getIsCCNGatewayField() { return isCCNGatewayField; }
    public CCNBaudRateField getCCNBaudRateField() { return ccnBaudRateField; }
    public NATAddressCcnPortField getNatAddressCcnPortField() { return natAddressCcnPortField; }

    public BACnetRouterNetworks getBaCnetRouterNetworks() { return baCnetRouterNetworks; }

    @Override
    public ErrorLevel getMostSevereError() {
        // Starts from the base editor's result, kept in the inherited mostSevereError field.
        // findMostSevereEditorError then raises it for each error found in the network editors'
        // fields.
        mostSevereError = super.getMostSevereError();

        if (baCnetRouterNetworks != null) {
            baCnetRouterNetworks.getNetworkPortInfoList().forEach(this::findMostSevereEditorError);
        }

        return mostSevereError;
    }

    /**
     * Fields with no error are skipped. Each remaining error is combined with the running value
     * through ErrorLevel.getMostSevereErrorLevel.
     */
    private void findMostSevereEditorError(BACnetRouterNetworkPropertiesEditor editor) {
        for (Object object : editor.getEditorFields()) {
            EditorField field = (EditorField) object;
            EditorFieldError fieldError = field.getError();
            if (fieldError != null) {
                mostSevereError = ErrorLevel.getMostSevereErrorLevel(mostSevereError, fieldError.getErrorLevel());
            }
        }
    }

    @Override
    public boolean hasMadeChanges() {
        // Network changes are checked first. The base check runs only when there are no networks
        // or they report no changes.
        return (baCnetRouterNetworks != null && baCnetRouterNetworks.hasMadeChanges()) || super.hasMadeChanges();
    }

    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreBACnetHWDevice workingNode) {
        // Returns false if either the base save work or the network save throws. Otherwise it
        // returns true, without using the base call's return value.
        try {
            // First do the base class save work
            super.doExtraSaveWorkInSaveSession(workSession, workingNode);

            if (baCnetRouterNetworks != null) {
                baCnetRouterNetworks.save(workSession);
            }
        }
        catch (Exception e) { return false; }

        return true;
    }
}
