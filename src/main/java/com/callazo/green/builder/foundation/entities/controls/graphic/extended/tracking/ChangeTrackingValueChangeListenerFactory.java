/*
 * Wraps a ValueChangeListener so the property writes it makes can be recorded. The control's
 * storage goes inside a ChangeTrackingStorage that starts with an empty set, and that goes inside
 * a plain DelegatingStorage. The control itself is wrapped in a DelegatingControlForStorage that
 * exposes the outer storage. The listener is given this wrapped control, and it also keeps the
 * tracking storage so the changed ids can be read after the listener runs.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.DelegatingControlForStorage;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.DelegatingStorage;

import java.util.HashSet;

/**
 * Factory for {@link ChangeTrackingValueChangeListener}s
 * 
 */
public class ChangeTrackingValueChangeListenerFactory
{
    public ChangeTrackingValueChangeListener create(ValueChangeListener valueChangeListener,
                                                    ControlInstanceInternal<ControlStorageInternal> controlInstance)
    {
        ControlStorageInternal controlStorage = controlInstance.getControlStorage();
        // A new set on each call keeps the ids recorded for one change apart from those of any
        // other call.
        ChangeTrackingStorage changeTrackingStorage = new ChangeTrackingStorage(controlStorage, new HashSet<String>());
        DelegatingStorage delegatingStorage = new DelegatingStorage<>(changeTrackingStorage);
        ControlInstance delegatingControl = new DelegatingControlForStorage(controlInstance,
                                                                            delegatingStorage);
        // After valueChanged runs against delegatingControl, getChangedPropertyIds reads the ids
        // this tracking storage collected.
        ChangeTrackingValueChangeListener changeTrackingValueChangeListener
                = new ChangeTrackingValueChangeListener(valueChangeListener, delegatingControl, changeTrackingStorage);

        return changeTrackingValueChangeListener;
    }
}
