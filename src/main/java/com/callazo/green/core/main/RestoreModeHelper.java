package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSystem;

/**
 * Provides utility methods for checking if a full restore is in progress
 * and clearing the restore marker.
 */
public class RestoreModeHelper
{
    /**
     * True only when CJProduct.isAOpen() and the restore marker file exists; any other product
     * state always reports false.
     */
    public static boolean isInRestoreMode()
    {
        return CJProduct.isAOpen() && CJSystem.restoreMarkerFileExists();
    }

    public static void clearRestoreMode()
    {
        // The marker is removed only at JVM exit, so isInRestoreMode stays true for the rest of
        // this run.
        if (CJProduct.isAOpen())
            CJSystem.deleteRestoreMarkerFileOnExit();
    }


}
