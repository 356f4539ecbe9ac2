/*
 * Reports, as a warning, a label, microblock or wire that is not on the grid. Each constructor
 * passes fixed text naming the item kind and calls addSource with that item and its heritage
 * stack. getMessage ignores that text and the locale, and reads the first source's bounds to say
 * where the item sits.
 */
package com.callazo.logicbuilder.foundation.validation.mistake;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.awt.Point;
import java.util.Locale;

public class LogicItemNotOnGridMistake extends ErrorHolder
{
                public LogicItemNotOnGridMistake( Label label,
                                MultiblockHeritageStack heritageStack )
                {
                                super( "Internal error. Label not on grid.", ErrorLevel.WARNING );
                                addSource( label, heritageStack );
                }

                public LogicItemNotOnGridMistake( Microblock microblock,
                                MultiblockHeritageStack heritageStack )
                {
                                super( "Internal error. Microblock not on grid.", ErrorLevel.WARNING );
                                addSource( microblock, heritageStack );
                }

                public LogicItemNotOnGridMistake( Wire wire,
                                MultiblockHeritageStack heritageStack )
                {
                                super( "Internal error. Wire not on grid.", ErrorLevel.WARNING );
                                addSource( wire, heritageStack );
                }

                public String getMessage( Locale locale )
                {
                                // Every constructor adds its item as a source before this can run.
                                // The top-left of its bounds is reported, so bounds at (13, 47)
                                // give "Item not on the grid! (13, 47)".
                                Highlightable h = getFirstSource();
                                Point location = h.getBounds().getLocation();
                                return "Item not on the grid! (" + location.x + ", " + location.y
                                                + ")";
                }

        }
