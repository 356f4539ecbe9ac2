/*
 * Applies edits from the editor to a text list control and its text list values: preview text,
 * conditional values (add, remove, reorder, select), and each value's type and content. Most edits
 * follow one order. The method checks that the adapter holds a TextListControlBase, takes a before
 * snapshot of the view, changes the model, and renders the control preview. It then takes an after
 * snapshot with a modification hint, a change descriptor key and a refresh flag. Selection methods
 * take no snapshots and notify the shared modificationObservable directly, and setValue routes to
 * one of two private setters by the value's current type.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListValueFactory;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueInitializer;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;

public class TextListControlActuator extends AbstractTouchViewControlEditActuator
{
    /**
     * Builds the conditional values created in addConditionalValue; no other method here uses it.
     */
    private TextListValueFactory textListValueFactory;
    /**
     * Turns text typed for a Path-type value into a Path; setType and setValue both use it.
     */
    private PathFactory pathFactory;

    public TextListControlActuator(ModificationObservable modificationObservable,
                                   TextListValueFactory textListValueFactory,
                                   TokenActuator undoRedoTokenActuator,
                                   PathFactory pathFactory)
    {
        // The superclass takes the undo/redo token actuator first and the observable second, the
        // reverse of this constructor's parameter order.
        super(undoRedoTokenActuator, modificationObservable);
        this.textListValueFactory = textListValueFactory;
        this.pathFactory = pathFactory;
    }

    public void setPreviewText(String previewText, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        // Unlike the other public methods, this one casts without an instanceof check, so the
        // adapter must already hold a TextListControlBase or a ClassCastException is thrown.
        TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

        LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(textListControl.getLanguageValueKey());

        // A control key with no language value yields null here, and the method then changes
        // nothing.
        String currentPreviewText = languageValue != null ? languageValue.getValue() : null;

        // Only an existing value that differs is replaced: a current "Off" with a new "On" updates
        // the text, while a current "On" with a new "On" returns with no snapshot.
        if (currentPreviewText != null && !currentPreviewText.equals(previewText))
        {
            // The before snapshot must come before updateLanguageValue so that it captures the old
            // text.
            takeBeforeSnapshot(touchViewAdapter);

            touchViewAdapter.updateLanguageValue(textListControl.getLanguageValueKey(), previewText);

            touchViewControlAdapter.renderPreview(touchViewAdapter);

            // Edits to text or path content in this class send BoundaryChanged, while adding,
            // removing and selecting conditional values send JustRepaintControl.
            EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                    "text-list-control.set-preview-text.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Returns the new conditional value, or null when the adapter does not hold a
     * TextListControlBase.
     */
    public ConditionalTextListValue addConditionalValue(TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();
            // The new value is built and prepared before the before snapshot because it is not yet
            // part of the control. It gets a default language value for the touch view and the
            // control's own style key.
            ConditionalTextListValue conditionalValue = textListValueFactory.createConditionalTextListValue(touchViewAdapter);
            LanguageValueInitializer.initializeDefaultValueFor(conditionalValue, touchViewAdapter.getTouchView());
            conditionalValue.setStyleKey(textListControl.getStyleKey());

            // Taken just before addConditionalValue, the first call that changes the control
            // itself.
            takeBeforeSnapshot(touchViewAdapter);

            textListControl.addConditionalValue(conditionalValue);

            touchViewControlAdapter.renderPreview(touchViewAdapter);

            EntityModificationHint hint = new EntityModificationHint(Hint.JustRepaintControl);

            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                    "text-list-control.add-conditional-value.change-descriptor", modifiedBy, REFRESH_VIEW);

            return conditionalValue;
        }
        else
        {
            return null;
        }
    }

    /**
     * Removes conditionalValue from the control between a before and an after snapshot, re-renders
     * the preview, and sends the same JustRepaintControl hint as the add.
     */
    public void removeConditionalValue(ConditionalTextListValue conditionalValue, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            takeBeforeSnapshot(touchViewAdapter);

            textListControl.removeConditionalValue(conditionalValue);

            touchViewControlAdapter.renderPreview(touchViewAdapter);

            EntityModificationHint hint = new EntityModificationHint(Hint.JustRepaintControl);

            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                    "text-list-control.remove-conditional-value.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * The before snapshot is always taken, but the after snapshot follows only when the control
     * reports that the value moved.
     */
    public void moveUpConditionalValue(ConditionalTextListValue conditionalValue, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            takeBeforeSnapshot(touchViewAdapter);

            // A false result from the control means nothing moved, so no after snapshot is taken.
            if (textListControl.moveUpConditionalValue(conditionalValue))
            {
                // There is no preview render here, the hint is null, and the refresh flag is off:
                // the reorder is recorded but the view is not asked to refresh.
                takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, null,
                        "text-list-control.move-up-conditional-value.change-descriptor", modifiedBy, !REFRESH_VIEW);
            }
        }
    }

    /**
     * Mirrors moveUpConditionalValue in the other direction, with the same snapshot rule.
     */
    public void moveDownConditionalValue(ConditionalTextListValue conditionalValue, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            takeBeforeSnapshot(touchViewAdapter);

            if (textListControl.moveDownConditionalValue(conditionalValue))
            {
                takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, null,
                        "text-list-control.move-down-conditional-value.change-descriptor", modifiedBy, !REFRESH_VIEW);
            }
        }
    }

    /**
     * Selection is not recorded with snapshots; a successful change is rendered and reported
     * straight to modificationObservable.
     */
    public void selectConditionalValue(ConditionalTextListValue conditionalValue, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            // The comparison is by reference, so passing the instance that is already selected
            // returns early. Otherwise, the control's own boolean result decides whether anything
            // is rendered or notified.
            if (textListControl.getSelectedConditionalValue() != conditionalValue)
            {
                if (textListControl.selectConditionalValue(conditionalValue))
                {
                    touchViewControlAdapter.renderPreview(touchViewAdapter);

                    EntityModificationHint hint = new EntityModificationHint(Hint.JustRepaintControl);

                    modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, hint);
                }
            }
        }
    }

    /**
     * The parameter is named conditionalImageIndex, but it is compared with, and passed as, the
     * selected conditional value index.
     */
    public void setSelectedConditionalValueIndex(int conditionalImageIndex,
                                                 TouchViewControlAdapter touchViewControlAdapter,
                                                 Object modifiedBy,
                                                 TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            if (textListControl.getSelectedConditionalValueIndex() != conditionalImageIndex)
            {
                // A false result from the control leaves the preview and observers untouched.
                if (textListControl.setSelectedConditionalValueIndex(conditionalImageIndex))
                {
                    touchViewControlAdapter.renderPreview(touchViewAdapter);

                    EntityModificationHint hint = new EntityModificationHint(Hint.JustRepaintControl);

                    modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, hint);
                }
            }
        }
    }

    /**
     * There is no pre-check: the control's boolean result alone decides whether the preview is
     * rendered and observers are notified.
     */
    public void selectNextConditionalValue(TextListControlBase.SelectNextDirection selectionDirection,
                                           TouchViewControlAdapter touchViewControlAdapter,
                                           Object modifiedBy,
                                           TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            TextListControlBase textListControl = (TextListControlBase)touchViewControlAdapter.getTouchViewControl();

            if (textListControl.selectNextConditionalValue(selectionDirection))
            {
                touchViewControlAdapter.renderPreview(touchViewAdapter);

                EntityModificationHint hint = new EntityModificationHint(Hint.JustRepaintControl);

                modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, hint);
            }
        }
    }

    /**
     * Changes a value's type only when the adapter holds a text list control and newType differs
     * from the current type. The same textValue is then read as content for the new type.
     */
    public void setType(TextListValue.Type newType,
                        String textValue,
                        TextListValue textListValue,
                        TouchViewControlAdapter touchViewControlAdapter,
                        Object modifiedBy,
                        TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase &&
                textListValue.getType() != newType)
        {
            takeBeforeSnapshot(touchViewAdapter);

            // For StaticText, a new language value key is created that holds textValue in every
            // language. For Path, the text is parsed by pathFactory. Any other type only has its
            // type set.
            if (newType == TextListValue.Type.StaticText)
            {
                LanguageValueKey languageValueKey = touchViewAdapter.getTouchView().addNewValueToAllLanguages(textValue);

                textListValue.setLanguageValueKey(languageValueKey);
            }
            else if (newType == TextListValue.Type.Path)
            {
                textListValue.setPath(pathFactory.createPath(textValue, touchViewAdapter));
            }

            // The type is set last, after the content it needs is in place.
            textListValue.setType(newType);

            touchViewControlAdapter.renderPreview(touchViewAdapter);

            EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                    "text-list-control.set-type.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * typesValue is read by the value's current type. Static text goes to setStaticTextValue, and
     * a Path type is first parsed by pathFactory and then goes to setMicroblockPathValue. Any
     * other type is ignored, and each setter repeats the instanceof check and compares values
     * before any snapshot.
     */
    public void setValue(String typesValue,
                         TextListValue textListValue,
                         TouchViewControlAdapter touchViewControlAdapter,
                         Object modifiedBy,
                         TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            if (textListValue.getType() == TextListValue.Type.StaticText)
            {
                setStaticTextValue(typesValue, textListValue, touchViewControlAdapter, modifiedBy, touchViewAdapter);
            }
            else if (textListValue.getType() == TextListValue.Type.Path)
            {
                setMicroblockPathValue(pathFactory.createPath(typesValue, touchViewAdapter), textListValue, touchViewControlAdapter, modifiedBy, touchViewAdapter);
            }
        }
    }


    /**
     * staticText must not be null, because equals is called on it; a missing current language
     * value compares as different, so the text is written.
     */
    private void setStaticTextValue(String staticText,
                                    TextListValue textListValue,
                                    TouchViewControlAdapter touchViewControlAdapter,
                                    Object modifiedBy,
                                    TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            // Uses the value's own language key, not the control's key that setPreviewText edits.
            LanguageValue languageValue = touchViewAdapter.retrieveLanguageValue(textListValue.getLanguageValueKey());

            String currentStaticTextValue = languageValue != null ? languageValue.getValue() : null;

            if (!staticText.equals(currentStaticTextValue))
            {
                takeBeforeSnapshot(touchViewAdapter);

                touchViewAdapter.updateLanguageValue(textListValue.getLanguageValueKey(), staticText);

                touchViewControlAdapter.renderPreview(touchViewAdapter);

                EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

                takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                        "text-list-control.set-static-text-value.change-descriptor", modifiedBy, REFRESH_VIEW);
            }
        }
    }

    private void setMicroblockPathValue(Path newPath,
                                        TextListValue textListValue,
                                        TouchViewControlAdapter touchViewControlAdapter,
                                        Object modifiedBy,
                                        TouchViewAdapter touchViewAdapter)
    {
        if (touchViewControlAdapter.getTouchViewControl() instanceof TextListControlBase)
        {
            Path currentMicroblockPath = textListValue.getPath();

            // Inequality that handles null: two nulls mean no change, one null and one path mean a
            // change, and two paths are compared with equals. For example, a current null with a
            // new path p passes on the second clause, and a current p with a new null passes on
            // the first.
            if ((currentMicroblockPath != null && !currentMicroblockPath.equals(newPath)) ||
                    (newPath != null && !newPath.equals(currentMicroblockPath)))
            {
                takeBeforeSnapshot(touchViewAdapter);

                textListValue.setPath(newPath);

                touchViewControlAdapter.renderPreview(touchViewAdapter);

                EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

                takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, hint,
                        "text-list-control.set-microblock-path-value.change-descriptor", modifiedBy, REFRESH_VIEW);
            }
        }
    }
}
