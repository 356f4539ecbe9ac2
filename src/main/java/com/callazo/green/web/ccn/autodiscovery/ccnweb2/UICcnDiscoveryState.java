/*
 * Maps a discovered CCN device to the state shown in the UI, and sorts UI states into ok, error
 * and resolvable groups. mapUIState checks the device's download state first, so a device that is
 * downloading, failed to download or needs a download shows that state whatever its discovery
 * state is. Otherwise the core discovery state maps to the UI state of the same name, and any
 * state not listed becomes UNKNOWN. The three groups never overlap, and DOWNLOADING and
 * DOWNLOAD_FAILED belong to none of them.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CcnDownloadState;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.web.discovery.bacnet.BacnetDeviceDataEntry;

/**
 * State of a discovered CCN device as shown in the UI.
 * <br>
 * A device reported as NO_COMM is shown as NO_COMM only when embedded communication is enabled
 * for its equipment; otherwise it is shown as UNPLUGGED.
 */
public enum UICcnDiscoveryState
{
    NEW,
    EXISTING,
    DOWNLOADING,
    DOWNLOAD_FAILED,
    DOWNLOAD_REQUIRED,
    UNPLUGGED,
    NO_COMM,
    MISMATCH,
    EQ_DEF_MISMATCH,
    UNKNOWN,
    TYPE_MISMATCH,
    RESCAN_REQUIRED;

    public boolean isOk()
    {
        // UNKNOWN counts as ok, so a core state this enum does not list is never flagged as an
        // error.
        return this == NEW || this == EXISTING || this == UNKNOWN;
    }

    public boolean isError()
    {
        return this == NO_COMM || this == UNPLUGGED;
    }

    public boolean isResolvable()
    {
        return this == MISMATCH || this == EQ_DEF_MISMATCH || this == TYPE_MISMATCH || this == DOWNLOAD_REQUIRED || this == RESCAN_REQUIRED;
    }

    public static UICcnDiscoveryState mapUIState(CcnDiscoveredDevice dev, CoreBACnetEquipmentNode equipmentNode)
    {
        // These checks run before the discovery state is read, so a DOWNLOAD_REQUIRED device that
        // is also MISMATCH is reported as DOWNLOAD_REQUIRED.
        if (dev.getDownloadState() == CcnDownloadState.DOWNLOADING)
            return DOWNLOADING;
        if (dev.getDownloadState() == CcnDownloadState.DOWNLOAD_FAILED)
            return DOWNLOAD_FAILED;
        if (dev.getDownloadState() == CcnDownloadState.DOWNLOAD_REQUIRED)
            return DOWNLOAD_REQUIRED;

        CcnDiscoveredState coreState = dev.getState();

        // Switching on a null core state throws NullPointerException, so dev must report a state
        // once its download state matches none of the three above.
        switch (coreState)
        {
            case NEW:
                return NEW;
            case EXISTING:
                return EXISTING;
            case NO_COMM:
                // equipmentNode is consulted only on this path, and only to read its
                // embedded-communication flag.
                final BacnetDeviceDataEntry dataEntry = new BacnetDeviceDataEntry(equipmentNode, null);
                if (dataEntry.isEmbeddedCommEnabled())
                    return NO_COMM;
                else
                    return UNPLUGGED;
            case MISMATCH:
                return MISMATCH;
            case EQ_DEF_MISMATCH:
                return EQ_DEF_MISMATCH;
            case TYPE_MISMATCH:
                return TYPE_MISMATCH;
            case RESCAN_REQUIRED:
                return RESCAN_REQUIRED;
            default:
                // Covers every core state without a case of its own.
                return UNKNOWN;
        }
    }
}
