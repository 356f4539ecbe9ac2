package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

/**
 * Keeps the "metric" check box in step with the metric flag of the value set the active view
 * shows.
 */
public class MetricOption extends BasicSynchronizationGroup implements ActiveControlProgramObserver
{
    private boolean metric = false;

    /**
     * Pushes the current state to the check boxes once the menus exist.
     */
    public void postInitialize()
    {
        // Boolean.TRUE is the selection ID that controlProgramActivated also uses, so startup and
        // later changes reach the same check boxes.
        notifySelectionChange(Boolean.TRUE, metric);
    }

    public boolean isMetric()
    {
        return metric;
    }

    public void availableControlProgramsChanged()
    {
        // nothing to do
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        // No active view, or a view without a value set, counts as not metric.
        ValueSetIdentifier valueSetIdentifier = controlProgramViewInfo == null ? null : controlProgramViewInfo.getValueSetIdentifier();
        boolean isMetric = valueSetIdentifier != null && valueSetIdentifier.isMetric();
        // Only a real change is pushed, so activating a view with the same flag sends nothing to
        // the check boxes.
        if (isMetric != metric)
            notifySelectionChange(Boolean.TRUE, isMetric);
    }

    public void notifySelectionChange(Object selectionID, boolean isSelected)
    {
        // The field is set before super notifies, so anything reading isMetric during the
        // notification sees the new value.
        metric = isSelected;
        super.notifySelectionChange(selectionID, isSelected);
    }
}
