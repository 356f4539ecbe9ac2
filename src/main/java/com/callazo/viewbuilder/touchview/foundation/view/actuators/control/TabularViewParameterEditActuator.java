/*
 * Replaces the extended parameters on a control's link, but only when the new value differs from
 * the current one. When the caller asks for snapshots, the change is wrapped between a before
 * snapshot and an after snapshot. The after snapshot is given a LinkChanged hint and REFRESH_VIEW.
 * Without snapshots, only the value is set.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;

/**
 * Uses a token actuator to do a very specific type of control edit
 * for both undo/redo and notifying other listeners of the change.
 */
public class TabularViewParameterEditActuator extends AbstractTouchViewControlEditActuator {

  public TabularViewParameterEditActuator(ModificationObservable modificationObservable,
                                          TokenActuator undoRedoTokenActuator) {
    super(undoRedoTokenActuator, modificationObservable);
  }

  /**
   * takeASnapshot false sets the parameters directly, with no before or after snapshot taken.
   */
  public void setDatapath(ScreenLinkParameterData screenLinkParameterData,
                          ExtendedParametersLink extendedParametersLink,
                          TouchViewControlAdapter controlAdapter,
                          Object modifiedBy,
                          TouchViewAdapter touchViewAdapter,
                          boolean takeASnapshot) {

    boolean hasChanged = false;

    ScreenLinkParameterData originalParameters = extendedParametersLink
        .getExtendedLinkParameters();

    // Both null means nothing to change, so no hint is built and no snapshot is taken.
    if ((originalParameters == null) && (screenLinkParameterData == null)) {
      return;
    }
    else if ((screenLinkParameterData != null) && (originalParameters != null)) {
      // The comparison relies on the equals of ScreenLinkParameterData, so equal but distinct
      // objects count as unchanged.
      if (! originalParameters.equals(screenLinkParameterData)) {
        hasChanged = true;
      }
    } else {
      // Exactly one side is null, as when existing parameters are cleared by passing null or set
      // for the first time, and this always counts as a change.
      hasChanged = true;
    }

    if (hasChanged) {

      EntityModificationHint hint = new EntityModificationHint();
      hint.addHint(Hint.LinkChanged);

      // The before snapshot must come before the setter so that it records the old parameters.
      if(takeASnapshot) {
        takeBeforeSnapshot(touchViewAdapter);
      }

      extendedParametersLink.setExtendedLinkParameters( screenLinkParameterData );

      if(takeASnapshot) {
        takeAfterSnapshot(controlAdapter, touchViewAdapter, hint,
          "event-descriptor.control-property-change", modifiedBy, REFRESH_VIEW);
      }

    }

  }

}
