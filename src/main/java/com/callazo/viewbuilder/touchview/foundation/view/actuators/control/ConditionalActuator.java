package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

import java.util.function.Predicate;

/**
 * An actuator to update conditionals (CRUD operations on conditionals)
 */
public class ConditionalActuator extends AbstractTouchViewControlEditActuator {

    private static final String DESCRIPTOR_KEY_ADD = "event-descriptor.conditonal-expresson-added";

    private static final String DESCRIPTOR_KEY_UPDATE = "event-descriptor.conditonal-expresson-update";

    /**
     * One shared hint instance, set once in the constructor, is reused for every notification and
     * history entry of this actuator.
     */
    private EntityModificationHint entityModificationHint = new EntityModificationHint();

    public ConditionalActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
        entityModificationHint.addHint(Hint.ShowHideConditionChanged);
    }

    /**
     * Adds a new conditional expression with a custom value to the list of conditional expressions on a Touch View.
     *
     * @param conditionalUser   The thing that is using the conditional, either a control or a text element.
     * @param newConditional    The new Conditional to add to the view
     * @param controlAdapter    Owning control adapter.
     * @param modifiedBy        Identifies the instance that is invoking this method.
     * @param view              A Touch View
     */
    public void addConditional(ConditionalUser conditionalUser,
                               CustomConditionalBase newConditional,
                               TouchViewControlAdapter controlAdapter,
                               Object modifiedBy,
                               TouchViewAdapter view) {
        // The before-snapshot must come before addConditional on the view so the undo restores the
        // list without the new conditional.
        takeBeforeSnapshot(view);
        view.getTouchView().addConditional(newConditional);
        // A control target applies the conditional to every selected control that accepts
        // conditionals, not only this one; other users such as text elements get only their own
        // key set.
        if (conditionalUser instanceof TouchViewControl) {
            setConditionalOnAllSelections(newConditional, view, modifiedBy, "event-descriptor.conditonal-expresson-added");
        } else {
            setConditionalKey(conditionalUser, newConditional);
        }
        controlAdapter.renderPreview(view);
        takeAfterSnapshot(controlAdapter, view, entityModificationHint, DESCRIPTOR_KEY_ADD, modifiedBy, REFRESH_VIEW);
    }

    /**
     * Updates the specified custom conditional.
     *
     * @param originalConditional  The original Conditional in the view
     * @param tempConditional      The new Conditional with the updated contents
     * @param controlAdapter       Owning control adapter.
     * @param modifiedBy           Identifies the instance that is invoking this method.
     * @param view                 A Touch View screen
     */
    public void updateConditional(CustomConditionalBase originalConditional,
                                  CustomConditionalBase tempConditional,
                                  TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy,
                                  TouchViewAdapter view) {
        // Relies on equals of the conditional to skip no-op edits.
        if (!tempConditional.equals(originalConditional)) {
            takeBeforeSnapshot(view);
            view.getTouchView().updateConditional(originalConditional, tempConditional);
            controlAdapter.renderPreview(view);
            takeAfterSnapshot(controlAdapter, view, entityModificationHint, DESCRIPTOR_KEY_UPDATE, modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Sets the control (or text element) expression property with the value of the key.
     * If None type is passed in then the expression is null.
     *
     * @param conditionalUser    The conditional user to change the expression on.
     * @param conditional        The type and key of the item to set or change on the conditional user.
     * @param controlAdapter     Owning control adapter.
     * @param modifiedBy         Identifies the instance that is invoking this method.
     * @param view               A screen on a touch view
     */
    public void setConditional(ConditionalUser conditionalUser,
                               Conditional conditional,
                               TouchViewControlAdapter controlAdapter,
                               Object modifiedBy,
                               TouchViewAdapter view) {
        // Always records a history entry, even when the key does not change.
        takeBeforeSnapshot(view);
        if (conditionalUser instanceof TouchViewControl) {
            setConditionalOnAllSelections(conditional, view, modifiedBy, DESCRIPTOR_KEY_UPDATE);
        } else {
            setConditionalKey(conditionalUser, conditional);
        }
        controlAdapter.renderPreview(view);
        takeAfterSnapshot(controlAdapter, view, entityModificationHint, DESCRIPTOR_KEY_UPDATE, modifiedBy, REFRESH_VIEW);
    }

    /**
     * Applies the conditional expression property value on all selected TouchViewControlAdapters.
     *
     * @param conditional    Conditional or CustomConditional
     * @param view           A screen on a touch view
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param descriptorKey  The key to the descriptor to use for building the stack history.
     */
    private void setConditionalOnAllSelections(Conditional conditional, TouchViewAdapter view, Object modifiedBy, String descriptorKey) {
        // Only selected controls that implement ConditionalUser are changed; others in the
        // selection are skipped.
        Predicate<TouchViewControlAdapter> styleUserPredicate = entity -> entity.getTouchViewControl() instanceof ConditionalUser;
        view.getSelectedTouchViewControlAdapters().stream().filter(styleUserPredicate).forEach(entity -> setConditionalKey((ConditionalUser) entity.getTouchViewControl(), conditional));
        // Notification runs in a second pass after all keys are set, so each listener sees the
        // whole selection already updated. The descriptorKey parameter is not used here.
        view.getSelectedTouchViewControlAdapters().stream().filter(styleUserPredicate).forEach(controlAdapter -> modificationObservable.notifyChange(controlAdapter, view, modifiedBy, entityModificationHint));
    }

    /**
     * Sets the key on the conditional user's conditional property
     *
     * @param conditionalUser   A conditioning user, like a ConditionalUser or an interface that extends ConditionalUser.
     * @param conditional       A conditional type and key
     */
    private void setConditionalKey(ConditionalUser conditionalUser, Conditional conditional) {
        // The None type clears the key to null rather than storing its key.
        if (conditional.getType() == Conditional.Type.None) {
            conditionalUser.setConditionalKey(null);
        } else {
            conditionalUser.setConditionalKey(conditional.getKey());
        }
    }

}
