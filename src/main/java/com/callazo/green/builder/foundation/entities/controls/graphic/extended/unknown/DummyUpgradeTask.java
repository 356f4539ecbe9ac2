package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;

/**
 * The upgrade step of a control whose definition is not installed: the stored data is kept as it
 * is, since nothing is known about how it should change.
 */
public class DummyUpgradeTask implements SingleVersionUpgradeTask
{
    /**
     * Does nothing, so upgrading an unknown control keeps its stored values exactly as read.
     */
    @Override
    public void modifyStorage(ControlStorage storage)
    {
        // the data of an unknown control passes through unchanged
    }
}
