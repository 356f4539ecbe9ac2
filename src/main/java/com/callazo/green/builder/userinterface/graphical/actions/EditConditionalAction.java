/*
 * Lets the user edit the show/hide Conditional trait of the entities selected in the active view.
 * One EditConditionalWindow is built in the constructor and reused. Each time the action fires, it
 * is shown with a fresh interaction object bound to the view that is active at that moment. The
 * window calls back into that object to read the focused conditional, list the existing ones and
 * apply edits. Edits go to the EditConditionalActuator together with the view's selected entities.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditConditionalActuator;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ConditionalWindowAbstract;
import com.callazo.green.builder.userinterface.graphical.EditConditionalWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ListCellRenderer;

public class EditConditionalAction extends InternationalizedAbstractAction {
	private Component applicationWindow;

    private ViewDirector viewDirector;
    private EditConditionalWindow editConditionalWindow;
    private EditConditionalActuator actuator;

	/**
	 * The window and actuator are created or looked up once here; actionPerformed only supplies a
	 * new interaction per use.
	 */
	public EditConditionalAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
		super(languageInfo, "graphic.show-hide-conditional.title.action", "conditionalicon.png", "edit-show-hide-conditional-mnemonic", "graphic.show-hide-conditional.tooltip", null);
        this.applicationWindow = applicationWindow;
        this.viewDirector = viewDirector;
        this.editConditionalWindow = new EditConditionalWindow(languageInfo);
        actuator = (EditConditionalActuator)actuatorsDirector.getActuator(EditConditionalActuator.class);
	}
	/**
	 * Binding the interaction to the view read now means a later change of active view does not
	 * redirect this window session.
	 */
	public void actionPerformed(ActionEvent event) {
        final View view = viewDirector.getActiveView();
        editConditionalWindow.show(applicationWindow, new MyConditionalWindowInteraction(view));
	}

    /**
     * Adapter through which the window reaches the view's selection and conditional data; it holds
     * only the view it was built with.
     */
    private class MyConditionalWindowInteraction implements ConditionalWindowAbstract.ConditionalWindowInteraction {
        private View view;

        private MyConditionalWindowInteraction(View view) {
            this.view = view;
        }

        /**
         * A null expression sends null to the actuator. Any other expression builds a new
         * Conditional carrying the chosen when-true flag. Whatever the actuator returns is passed
         * back to the window as the conditional in use.
         */
        public Object applyEdits(String expression, boolean whenTrueValue, boolean applyToSelectionsOnly, Object initialSelection) {

            Conditional conditionalUsed = null;
            if (expression != null) {
                //create a new conditional when the expression isn't null
                conditionalUsed = new Conditional(whenTrueValue);
                conditionalUsed.setExpression(expression);
            }
            conditionalUsed = actuator.actuate(view, view.getSelectedEntities(), conditionalUsed, this);
            return conditionalUsed;
        }

        public Object getConditionalWithFocus() {
            // Requires at least one selected entity, with the first one Traitable. An empty
            // selection throws IndexOutOfBoundsException, and a non-Traitable first entity throws
            // ClassCastException.
            final Traitable focusedConditionable = (Traitable)view.getSelectedEntities().get(0);      //use the conditional of the first selected entity
            return (Conditional)focusedConditionable.getTrait(Conditional.class);
        }

        /**
         * For a Conditional, it reports that conditional's own shown-when-true setting. For null
         * or any other object, it falls back to the caller's default; for example, null with a
         * default of true gives true.
         */
        public boolean whenConditionIs(Object conditional, boolean whenTrueDefaultValue) {
            if (conditional instanceof Conditional) {
                final Conditional whenConditional = (Conditional)conditional;
                return whenConditional.isShownWhenTrue();
            } else {
                return whenTrueDefaultValue;
            }
        }

        public List getConditionals() {
            // The active view must be a TraitableView whose director for Conditional is a
            // ConditionalsDirector; the unique conditionals it returns fill the window's list.
            return ((ConditionalsDirector)((TraitableView)view).getTraitDirector(Conditional.class)).getUniqueConditionals();
        }

        public ListCellRenderer getRenderer() {
            return null;
        }
    }
}
