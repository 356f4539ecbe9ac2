/*
 * Describes one problem found in a control program: a message, a severity, the microblocks, labels
 * and wires it concerns, and the Logic they sit on.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Error {
    @NotNull
    String getMessage();

    /**
     * Severity is one of the two ErrorSeverity constants.
     */
    @NotNull
    ErrorSeverity getSeverity();

    /**
     * The three item lists are marked non-null, so an error that names no item of a kind gives an
     * empty list, not null.
     */
    @NotNull
    List<Microblock> getMicroblocks();

    @NotNull
    List<Label> getLabels();

    @NotNull
    List<Wire> getWires();

    /**
     * @return the logic the error was found on
     */
    @NotNull
    Logic getLogic();
}
