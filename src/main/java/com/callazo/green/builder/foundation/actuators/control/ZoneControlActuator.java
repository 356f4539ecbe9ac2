/*
 * Edits a zone control's preview text and its show-prime-variable and show-color-block flags as
 * undoable steps. Preview text is read and written per locale, taking the locale from the view's
 * language font relation, so each language keeps its own text. Each setter returns when nothing
 * changes. Otherwise it applies the value, re-renders the preview, and snapshots before and after.
 * It then records the pair with the inherited hint and descriptor key and notifies the
 * modification observable.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
import com.callazo.green.builder.foundation.view.View;

public class ZoneControlActuator extends GraphicControlActuator
{
    public ZoneControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setPreviewText(String previewText, ZoneControl control, Object modifiedBy, View view)
    {
        // previewText is the receiver of equals, so a null argument throws NullPointerException
        // before anything is snapshotted. The comparison uses the text for the view's current
        // locale only.
        if (!previewText.equals(control.getPreviewText(view.getLanguageFontRelation().getLocale())))
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            // The same locale used in the comparison is used for the write, so text stored for
            // other locales is left unchanged.
            control.setPreviewText(previewText,view.getLanguageFontRelation().getLocale());
            // The preview is re-rendered before the after snapshot, so redo and undo capture the
            // redrawn state.
            control.renderPreview(view);

            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setShowPrimeVariable(boolean showPrimeVariable, ZoneControl control, Object modifiedBy, View view)
    {
        // Same sequence as the preview text. The preview is redrawn so that the flag's effect is
        // included in the after snapshot.
        if (showPrimeVariable != control.isShowPrimeVariable())
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setShowPrimeVariable(showPrimeVariable);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);

            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);

            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setShowColorBlock(boolean showColorBlock, ZoneControl control, Object modifiedBy, View view)
    {
        // Mirrors setShowPrimeVariable for the color-block flag, including the re-render before
        // the after snapshot.
        if (showColorBlock != control.isShowColorBlock())
        {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setShowColorBlock(showColorBlock);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);

            undoRedoTokenActuator.actuate(beforeState,afterState,view, hint, 0, descriptorKey);

            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
