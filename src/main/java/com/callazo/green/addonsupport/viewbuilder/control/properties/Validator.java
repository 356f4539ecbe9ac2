package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// returns a result without error if everything went well, otherwise a result describing the problem.
public interface Validator<C extends ImmutableControlInstance>
{
    /**
     * propertyValue may be null; implementations must return a result rather than throw.
     */
    @NotNull ValidationResult validate(@Nullable String propertyValue, @NotNull C controlInstance, @NotNull ResourceLookup resourceLookup);
}
