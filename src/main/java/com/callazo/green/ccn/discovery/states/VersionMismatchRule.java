package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * Holds state between calls: the flags and firstGenericEquipment only ever go from false or null
 * to set, so each instance should check one device only.
 */
public class VersionMismatchRule {
  private boolean hasProperPIC = false;
  private boolean hasGenericPIC = false;
  private String newDef = "";
  private CoreEquipmentNode firstGenericEquipment = null;

  /* Returns true if the device's equipment definitions differ from the one the device reports */
  boolean isMismatchDetected(CcnDeviceInfo device, CoreDataSession session) throws CoreNotFoundException {
    newDef = device.getEquipmentBuilderData().getEquipmentDefinition();
    if (newDef.length() == 0) {
      return false; // nothing to do if eq def names are unknown
    }
    List<CoreEquipmentNode> eqs = device.getEquipments(session);
    for (CoreEquipmentNode eq : eqs) {
      if (isEquipmentMismatched(eq))
        return true;
    }
    if (!hasProperPIC && hasGenericPIC) {
      if (eqs.size() == 1) {
        // With only generic equipment, a single one is a mismatch only if its definition needs to
        // change to newDef.
        return eqs.get(0).shouldChangeDefinition(newDef);
      } else { // If there are two or more generic equipment under the same device,
        // The situation is considered to be a mismatch - it cannot be resolved automatically
        return true;
      }
    }
    return false;
  }

  /**
   * Records which kinds of equipment were seen; only non-generic equipment can be a mismatch by
   * itself.
   */
  private boolean isEquipmentMismatched(CoreEquipmentNode eq) {
    if (eq.isGeneric()) {
      hasGenericPIC = true;
      if (firstGenericEquipment == null)
        firstGenericEquipment = eq;
    } else {
      hasProperPIC = true;
      if (eq.shouldChangeDefinition(newDef))
        return true;
    }
    return false;
  }

  /**
   * new_eq_def is not read; the comparison uses newDef from the last isMismatchDetected call.
   */
  CoreEquipmentNode findOldEquipment(List<CoreEquipmentNode> eqs, String new_eq_def) {
    for (CoreEquipmentNode eq : eqs) {
      if (isEquipmentMismatched(eq)) {
        return eq;
      }
    }
    // When no proper equipment is found, the first generic one counts as the old equipment, and it
    // may be null.
    return hasProperPIC ? null : firstGenericEquipment;
  }
}
