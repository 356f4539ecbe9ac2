/*
 * Edits a yes/no setting that marks a hardware device as the gateway of its site's CCN network.
 * The starting value comes from a CCN device manager built for the node. On save, the field makes
 * sure the site's network exists, then sets or clears the gateway only when the stored state
 * differs from the edited value. Loading, saving and editability all depend on the linked device
 * type field reporting CCN support. The field observes that device type field from initialize on,
 * so a type change refreshes its UI state.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class IsCCNGatewayField extends AbstractBooleanEditorCoreNodeField<CoreBACnetHWDevice> implements EditorField.EditorFieldValueChangeObserver {
    /**
     * Consulted on every enable check, load and save; while its current type lacks CCN support the
     * field is disabled and save writes nothing.
     */
    private AbstractDeviceTypeField deviceTypeField;
    private final CcnFactory ccnFactory = CcnFactory.instance();


    public IsCCNGatewayField(boolean enabled, AbstractDeviceTypeField deviceTypeField) {
        super(enabled);
        this.deviceTypeField = deviceTypeField;
    }

    @Override
    public String getFieldName() {
        return "CCN Gateway";
    }

    @Override
    public void valueChanged() {
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && deviceTypeField.doesCurrentDeviceTypeSupportCCN();
    }

    @Override
    public void initialize(CoreBACnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // Starts false so an unsupported device type, or a lookup that throws CcnException, shows
        // the field unchecked.
        boolean isCCNGateway = false;
        if(deviceTypeField.doesCurrentDeviceTypeSupportCCN()){
            try {
                CcnDeviceManager deviceManager = CcnFactory.instance().createCcnDeviceManager(coreNode);
                isCCNGateway = deviceManager.isGateway();
            }catch (CcnException e){
                // treated as not being a gateway
            }

        }

        initialize(isCCNGateway, propertiesEditor);
        // Registering after the value is loaded means later device type changes reach
        // valueChanged, which only refreshes the UI and leaves the value as is.
        deviceTypeField.addEditorFieldValueChangeObserver(this);
    }

    @Override
    public EditorFieldError save(CoreBACnetHWDevice saveToNode) {

        if(deviceTypeField.doesCurrentDeviceTypeSupportCCN()){
            try {
                boolean isCCNGateway = getValue();
                CcnNetworkCreator ccnNetworkCreator = ccnFactory.createCcnNetworkCreator((CoreSiteNode)saveToNode.findMySite());
                CcnNetwork network = ccnNetworkCreator.ensureCcnNetwork();
                CcnDeviceManager ccnDeviceManager = CcnFactory.instance().createCcnDeviceManager(saveToNode);
                // Comparing against the stored gateway state keeps an unchanged checkbox from
                // touching the network; for example, checked on a device that is already the
                // gateway does nothing.
                if (isCCNGateway && !ccnDeviceManager.isGateway()) {
                    network.setGateway(ccnDeviceManager);
                }
                if (!isCCNGateway && ccnDeviceManager.isGateway()) {
                    network.clearGateway();
                }
            }catch (CJException e){
                final String msg = "An error occurred while setting the gateway.";
                CJProduct.logFault(msg, e);
                // The error is recorded on the field and returned to the caller.
                error = new BasicEditorFieldError(msg);
                return error;
            }
        }
        // Null means no error, which is also the result when the device type has no CCN support.
        return null;
    }
}
