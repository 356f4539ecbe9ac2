/*
 * Gives each LogicListVisitor callback shown here an empty body, so a subclass overrides only the
 * element kinds it handles (microblocks, wires, labels or figures) and silently ignores the rest.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitor;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public class LogicListVisitorAdapter implements LogicListVisitor
{
    public void visitingMicroblock(Microblock microblock)
    {
    }

    public void visitingWire(Wire wire)
    {
    }

    public void visitingLabel(Label label)
    {
    }

    public void visitingFigure(Figure figure)
    {
    }
}
