package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColorsDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.List;

import javax.swing.ImageIcon;

/**
 * Apply or remove a variable color from each of a list of entities if possible to do so.
 *
 */
public class EditVariableColorActuator extends ActuatorAbstract
{

    // implements Actuator

    public String getTitleResourceKey()
    {
        return "edit.variable-color";
    }

    private String descriptorKey = "event-descriptor.viriable-color-expression";

    public ImageIcon getIcon()
    {
        return VbImage.IMAGE_VARIABLE_COLOR.getIcon();
    }

    /*
     * End of implementation of Actuator
     */

    private ModificationObservable modificationObservable;

    private EntityModificationHint hint;



    /**
     * Constructs a new EditVariableColorActuator. It uses the specified modificationObservable to notify
     * register ui components that need to know about undoable events.
     */
    public EditVariableColorActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        hint = new EntityModificationHint();
        hint.addHint(Hint.VariableColorChanged);

        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * Apply variable color to each of the elements in the list of entities.
     * <p> Use the specified variable color expression string.
     * If the string is null or empty no variable color is added to any of
     * the entities and any existing variable colors are removed.
     *
     * @param interaction defines entities to apply variable color and the expression string.
     */
    public void actuate(Interaction interaction, Object caller)
    {
        // Each entry is cast to Control below, so the interaction must supply only controls.
        List controls = interaction.getEntities();
        View view = interaction.getView();
        VariableColor variableColor = interaction.getVariableColor();
        VariableColorsDirector variableColorsDirector = (VariableColorsDirector) ((TraitableView) view).getTraitDirector(VariableColor.class);
        VariableColor variableColorsUsed = null;
        // The snapshot is taken before the trait director is touched, so undo also reverts adding
        // the shared variable color.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        // A null color, a null expression or one that is only whitespace leaves variableColorsUsed
        // null, which makes the loop below remove variable colors instead of setting them.
        if (variableColor != null) {
            String expression = variableColor.getExpression();
            if (expression != null) {
                expression = expression.trim();
                if (expression.length() > 0) {
                    // The director returns the instance it keeps, which may differ from the one
                    // passed in; that returned instance is what gets attached to every control.
                    variableColorsUsed = (VariableColor) variableColorsDirector.addTrait(variableColor);
                }
            }
        }
        for (int index = 0; index < controls.size(); index++) {
            Control control = (Control) controls.get(index);
            // Controls inside a group are skipped unless the group's focused control is the one
            // being edited.
            if (control.getGroup() == null // Can't do it in groups
                    || view.getFocusedControl() == control // except to a group while inside the group
                    ) {
                if (variableColorsUsed != null) {
                    // A control gets the color only when this trait slot is active; the others are
                    // left unchanged, not cleared.
                    if (control.getTraits().isActiveTrait(Traits.VARIABLE_COLOR_EXPRESSION_TRAIT_ID)) {
                        control.setTrait(VariableColor.class, variableColorsUsed, view);
                    }
                } else {
                    control.removeTrait(VariableColor.class);
                }
            }
        }
        // The after snapshot and undo token must follow every trait change so a single undo step
        // covers the whole edit.
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();
        // Listeners are told about the whole input list, including controls the loop skipped.
        modificationObservable.notifyChange(controls, view, caller, hint);
    }

    public interface Interaction {
        View getView();

        List getEntities();

        VariableColor getVariableColor();
    }
    /*
     * End interface Interaction
     */

}
