package com.callazo.green.addonsupport.bacnet.api;

import java.util.List;
import java.util.Properties;

/** This interface provides performance and diagnostic information that may be
 * useful in debugging the BACnet stack on the controller.
 */
public interface DiagnosticInfo {

    /**
     * Debugging controls for the controller's BACnet stack; their effect is defined by the
     * implementation.
     */
    void clearCommunicationDelay();

    List<String> viewDevicesOnDelay();

    void clearBindings();

    void loadStaticBindings();

    /**
     * Overload that takes bindings from the given properties instead of the default source.
     */
    void loadStaticBindings(Properties config);

    /** This method is intended for ALC development / troubleshooting. */
    String showTSMWorkers();

    /** Returns the communication parameters of the given device. */
    DeviceCommInfo determineMaxPath(int deviceInstance);

}
