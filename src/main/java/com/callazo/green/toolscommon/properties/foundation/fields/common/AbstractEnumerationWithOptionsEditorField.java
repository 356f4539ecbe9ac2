/*
 * Narrows the choices of an enumeration field to the common ones, keeping the current choice
 * listed even when it is not common, whenever showingOnlyCommon is set, and lists all choices
 * otherwise. Calling showOnlyCommon with a new state flips the flag and calls
 * visibleChoicesHaveChanged on every registered options UI, so each UI re-reads getChoices.
 * getAllChoices always bypasses the filter.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An enumeration field whose list can be narrowed to its common choices; it starts showing only the
 * common ones. The chosen choice stays listed even when it is not common.
 */
public abstract class AbstractEnumerationWithOptionsEditorField<V, C extends EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice<V>>
        extends AbstractEnumerationEditorField<V, C> implements EnumerationWithOptionsEditorField<V, C>
{
    /**
     * A copy-on-write list lets a UI add or remove itself while showOnlyCommon is looping over the
     * UIs, without breaking that loop.
     */
    private final List<EnumerationWithOptionsEditorFieldUI> optionsUIs = new CopyOnWriteArrayList<EnumerationWithOptionsEditorFieldUI>();
    private boolean showingOnlyCommon = true;

    protected AbstractEnumerationWithOptionsEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    /**
     * @return all choices, common or not
     */
    public List<C> getAllChoices()
    {
        return super.getChoices();
    }

    public List<C> getChoices()
    {
        List<C> all = super.getChoices();
        if (!showingOnlyCommon)
            return all;
        // Example: choices A (common), B (not common) and C (common) with B current give [A, B,
        // C]; with A current they give [A, C]. The current choice is matched by identity (==), not
        // equals.
        List<C> common = new ArrayList<C>();
        C current = getCurrentChoice();
        for (C choice : all)
            if (choice.isCommon() || choice == current)
                common.add(choice);
        return common;
    }

    public void addEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI ui)
    {
        if (ui != null && !optionsUIs.contains(ui))
            optionsUIs.add(ui);
    }

    public void removeEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI ui)
    {
        optionsUIs.remove(ui);
    }

    public boolean isShowingOnlyCommon()
    {
        return showingOnlyCommon;
    }

    public void showOnlyCommon(boolean showOnlyCommon)
    {
        // Returning early means UIs are only told about a real change of state.
        if (showingOnlyCommon == showOnlyCommon)
            return;
        showingOnlyCommon = showOnlyCommon;
        for (EnumerationWithOptionsEditorFieldUI ui : optionsUIs)
            ui.visibleChoicesHaveChanged();
    }

    public void cleanup()
    {
        // The options UIs are dropped before the base class cleans up.
        optionsUIs.clear();
        super.cleanup();
    }
}
