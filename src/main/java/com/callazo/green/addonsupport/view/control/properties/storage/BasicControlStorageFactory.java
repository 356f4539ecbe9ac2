/*
 * Creates a BasicControlStorage from a ControlProperties and a BasicCustomData newly made by the
 * two injected factories. Every storage it returns therefore owns its own parts.
 */
package com.callazo.green.addonsupport.view.control.properties.storage;

import com.callazo.green.addonsupport.view.control.properties.ControlPropertiesFactory;

public class BasicControlStorageFactory {
    private ControlPropertiesFactory controlPropertiesFactory;
    private BasicCustomDataFactory basicCustomDataFactory;

    public BasicControlStorageFactory(ControlPropertiesFactory controlPropertiesFactory, BasicCustomDataFactory basicCustomDataFactory) {
        this.controlPropertiesFactory = controlPropertiesFactory;
        this.basicCustomDataFactory = basicCustomDataFactory;
    }

    public BasicControlStorage create(){
        return new BasicControlStorage<>(controlPropertiesFactory.create(), basicCustomDataFactory.create());
    }
}
