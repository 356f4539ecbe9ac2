/*
 * Supplies empty implementations of the LogicListVisitorWithMultiblocks callbacks, each of which
 * also receives a LogicList alongside the element, so a subclass overrides only the callbacks it
 * needs.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.LogicListVisitorWithMultiblocks;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * The class is not abstract, so it can also be instantiated directly as a visitor that does
 * nothing.
 */
public class LogicListVisitorWithMultiblocksAdapter implements LogicListVisitorWithMultiblocks {
    @Override
    public void visitingMicroblock(LogicList logicList, Microblock microblock) {

    }

    @Override
    public void visitingWire(LogicList logicList, Wire wire) {

    }

    @Override
    public void visitingLabel(LogicList logicList, Label label) {

    }

    @Override
    public void visitingFigure(LogicList logicList, Figure figure) {

    }
}
