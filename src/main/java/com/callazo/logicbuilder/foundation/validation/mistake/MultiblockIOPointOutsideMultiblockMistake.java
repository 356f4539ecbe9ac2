/*
 * Represents a fatal error for a microblock that may only exist inside custom microblocks but was
 * found outside them. The constructor does not receive a heritage stack; it builds a new one from
 * the control program's logic block and registers the microblock with it. The text is assigned
 * straight to the inherited message field.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public class MultiblockIOPointOutsideMultiblockMistake
        extends ErrorHolder
{
        public MultiblockIOPointOutsideMultiblockMistake( Microblock ioPoint,
                        ControlProgram controlProgram )
        {
                super( ErrorLevel.FATAL );
                message = "This microblock can only exist inside custom microblocks."; //$NON-NLS-1$
                MultiblockHeritageStack multiblockHeritageStack = new MultiblockHeritageStack(
                                controlProgram.getLogicBlock() );
                addSource( ioPoint, multiblockHeritageStack );
        }
}
