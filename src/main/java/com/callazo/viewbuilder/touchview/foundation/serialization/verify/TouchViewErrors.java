/*
 * Collects validation Error objects in a mutable list behind the ErrorsHolder interface, either
 * appended unconditionally or through ListUtil.addIfUnique. Errors stay in the list until clear is
 * called.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.verify;

import com.callazo.green.builder.foundation.interaction.Error;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.common.foundation.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TouchViewErrors implements ErrorsHolder {
    List<Error> errors;

    public TouchViewErrors() {
        errors = new ArrayList<>();
    }

    @Override
    public List<Error> getErrors() {
        // Returns the field itself, so changes a caller makes to this list change the holder's
        // contents.
        return errors;
    }

    @Override
    public void addError(Error error) {
        errors.add(error);
    }

    @Override
    public void addIfUniqueError(Error error) {
        ListUtil.addIfUnique(errors, error);
    }

    @Override
    public void clear() {
        errors.clear();
    }

    @Override
    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
