/*
 * Callback for attach results; attachEquipmentAndCommit calls finishedAttaching once per call,
 * even when the device node is not a hardware device.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.commontree.AssignmentResults;
import com.callazo.green.core.data.CoreNode;

public interface AttachEquipmentInteraction
{
    void reportErrorMessage(String deviceNodeText, String errorMessage);
    void finishedAttaching(CoreNode nodeToAttachEquipment, AssignmentResults assignmentResults);
}
