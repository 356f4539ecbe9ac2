/*
 * Edits the preview text and the force-enable flag of a text toggle control. Each change is
 * wrapped between a before and an after view snapshot, with a BoundaryChanged hint and a refresh
 * request. Both methods return without touching the model or the snapshots when the new value
 * equals the current one.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextToggleControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;

public class TextToggleControlEditActuator extends AbstractTouchViewControlEditActuator
{
    public TextToggleControlEditActuator(ModificationObservable modificationObservable,
                                         TokenActuator undoRedoTokenActuator)
    {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * The adapter must hold a TextToggleControlBase, because the cast is unchecked.
     */
    public void setPreviewText(String previewText, TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view)
    {
        TextToggleControlBase control = (TextToggleControlBase)controlAdapter.getTouchViewControl();

        LanguageValue languageValue = view.retrieveLanguageValue(control.getLanguageValueKey());

        String currentStaticTextValue = languageValue != null ? languageValue.getValue() : null;

        // The null test is on the new text, so a null previewText is ignored, while a key with no
        // language value yet yields null and is replaced.
        if (previewText != null && !previewText.equals(currentStaticTextValue))
        {
            takeBeforeSnapshot(view);

            view.updateLanguageValue(control.getLanguageValueKey(), previewText);

            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();

            hint.addHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "text-toggle-control.set-preview-text.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * forceable is the object that changes; controlAdapter and view are used only for rendering
     * and snapshots.
     */
    public void setEnableForce(Boolean enableForceValue, Forceable forceable, TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view)
    {
        if (enableForceValue != forceable.isEnableForce())
        {
            takeBeforeSnapshot(view);

            forceable.setEnableForce(enableForceValue);

            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();

            hint.addHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "text-toggle-control.set-can-force-ccn-value.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
