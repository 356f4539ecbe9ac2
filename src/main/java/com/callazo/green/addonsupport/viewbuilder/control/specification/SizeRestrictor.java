package com.callazo.green.addonsupport.viewbuilder.control.specification;

import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;

/**
 * A size calculator that computes the minimum size an on-screen control can be re-sized to.
 *
 * @param <C> the class of immutable instance used as an argument when asking for a minimum size
 */
public interface SizeRestrictor <C extends ImmutableControlInstance>{

    /**
     * Returns the smallest size that the control can be re-sized to for the instance provided.
     * @param controlInstance the instance to use for calculation
     * @return the required minimum size.
     */
    @NotNull
    Dimension getMinimumSize(@NotNull C controlInstance);
}
