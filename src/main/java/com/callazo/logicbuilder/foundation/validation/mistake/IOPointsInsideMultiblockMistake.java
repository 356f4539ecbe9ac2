/*
 * Represents a fatal error for a microblock placed inside a custom microblock. The constructor
 * passes fixed English text to ErrorHolder. It then registers the offending microblock, with the
 * heritage stack that locates it, as the error's source.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public class IOPointsInsideMultiblockMistake extends ErrorHolder
{
                public IOPointsInsideMultiblockMistake( Microblock multiblockMB,
                                MultiblockHeritageStack heritageStack )
                {
                                super( "This microblock is not allowed inside custom microblocks", //$NON-NLS-1$
                                                                ErrorLevel.FATAL );
                                addSource( multiblockMB, heritageStack );
  }
}
