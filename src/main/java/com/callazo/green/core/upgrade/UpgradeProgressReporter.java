/*
 * Callback interface through which the upgrade reports phases, messages and progress to a
 * listener, adding upgrade-specific events to the long-operation interfaces it extends.
 * UpgradeSaxHandler calls beginVersionUpgrade on an UPGRADE start tag and endVersionUpgrade on its
 * end tag, and it calls reportProgress for every XML start tag.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.LongOperationInteractionInterface;

import java.awt.Color;

public interface UpgradeProgressReporter extends IndeterminateLongOperationInteractionInterface, LongOperationInteractionInterface
{

    /**
     * Phase codes for reportStateChange(int), numbered 0 to 5.
     */
    public static final int STATE_COPYING_FILES     = 0;
    public static final int STATE_CREATING_DATABASE = 1;
    public static final int STATE_IMPORTING_DATA    = 2;
    public static final int STATE_UPGRADING_DATA    = 3;
    public static final int STATE_FINISHING         = 4;
    public static final int STATE_USER_DEFINED      = 5;

    public void beginUpgrade(String fromVersion, String toVersion);

    public void endUpgrade();

    public void beginVersionUpgrade(boolean quiet, boolean dryRun,
                                    String fromVersion, String toVersion);

    public void endVersionUpgrade();

    public void beginImportData();

    public void endImportData();

    public void reportMessage(String message);

    public void reportMessage(String message, Color color);

    public void reportStateChange(int state);

    public void reportStateChange(String state);

    public void reportProgress();
}
