package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Used to edit switch expressions.
 */
public class SwitchExpressionEditor {
    private List cases = new ArrayList();
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private String path;
    private String attribute;

    public class Case {
        /**
         * A new case starts with placeholder texts rather than null so the equals checks in the
         * setters never see null.
         */
        private String result = "X";
        private String value = "Y";

        private Case() {
        }

        private Case(SwitchExpression.Case aCase) {
            result = aCase.getResult();
            value = aCase.getValue();
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            // Equal values cause no notification; a null argument is accepted and makes the next
            // call to this setter throw.
            if (this.result.equals(result)) return;
            this.result = result;
            notifyCasesUpdated();
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            if (this.value.equals(value)) return;
            this.value = value;
            notifyCasesUpdated();
        }

        public String toString() {
            // The result is the property value being matched and value is the outcome, as this
            // text shows.
            return "When the property value is '" + result + "'  the resulting value is '" + value + "'";
        }
    }

    /**
     * Interface for observing the SwitchExpressionEditor.
     */
    public interface Observer {
        /**
         * Called after the cases have been updated.
         * @param switchExpressionEditor The switch expression editor.
         */
        public void casesUpdated(SwitchExpressionEditor switchExpressionEditor);

        /**
         * Called after the path has been updated.
         * @param switchExpressionEditor The switch expression editor.
         */
        public void pathUpdated(SwitchExpressionEditor switchExpressionEditor);
    }

    /**
     * Creates a switch expression editor that does not require an initial switch expression.
     */
    public SwitchExpressionEditor() {
    }

    /**
     * Creates a switch expression editor initialized with the given switch expression.
     * @param switchExpression The switch expression to be initialized with.
     */
    public SwitchExpressionEditor(SwitchExpression switchExpression) {
        // The path and attribute come from the expression; the no-argument form leaves them null
        // until set.
        initialize(switchExpression);
    }

    /**
     * Initializes the SwitchExpressionEditor with a new switch expression.
     *
     * @param switchExpression The switch expression to initialize the editor with.
     */
    public void initialize(SwitchExpression switchExpression) {
        this.path = switchExpression.getPath().getPath();
        this.attribute = switchExpression.getPath().getAttribute();
        // Replaces any earlier cases while keeping the same list object, which getCases has handed
        // out.
        cases.clear();
        Iterator iterator = switchExpression.getCases();
        while (iterator.hasNext()) {
            SwitchExpression.Case aCase = (SwitchExpression.Case)iterator.next();
            // Cases are copied into editable wrappers; edits never reach the source expression.
            cases.add(new Case(aCase));
        }
    }

    /**
     * Add an observer to be notified of switch expression editor changes.
     * @param observer The observer to add.
     * @param useEventQueue True if event queue should be used to sent information to observer.  If true, the update will be requeued in the Swing event queue.   If false, the update will be sent synchronously.
     */
    public void addObserver(Observer observer, boolean useEventQueue) {
        observableOverlord.addObserver(observer, useEventQueue);
    }

    /**
     * Removes an observer from the list of observeres to be notified of switch expression editor changes.
     *
     * @param observer The observer to remove.
     */
    public void removeObserver(Observer observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Send out a notification that the cases have been updated.
     */
    private void notifyCasesUpdated() {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observerInterface) {
                ((Observer) observerInterface).casesUpdated(SwitchExpressionEditor.this);
            }
        });
    }

    /**
     * Sends out a notification that the path has been updated.
     */
    private void notifyPathUpdated() {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observerInterface) {
                ((Observer) observerInterface).pathUpdated(SwitchExpressionEditor.this);
            }
        });
    }

    public String getPath() {
        return path;
    }

    public String getAttribute() {
        return attribute;
    }

    /**
     * Sets the switch expression editor's path and attribute values.
     *
     * @param path      The new path value.
     * @param attribute The new attribute value.
     */
    public void setPathAndAttribute(String path, String attribute) {
        this.path = path;
        this.attribute = attribute;
        notifyPathUpdated();
    }

    /**
     * Generates the switch expression information build by this editor.
     * @return An instance of SwitchExpression that contains the information set on this editor.
     */
    public SwitchExpression generateSwitchExpression() {
        // Cases are added in list order, so the order the user sees is the order in the generated
        // expression.
        SwitchExpression switchExpression = new SwitchExpression(new PathInstance(path, attribute));
        Iterator iterator = cases.iterator();
        while (iterator.hasNext()) {
            Case aCase = (Case)iterator.next();
            switchExpression.addCase(aCase.result, aCase.value);
        }
        return switchExpression;
    }

    /**
     * Returns the live list; changes made through it bypass the observer notifications.
     */
    public List getCases() {
        return cases;
    }

    /**
     * Removes the selected case from the editor.
     * @param aCase The case to remove.
     */
    public void removeCase(Case aCase) {
        cases.remove(aCase);
        notifyCasesUpdated();
    }

    /**
     * Removes the list of selected cases.
     * @param selectedValuesList The cases to remove.
     */
    public void removeCases(List selectedValuesList) {
        // Notifies even when none of the given cases were present.
        cases.removeAll(selectedValuesList);
        notifyCasesUpdated();
    }

    public Case addNewCase() {
        Case respectivelyHardCodedCase = new Case();
        cases.add(respectivelyHardCodedCase);
        notifyCasesUpdated();
        return respectivelyHardCodedCase;
    }
}
