/*
 * Edits the text shown by a label control. The text is stored in the view adapter under the
 * label's language value key, not in the control itself. A new value is written only when it
 * differs from the stored one, and the write is wrapped in the inherited before/after snapshot
 * pair with a BoundaryChanged hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.LabelControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

public class LabelControlEditActuator extends AbstractTouchViewControlEditActuator {
    public LabelControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    public void updateLanguageValue(String languageValue, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        // The cast requires the adapter to hold a LabelControl, and any other type throws
        // ClassCastException.
        LabelControl labelControl = (LabelControl) touchViewControlAdapter.getTouchViewControl();
        LanguageValueKey languageValueKey = labelControl.getLanguageValueKey();
        // languageValue must be non-null because equals is called on it. The lookup for the key
        // must also return a non-null entry. An identical string records nothing.
        if (!languageValue.equals(touchViewAdapter.retrieveLanguageValue(languageValueKey).getValue())) {
            takeBeforeSnapshot(touchViewAdapter);
            // The write goes through the view adapter by key, and the preview is rendered
            // afterwards so the after snapshot sees the new text.
            touchViewAdapter.updateLanguageValue(languageValueKey, languageValue);
            touchViewControlAdapter.renderPreview(touchViewAdapter);
            EntityModificationHint modificationHint = new EntityModificationHint();
            modificationHint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, modificationHint, "label-control.update-language-value.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
