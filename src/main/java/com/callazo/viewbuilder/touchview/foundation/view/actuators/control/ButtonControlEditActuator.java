package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.ButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

/**
 * An actuator for Button controls
 */
@SuppressWarnings("unused")
public class ButtonControlEditActuator extends AbstractTouchViewControlEditActuator {

    public ButtonControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * @param useCustomLinkText Update the value on this control with the value provided.
     * @param controlAdapter    The control adapter that owns the button control.
     * @param modifiedBy        Identifies the instance that is invoking this method.
     * @param view              The current view.
     * @see ButtonControlBase#isUseCustomLinkText()
     */
    public void setUseCustomLinkText(Boolean useCustomLinkText,
                                     TouchViewControlAdapter controlAdapter,
                                     Object modifiedBy,
                                     TouchViewAdapter view) {
        // The cast assumes the adapter wraps a ButtonControlBase and fails with ClassCastException
        // otherwise.
        ButtonControlBase buttonControlBase = (ButtonControlBase) controlAdapter.getTouchViewControl();
        // Boxed Boolean compared with !=; equal values skip the edit and record no history.
        if (useCustomLinkText != buttonControlBase.isUseCustomLinkText()) {
            takeBeforeSnapshot(view);
            EntityModificationHint entityModificationHint;
            buttonControlBase.setUseCustomLinkText(useCustomLinkText);
            controlAdapter.renderPreview(view);
            entityModificationHint = new EntityModificationHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, entityModificationHint, "button-control.use-custom-link.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * @param customLinkText Update the value on this control with the value provided.
     * @param controlAdapter The control adapter that owns the button control.
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param view           The current view.
     */
    public void setCustomLinkText(String customLinkText,
                                  TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy,
                                  TouchViewAdapter view) {
        // The cast assumes the adapter wraps a ButtonControlBase.
        ButtonControlBase buttonControlBase = (ButtonControlBase) controlAdapter.getTouchViewControl();
        LanguageValueKey languageValueKey = buttonControlBase.getLanguageValueKey();
        // The custom text is stored as a language value of the view under the button's key rather
        // than on the control, so it is compared and updated there. customLinkText must be
        // non-null.
        if (!customLinkText.equals(view.retrieveLanguageValue(languageValueKey).getValue())) {
            takeBeforeSnapshot(view);
            view.updateLanguageValue(languageValueKey, customLinkText);
            controlAdapter.renderPreview(view);
            // The text can change the button's size as well as its image, so both hints are sent.
            EntityModificationHint entityModificationHint = new EntityModificationHint(Hint.BoundaryChanged, Hint.JustRepaintControl);
            takeAfterSnapshot(controlAdapter, view, entityModificationHint, "button-control.set-custom-link-text.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
