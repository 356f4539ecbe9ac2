package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.view.View;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Holds the activities of the association editor and enables each one from the editor's current
 * state and the activity's rules. A rules element lists conditions in "must-have" and
 * "must-not-have" children; an activity is enabled when every must-have condition holds and no
 * must-not-have condition does. The conditions are: view-opened, image-loaded, image-dithered,
 * document-modified, association-selected, association-at-point, current-color-ignored,
 * node-selected and node-has-color. An unknown condition never holds.
 */
public abstract class ActivityWarehouse implements ViewObserver, SelectionObserver, ImageAssociationOverlordObserver,
        ImageAssociationObserver, AssociationalObjectSelectionObserver
{
    public static final String MUST_HAVE = "must-have";
    public static final String MUST_NOT_HAVE = "must-not-have";

    private final List<Activity> activities = new ArrayList<Activity>();

    private boolean viewOpened;
    private boolean imageLoaded;
    private boolean documentModified;
    private boolean associationSelected;
    private boolean associationAtPoint;
    private boolean currentColorIgnored;
    private boolean nodeSelected;
    private boolean nodeHasColor;
    /**
     * While true, the state fields are still updated but setEnabled is not called.
     */
    private boolean disabled;

    /**
     * Whether the source image of the open map is dithered.
     */
    public abstract boolean isOriginalImageDithered();

    /**
     * Adds the activity and sets its enabled state; an activity already held is not added again.
     *
     * @return false when the activity was already held
     */
    public boolean add(Activity activity)
    {
        // Uses the activity's equals to decide whether it is already held.
        if (activities.contains(activity))
            return false;
        activities.add(activity);
        // While disabled, the new activity's state is left as it is until
        // temporarilyDisable(false).
        if (!disabled)
            activity.setEnabled(isEnabled(activity.getEnableRulesElement()));
        return true;
    }

    public boolean remove(Activity activity)
    {
        // A removed activity keeps the enabled state it last received.
        return activities.remove(activity);
    }

    /**
     * While disabled, state changes are recorded but no activity is enabled or disabled; turning it
     * off applies the state reached meanwhile.
     */
    public void temporarilyDisable(boolean disable)
    {
        disabled = disable;
        if (!disable)
            enableAppropriatly();
    }

    public void enableAppropriatly()
    {
        if (disabled)
            return;
        // Loops over a copy, so setEnabled may add or remove activities without a
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<Activity>(activities))
        {
            activity.setEnabled(isEnabled(activity.getEnableRulesElement()));
        }
    }

    private boolean isEnabled(Element rules)
    {
        if (rules == null)
            return true;
        // Conditions are checked in order and the first failing one decides; children with other
        // names are skipped, and no children means enabled.
        for (Object child : rules.getChildren())
        {
            Element rule = (Element) child;
            // Surrounding whitespace in the XML text does not matter.
            boolean holds = holds(rule.getTextTrim());
            if (MUST_HAVE.equals(rule.getName()) && !holds)
                return false;
            if (MUST_NOT_HAVE.equals(rule.getName()) && holds)
                return false;
        }
        return true;
    }

    private boolean holds(String condition)
    {
        switch (condition)
        {
            case "view-opened": return viewOpened;
            case "image-loaded": return imageLoaded;
            // The dithered check is asked only once an image is loaded.
            case "image-dithered": return imageLoaded && isOriginalImageDithered();
            case "document-modified": return documentModified;
            case "association-selected": return associationSelected;
            case "association-at-point": return associationAtPoint;
            case "current-color-ignored": return currentColorIgnored;
            case "node-selected": return nodeSelected;
            case "node-has-color": return nodeHasColor;
            default:
                // A misspelt condition counts as false, so under must-have it disables the
                // activity and under must-not-have it has no effect.
                System.out.println("Unknown activity condition: " + condition);
                return false;
        }
    }

    public void setCurrentDocumentModified(boolean modified)
    {
        documentModified = modified;
        enableAppropriatly();
    }

    public void setAssociationExistsAtCurrentPoint(boolean exists)
    {
        associationAtPoint = exists;
        enableAppropriatly();
    }

    public void ignoreCurrentColor(boolean ignored)
    {
        currentColorIgnored = ignored;
        enableAppropriatly();
    }

    public void activeViewChanged(View view)
    {
        viewOpened = view != null;
        enableAppropriatly();
    }

    public void viewOpened(View view)
    {
        viewOpened = true;
        enableAppropriatly();
    }

    public void viewClosed(View view)
    {
        // viewOpened stays true here; only activeViewChanged(null) clears it.
        enableAppropriatly();
    }

    public void viewSaved(View view)
    {
        // Saving clears the modified flag that association changes set.
        documentModified = false;
        enableAppropriatly();
    }

    public void selectionChanged(ImageAssociation association, Object source)
    {
        associationSelected = association != null;
        enableAppropriatly();
    }

    public void imageChanged()
    {
        imageLoaded = true;
        enableAppropriatly();
    }

    public void associationMapChanged()
    {
        enableAppropriatly();
    }

    public void associationCreated(ImageAssociation association, Object createdBy)
    {
        documentModified = true;
        enableAppropriatly();
    }

    public void associationRemoved(ImageAssociation association, Object removedBy)
    {
        documentModified = true;
        enableAppropriatly();
    }

    public void associationModified(ImageAssociation association, Object changedBy, ImageAssociationModificationHint hint)
    {
        documentModified = true;
        enableAppropriatly();
    }

    public void allAssociationsRemoved(Object removedBy)
    {
        documentModified = true;
        // Nothing can stay selected once every association is gone.
        associationSelected = false;
        enableAppropriatly();
    }

    public void selectedChanged(boolean hasSelection, boolean selectionHasColor)
    {
        nodeSelected = hasSelection;
        nodeHasColor = selectionHasColor;
        enableAppropriatly();
    }
}
