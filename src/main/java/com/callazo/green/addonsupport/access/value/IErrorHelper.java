/*
 * Gathers validation messages: adds one or many, sets one, returns them all, or clears them.
 */
package com.callazo.green.addonsupport.access.value;

import java.util.List;

/**
 * Collects validation errors.
 */
public interface IErrorHelper {
    void addError(ErrorMessage error);

    void setError(ErrorMessage error);

    void addErrors(List<ErrorMessage> list);

    List<ErrorMessage> getErrors();

    void clearErrors();
}
