package com.callazo.green.addonsupport.access.value;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/**
 * Validates values and keeps the errors found.
 */
public interface Validator {
    boolean isValid(@Nullable String testValue);

    List<ErrorMessage> getErrors();
}
