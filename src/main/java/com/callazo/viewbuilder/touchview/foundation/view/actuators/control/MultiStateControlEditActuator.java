/*
 * Edits the properties of a multi-state control inside a touch view, each public method applying
 * one change on behalf of modifiedBy. A recorded change always runs in this order: compare with
 * the current value and stop if equal, take a before snapshot of the view, change the control or
 * the view's language table, re-render the control preview, then take an after snapshot with a
 * modification hint, a change-descriptor key and REFRESH_VIEW. The text shown by the control and
 * by each custom state is not stored on those objects but in the view's language values, under
 * their language value key. The display and value edits act on whichever custom state the control
 * reports as selected, so setSelectedCustomDefinedStateIndex must run first to target another
 * state.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateCustomDefinedState;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueInitializer;

import java.math.BigDecimal;
import java.util.List;

public class MultiStateControlEditActuator extends AbstractTouchViewControlEditActuator {

    public MultiStateControlEditActuator(ModificationObservable modificationObservable,
                                         TokenActuator undoRedoTokenActuator) {
        // The base class takes the token actuator first and the observable second, the reverse of
        // this constructor's parameter order.
        super(undoRedoTokenActuator, modificationObservable);
    }

    // Static Text
    public void setPreviewText(String previewText,
                               TouchViewControlAdapter controlAdapter,
                               Object modifiedBy,
                               TouchViewAdapter view) {
        // The cast is unchecked here, unlike in the custom-state methods below, so a control that
        // is not a MultiStateControlBase throws ClassCastException instead of being ignored.
        MultiStateControlBase control = (MultiStateControlBase) controlAdapter.getTouchViewControl();
        LanguageValue languageValue = view.retrieveLanguageValue(control.getLanguageValueKey());
        // A missing language entry reads as null, so any non-null text counts as a change, while a
        // null previewText is skipped rather than clearing the entry.
        String currentStaticTextValue = (languageValue != null) ? languageValue.getValue() : null;
        if (previewText != null && !previewText.equals(currentStaticTextValue)) {
            // The before snapshot is taken ahead of the language update so that it still holds the
            // old text.
            takeBeforeSnapshot(view);
            view.updateLanguageValue(control.getLanguageValueKey(), previewText);
            // The preview is rendered before the after snapshot, so that snapshot is taken of the
            // updated control.
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "multi-state-control.set-preview-text.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    public void setUseCustomStates(boolean useCustomStates,
                                   TouchViewControlAdapter controlAdapter,
                                   Object modifiedBy,
                                   TouchViewAdapter view) {
        MultiStateControlBase control = (MultiStateControlBase) controlAdapter.getTouchViewControl();
        // Nothing is recorded when the flag already matches.
        if (control.isUseCustomStates() != useCustomStates) {
            takeBeforeSnapshot(view);
            control.setUseCustomStates(useCustomStates);
            var hint = new EntityModificationHint();
            controlAdapter.renderPreview(view);
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "multi-state-control.set-use-custom-states.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Returns the new state, or returns null with no snapshot taken when the adapter's control is
     * not a MultiStateControlBase.
     */
    public MultiStateCustomDefinedState addCustomDefinedState(TouchViewControlAdapter touchViewControlAdapter,
                                                              Object modifiedBy,
                                                              TouchViewAdapter touchViewAdapter) {
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase) {
            MultiStateControlBase multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            var multiStateCustomDefinedState = new MultiStateCustomDefinedState();
            // Default language values are set up for the new state before the before snapshot and
            // before the state is attached to the control.
            LanguageValueInitializer.initializeDefaultValueFor(multiStateCustomDefinedState, touchViewAdapter.getTouchView());
            takeBeforeSnapshot(touchViewAdapter);
            multiStateControl.addCustomDefinedState(multiStateCustomDefinedState);
            touchViewControlAdapter.renderPreview(touchViewAdapter);
            var hint = new EntityModificationHint(Hint.BoundaryChanged);
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint, "multi-state-control.added-custom-state.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
            return multiStateCustomDefinedState;
        }
        return null;
    }

    public void removeCustomDefinedState(TouchViewControlAdapter touchViewControlAdapter,
                                         Object modifiedBy,
                                         TouchViewAdapter touchViewAdapter) {
        // There is no index argument: the control decides which state removeCustomDefinedState
        // drops, and it reports whether it dropped one.
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase) {
            var multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            takeBeforeSnapshot(touchViewAdapter);
            boolean removed = multiStateControl.removeCustomDefinedState();
            // The before snapshot has already been taken, but the preview render, the after
            // snapshot and the refresh happen only when the control reports a removal.
            if (removed) {
                touchViewControlAdapter.renderPreview(touchViewAdapter);
                var hint = new EntityModificationHint(Hint.BoundaryChanged);
                takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint, "multi-state-control.removed-custom-state.change-descriptor",
                        modifiedBy, REFRESH_VIEW);
            }
        }
    }

    /**
     * A selection change takes no snapshots. It only re-renders and notifies observers directly
     * with JustRepaintControl, and it returns true only when the control reports that a different
     * index became selected.
     */
    public boolean setSelectedCustomDefinedStateIndex(int selectIndex, TouchViewControlAdapter touchViewControlAdapter,
                                                      Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase) {
            var multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            boolean newIndexSelected = multiStateControl.setSelectedCustomDefinedStateIndex(selectIndex);
            if (newIndexSelected) {
                touchViewControlAdapter.renderPreview(touchViewAdapter);
                var hint = new EntityModificationHint(Hint.JustRepaintControl);
                modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, hint);
                return true;
            }
        }
        return false;
    }

    public boolean setDisplay(String display,
                              TouchViewControlAdapter touchViewControlAdapter,
                              Object modifiedBy,
                              TouchViewAdapter touchViewAdapter) {
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase) {
            var multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            // Only the selected custom state is edited; with no selection the method returns false
            // and records nothing.
            var multiStateCustomDefinedState = multiStateControl.getSelectedCustomDefinedState();
            if (multiStateCustomDefinedState != null) {
                LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(multiStateCustomDefinedState.getLanguageValueKey());
                String currentDisplay = (languageValue != null) ? languageValue.getValue() : null;
                // display is dereferenced here, so it must not be null; a missing language entry
                // makes any display string count as a change.
                if (!display.equals(currentDisplay)) {
                    takeBeforeSnapshot(touchViewAdapter);
                    touchViewAdapter.updateLanguageValue(multiStateCustomDefinedState.getLanguageValueKey(), display);
                    touchViewControlAdapter.renderPreview(touchViewAdapter);
                    var hint = new EntityModificationHint(Hint.BoundaryChanged);
                    takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint, "multi-state-control.custom-state.display.change-descriptor",
                            modifiedBy, REFRESH_VIEW);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean setValue(BigDecimal value, TouchViewControlAdapter touchViewControlAdapter,
                            Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        // A null value or a control that is not multi-state returns false before any snapshot is
        // taken.
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase && value != null) {
            var multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            var multiStateCustomDefinedState = multiStateControl.getSelectedCustomDefinedState();
            if (multiStateCustomDefinedState != null) {
                // BigDecimal.equals also compares scale, so replacing 1.0 with 1.00 counts as a
                // change and is recorded.
                if (!value.equals(multiStateCustomDefinedState.getValue())) {
                    takeBeforeSnapshot(touchViewAdapter);
                    multiStateCustomDefinedState.setValue(value);
                    touchViewControlAdapter.renderPreview(touchViewAdapter);
                    var hint = new EntityModificationHint(Hint.BoundaryChanged);
                    takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                            "multi-state-control.custom-state.value.change-descriptor",
                            modifiedBy, REFRESH_VIEW);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The map goes straight to the control and is checked only for differing from the identity
     * order, so [0, 1, 2] returns false and records nothing. No preview re-render happens here,
     * only the snapshots and the refresh.
     */
    public boolean sortCustomDefinedStates(List<Integer> newSortOrderMap, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        if (touchViewControlAdapter.getTouchViewControl() instanceof MultiStateControlBase && isANewSortOrder(newSortOrderMap)) {
            var multiStateControl = (MultiStateControlBase) touchViewControlAdapter.getTouchViewControl();
            takeBeforeSnapshot(touchViewAdapter);
            multiStateControl.sortCustomDefinedStates(newSortOrderMap);
            var hint = new EntityModificationHint(Hint.BoundaryChanged);
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint, "multi-state-control.custom-state.sort-order.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
            return true;
        }
        return false;
    }

    /**
     * Reports whether any position holds a value other than its own index. For [0, 2, 1], index 1
     * holds 2, so it returns true, while [0, 1, 2] and an empty list return false. Each Integer is
     * unboxed for the comparison, so a null element throws NullPointerException.
     */
    private boolean isANewSortOrder(List<Integer> newSortOrderMap) {
        for(int index = 0; index < newSortOrderMap.size(); index++){
            if (newSortOrderMap.get(index) != index) {
                return true;
            }
        }
        return false;
    }
}
