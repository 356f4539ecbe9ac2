/*
 * Lets the user edit the enable/disable EnableConditional trait of the entities selected in the
 * active view. It follows the same pattern as the show/hide editor: one EditEnablerWindow is built
 * up front and reused. A new interaction bound to the current view is handed to the window on each
 * action. Edits go to the EditEnablerActuator. Finding the focused entity is more tolerant here,
 * because it skips selected objects that are not Traitable.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditEnablerActuator;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditionalsDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ConditionalWindowAbstract;
import com.callazo.green.builder.userinterface.graphical.EditEnablerWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListCellRenderer;

public class EditEnablerConditionalAction extends InternationalizedAbstractAction {
    private Component applicationWindow;

    private ViewDirector viewDirector;
    private EditEnablerWindow editConditionalWindow;
    private EditEnablerActuator actuator;

    /**
     * The window and actuator are created once and shared by every later use of the action.
     */
    public EditEnablerConditionalAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "graphic.enable-disable-conditional.title.action", "enable-disable.png", "edit-enable-disable-conditional-mnemonic", "graphic.enable-disable-conditional.tooltip", null);
        this.applicationWindow = applicationWindow;
        this.viewDirector = viewDirector;
        this.editConditionalWindow = new EditEnablerWindow(languageInfo);
        actuator = (EditEnablerActuator) actuatorsDirector.getActuator(EditEnablerActuator.class);
    }

    /**
     * The active view is read here and fixed into the interaction, so the whole window session
     * works on that view.
     */
    public void actionPerformed(ActionEvent event) {
        final View view = viewDirector.getActiveView();
        editConditionalWindow.show(applicationWindow, new MyConditionalWindowInteraction(view));
    }

    private class MyConditionalWindowInteraction implements ConditionalWindowAbstract.ConditionalWindowInteraction {
        private View view;

        private MyConditionalWindowInteraction(View view) {
            this.view = view;
        }

        /**
         * A null expression passes null to the actuator; otherwise a new EnableConditional is
         * built with the when-true flag and expression. The actuator's result is cast back to
         * EnableConditional, so the actuator must return one or null.
         */
        public Object applyEdits(String expression, boolean whenTrueValue, boolean applyToSelectionsOnly, Object initialSelection) {

            EnableConditional conditionalUsed = null;
            if (expression != null) {
                //create a new conditional when the expression isn't null
                conditionalUsed = new EnableConditional(whenTrueValue);
                conditionalUsed.setExpression(expression);
            }
            conditionalUsed = (EnableConditional) actuator.actuate(view, view.getSelectedEntities(), conditionalUsed, this);
            return conditionalUsed;
        }

        /**
         * Scans the selection in order and stops at the first Traitable. For example, with a
         * selection of a plain object followed by entities A and B, the loop skips the plain
         * object, takes A and never looks at B. An empty or non-Traitable selection returns null
         * instead of throwing.
         */
        public Object getConditionalWithFocus() {
            Traitable focusedConditionable = null;
            Iterator iterator = view.getSelectedEntities().iterator();
            while (iterator.hasNext() && focusedConditionable == null) {
                Object o = iterator.next();
                if (o instanceof Traitable) {
                    focusedConditionable = (Traitable) o;      //first Traitable in the selection
                }
            }
            if (focusedConditionable == null) {
                return null;
            }
            return (EnableConditional)focusedConditionable.getTrait(EnableConditional.class);
        }

        /**
         * A Conditional argument answers with its own shown-when-true value. Null, as returned
         * when nothing Traitable is selected, falls back to the given default.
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
            // The view must be a TraitableView whose director for EnableConditional is an
            // EnableConditionalsDirector, which supplies the unique conditionals shown in the
            // list.
            return ((EnableConditionalsDirector)((TraitableView)view).getTraitDirector(EnableConditional.class)).getUniqueConditionals();
        }

        public ListCellRenderer getRenderer() {
            return null;
        }
    }
}
