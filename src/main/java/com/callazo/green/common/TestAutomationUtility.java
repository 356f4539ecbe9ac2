package com.callazo.green.common;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;

/**
 * Labels components for automated UI tests: the label becomes the component's name and, for
 * accessible components, its accessible name, so a test robot can find it whatever language the
 * user interface is in.
 */
public class TestAutomationUtility
{
    private TestAutomationUtility()
    {
    }

    public static void addLabelForAutomatedTesting(Component component, String label)
    {
        // Null arguments are ignored, so callers need not check them.
        if (component == null || label == null)
            return;
        // Replaces any name the component already had.
        component.setName(label);
        if (component instanceof Accessible)
        {
            AccessibleContext context = ((Accessible) component).getAccessibleContext();
            // A component can return a null context, so this is checked before use.
            if (context != null)
                context.setAccessibleName(label);
        }
    }
}
