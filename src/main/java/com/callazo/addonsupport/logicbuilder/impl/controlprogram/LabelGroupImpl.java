/*
 * Stands for every label in a block that shares one display name, as collected by
 * LabelHelper.getLabelGroup.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.LabelGroup;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.links.Label;

import java.util.List;

public class LabelGroupImpl implements LabelGroup
{
    private final ControlProgramContext cpContext;
    private final LogicBlock logicBlock;
    private final List<Label> labels;

    public LabelGroupImpl(ControlProgramContext cpContext, LogicBlock logicBlock, List<Label> labels)
    {
        this.logicBlock = logicBlock;
        this.cpContext = cpContext;
        this.labels = labels;
    }

    public int size()
    {
        return labels.size();
    }

    public void rename(String newName)
    {
        cpContext.verifyControlProgramIsEditable();
        // Renaming goes by name across the whole block, so the first label's display name stands
        // for the whole group. The list must not be empty, which getLabelGroup guarantees.
        cpContext.renameLabels(logicBlock, labels.get(0).getDisplayName(), newName);
    }
}
