package com.callazo.addonsupport.logicbuilder.symbol;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgram;
import com.callazo.addonsupport.logicbuilder.listener.Listener;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Interface implemented by objects responsible for notifying interested parties when
 * logic from a logic panel is inserted into a control program.
 */
public interface LogicInsertedListener extends Listener
{
    /**
     * Method to call when logic is inserted. While you can safely store off references to this data
     * for later use in a writeAction, you any changes to objects in the logic symbol will not be
     * reflected in the control program.
     * <p>
     * You may ignore the insertion or make any changes to the microblocks by making calls into the
     * {@link ControlProgram}.
     *
     * @param symbol a handle to the symbol data that was inserted (live but immutable)
     * @param controlProgram a handle to the control program that the logic was inserted into
     * @param idMap map with keys equal to each microblock in the inserted symbol (even if not an included microblock)
     *              and values set to the microblocks that those key microblocks mapped to in the control program
     */
    void symbolInserted(@NotNull InsertedSymbol symbol,
                        @NotNull ControlProgram controlProgram,
                        @NotNull IdMap idMap);
}
