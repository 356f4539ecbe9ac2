package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MoveEditor;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

/**
 * Move editor with a public constructor so that it can be created and extended directly.
 */
public class DirectMoveEditor extends MoveEditor {

    public DirectMoveEditor(MoveService moveService,
                            LogicList destinationList,
                            UndoList undoList,
                            LogicList moveList,
                            EditorInteraction interaction,
                            Modifiable modifiable) {
        super(moveService, destinationList, undoList, moveList, interaction, modifiable);
    }

    /**
     * In the case where we have nothing at the time, we can't snap at all.
     * <p>
     * In other cases, we will do a snap if we are moving any
     * type of item where snapping makes sense.
     */
    @Override
    protected boolean initializeSnapToGrid() {
        // With an empty move list there is nothing to align, so grid snapping is off.
        return !moveList.containsNoLogicItems();
    }
}
