/*
 * Finds labels in a logic block and wraps them for add-on callers, returning either all of them or
 * the group that shares one display name.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.LabelGroup;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.UnknownLabelGroupException;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.LogicBlock;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LabelHelper
{
    @NotNull
    public List<Label> getAllLabels(final ControlProgramContext cpContext, final LogicBlock logicBlock)
    {
        // Each call wraps every foundation label in a fresh LabelImpl, so calls do not share
        // wrappers. The returned list rejects modification by the caller.
        return Collections.unmodifiableList(
            ListUtil.convert(
                logicBlock.getLogicList().getLabels(),
                new ListUtil.Converter<com.callazo.logicbuilder.foundation.links.Label, Label>()
                {
                    @Override
                    public Label convert(com.callazo.logicbuilder.foundation.links.Label originalLabel)
                    {
                        return new LabelImpl(cpContext, logicBlock, originalLabel);
                    }
                })
        );
    }

    @NotNull
    public LabelGroup getLabelGroup(final ControlProgramContext cpContext, final LogicBlock logicBlock, final String name) throws UnknownLabelGroupException
    {
        List<com.callazo.logicbuilder.foundation.links.Label> matchingLabels = ListUtil.findAll(logicBlock.getLogicList().getLabels(), new ListUtil.Criteria<com.callazo.logicbuilder.foundation.links.Label>()
        {
            @Override
            public boolean matches(com.callazo.logicbuilder.foundation.links.Label label)
            {
                // Matching uses String.equals, so it is exact and case-sensitive: "Start" does not
                // find "start".
                return label.getDisplayName().equals(name);
            }
        });
        // An empty result is reported as UnknownLabelGroupException, so LabelGroupImpl never
        // receives an empty list.
        if (matchingLabels.isEmpty())throw new UnknownLabelGroupException("Cannot find label '" + name + "'");
        return new LabelGroupImpl(cpContext, logicBlock, matchingLabels);
    }
}
