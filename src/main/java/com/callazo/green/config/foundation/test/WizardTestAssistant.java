/*
 * Tracks a wizard under test: every step set as current is also appended to a history, so tests
 * can check the current step's class and the full sequence of steps visited. Checks compare exact
 * runtime classes, so a subclass does not match. Failures throw RuntimeException with a numbered
 * listing from dumpSteps.
 */
package com.callazo.green.config.foundation.test;

import com.callazo.green.common.foundation.WizardFoundationStep;

import java.util.ArrayList;
import java.util.List;

public class WizardTestAssistant
{
    private WizardFoundationStep currentStep;
    private List<WizardFoundationStep> steps = new ArrayList<WizardFoundationStep>();

    public WizardFoundationStep getCurrentStep()
    {
        return currentStep;
    }

    public void setCurrentStep(WizardFoundationStep value)
    {
        // Setting the same step twice records it twice in the history.
        currentStep = value;
        steps.add(value);
    }

    public void next()
    {
        // Delegates to the current step, which must have been set first.
        currentStep.next();
    }

    public boolean isCurrentStep(Class<? extends WizardFoundationStep> requiredClass)
    {
        if (currentStep == null) return false;
        return currentStep.getClass().equals(requiredClass);
    }

    public void ensureIsCurrentStep(Class<? extends WizardFoundationStep> requiredClass)
    {
        if (currentStep == null) throw new RuntimeException("Expected class '" + requiredClass + "' but there's no current step.");
        if (!isCurrentStep(requiredClass)) throw new RuntimeException("Expected class '" + requiredClass + "' but found '" + currentStep.getClass() + "'");
    }

    public void ensureStepOrder(Class<? extends WizardFoundationStep>... requiredClasses)
    {
        // Make sure our steps match the order and types specified...

        WizardFoundationStep step;
        Class<? extends WizardFoundationStep> requiredClass;
        int index;

        // Compares position by position up to the shorter of the two lists, so a wrong class is
        // reported at its index before any length mismatch.
        for (index = 0; index < requiredClasses.length && index < steps.size(); ++index)
        {
            step = steps.get(index);
            requiredClass = requiredClasses[index];
            if (step.getClass() != requiredClass) throw new RuntimeException("Expected '" + requiredClass + "' at index " + index + " but found " + step.getClass() + "\n" + dumpSteps());
        }

        // Example: history [A, B] against required (A, B, C) passes the loop but fails here,
        // listing both sequences.
        if (requiredClasses.length != steps.size()) throw new RuntimeException("Expected:\n" + dumpSteps(requiredClasses) + "\n\nbut found:\n" + dumpSteps());
    }

    /**
     * Static so the expected classes can be listed in the same "index = name" format as the
     * recorded history.
     */
    public static String dumpSteps(Class<? extends WizardFoundationStep>... requiredClasses)
    {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < requiredClasses.length; ++index)
        {
            Class<? extends WizardFoundationStep> requiredClass = requiredClasses[index];
            sb.append(index).append(" = ").append(requiredClass.getName()).append('\n');
        }
        return sb.toString();
    }

    public String dumpSteps()
    {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < steps.size(); ++index)
        {
            WizardFoundationStep step = steps.get(index);
            sb.append(index).append(" = ").append(step.getClass().getName()).append('\n');
        }
        return sb.toString();
    }
}
