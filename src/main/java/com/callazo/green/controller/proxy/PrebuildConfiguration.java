/*
 * Names the five ways a system can be laid out, by whether the open BACnet side and the CCN side
 * are internal or external. It also works out which one applies from the session's server
 * settings.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;

public enum PrebuildConfiguration {
    Internal_Open,
    Internal_Open_External_Ccn,
    External_Open_Internal_Ccn,
    External_Open_External_Ccn,
    External_Open;

    public boolean isInternal() {
        // True for three values: Internal_Open, Internal_Open_External_Ccn and
        // External_Open_Internal_Ccn.
        return isInternalBacnet() || isInternalCcn();
    }

    public boolean isInternalCcn() {
        return this == External_Open_Internal_Ccn;
    }

    public boolean isInternalBacnet() {
        return this == Internal_Open_External_Ccn || this == Internal_Open;
    }

    public boolean usesCcn() {
        // Every value except External_Open uses CCN.
        return this == Internal_Open || this == Internal_Open_External_Ccn || this == External_Open_Internal_Ccn || this == External_Open_External_Ccn;
    }

    public static PrebuildConfiguration getCurrentConfiguration(CoreDataSession cs) {
        // With embedded drivers supported, a CCN driver type wins over the use-CCN setting and
        // gives External_Open_Internal_Ccn. Otherwise use-CCN true gives
        // Internal_Open_External_Ccn. Without embedded drivers only the use-CCN setting decides
        // between the two External_Open values.
        if (Feature.EmbeddedDriver.isSupported()) {
            ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType(cs);
            if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN) {
                return External_Open_Internal_Ccn;
            }
            if (ServerSettings.isUseCcn(cs)) {
                return Internal_Open_External_Ccn;
            }
            return Internal_Open;
        } else {
            if (ServerSettings.isUseCcn(cs)) {
                return External_Open_External_Ccn;
            }
            return External_Open;
        }
    }
}
