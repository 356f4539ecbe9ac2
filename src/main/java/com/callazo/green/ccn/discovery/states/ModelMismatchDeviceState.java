/*
 * Handles a device whose model differs from the stored one. Automatically, the fix is applied only
 * when no equipment hangs under the device. Otherwise the device is left in MODEL_MISMATCH and its
 * equipments are shown to the user as MISMATCH. resolveManually later applies the fix, saves it
 * and reports them as EXISTING. Both steps report EQ_DEF_MISMATCH as the discovered state.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

public class ModelMismatchDeviceState extends DeviceState {
    public ModelMismatchDeviceState() {
        super("MODEL_MISMATCH");
        discoveredState = CcnDiscoveredState.EQ_DEF_MISMATCH;
    }

    @Override
    public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
        CcnDeviceInfo device = resolver.getDevice();
        CvuDiscoveryContext context = resolver.getContext();

        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        
        // The timestamp pair brackets both branches, so the logged time covers either the
        // automatic fix or the observer update.
        context.beginTimestamp("updateUI_from_Model_Mis", " to update UI in MODEL_MISMATCH");
        // Example: a device with zero equipments is fixed and continues as EXISTING; with one or
        // more, nothing changes until the user resolves it.
        if (eqs.isEmpty()) {
            // Auto-update if we have no equipments
            resolver.resolveModelMismatch();
            eqs = device.getEquipments(context.getSession());
            device.setState(CcnDeviceInfo.EXISTING);
            resolver.doAutomaticResolve();
        } else {
            // Otherwise set up manual resolution of mismatch
            device.setState(CcnDeviceInfo.MODEL_MISMATCH);
            context.updateObserver(eqs, device, CcnDiscoveredState.MISMATCH);
        }
        context.endTimestamp("updateUI_from_Model_Mis");
    }

    @Override
    public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
        CcnDeviceInfo device = resolver.getDevice();
        CvuDiscoveryContext context = resolver.getContext();

        resolver.resolveModelMismatch();
        // Changes are saved before the equipments are reported, so the UI is told EXISTING only
        // after the fix is stored.
        resolver.saveChanges();
        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        context.updateObserver(eqs, device, CcnDiscoveredState.EXISTING);
    }
}
