package com.callazo.green.core.data.configurable;

/**
 * Marker interface for driver-specific configurables provided by the driver definition.
 * See ConfigurableBase for the shared support methods.
 */
public interface Configurable {
}
