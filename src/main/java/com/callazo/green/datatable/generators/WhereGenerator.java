/*
 * Contract for a where component that exposes its definition and decides whether it applies to a
 * location and operator.
 */
package com.callazo.green.datatable.generators;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Operator;

import org.jetbrains.annotations.NotNull;

public interface WhereGenerator {
    @NotNull
    WhereGeneratorDefinition getDefinition();
    boolean appliesToLocation(@NotNull Location location, @NotNull Operator operator);
}
