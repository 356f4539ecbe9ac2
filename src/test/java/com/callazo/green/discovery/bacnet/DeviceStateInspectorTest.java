/*
 * Runs a shallow scan on an inspector whose clipping check always answers true, and expects
 * PROCESSING_CLIPPING back with the progress's single step counted as completed.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.bacnet.discovery.StepProgress;
import com.callazo.green.core.ui.FieldStatusChecker;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A device scan reports its state and completes its progress. */
class DeviceStateInspectorTest
{
    @Test
    void aScanWhileClippingIsLockedCompletesTheProgress()
    {
        SingleDeviceProgress progress = new SingleDeviceProgress(null);
        progress.addStep(new StepProgress(1, "Quick scan"));
        // The anonymous subclass overrides the clipping check and the field status checker
        // factory, so the scan runs with only a progress object supplied.
        DeviceStateInspector inspector = new DeviceStateInspector(DeviceStateInspector.Type.SHALLOW, null, progress, null, null)
        {
            @Override
            protected boolean isProcessingClipping() { return true; }

            @Override
            protected FieldStatusChecker createFieldStatusChecker() { return null; }
        };
        assertEquals(DiscoveryState.PROCESSING_CLIPPING, inspector.scanDevice());
        // One step was added, so a count of 1 means that step was finished even though the scan
        // stopped at clipping.
        assertEquals(1, progress.getCompletedSteps());
    }
}
