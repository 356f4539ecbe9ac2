/*
 * Adapts LinkResultsDialog's highlight callback to the selection service. Each request selects the
 * given object within the block's logic list, passing along the selection lord, editor interaction
 * and changedBy value fixed at construction.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.swing.LinkResultsDialog;

public class SimulatorSelectionHighlighter
        implements LinkResultsDialog.SelectionHighlighter
{
    private SelectionLord selectionLord;
    private EditorInteraction editorInteraction;
    /**
     * An opaque value forwarded unchanged with every selection request.
     */
    private Object changedBy;
    private SelectionService selectionService;

    public SimulatorSelectionHighlighter(SelectionLord selectionLord, SelectionService selectionService, EditorInteraction editorInteraction, Object changedBy)
    {
        this.selectionService = selectionService;
        this.selectionLord = selectionLord;
        this.editorInteraction = editorInteraction;
        this.changedBy = changedBy;
    }

    /**
     * logicBlock must be non-null, because its logic list is read to scope the selection.
     */
    public void highlight(Boundable boundedObject, LogicBlock logicBlock)
    {
        selectionService.selectObject(boundedObject, logicBlock.getLogicList(), selectionLord, editorInteraction, changedBy);
    }
}
