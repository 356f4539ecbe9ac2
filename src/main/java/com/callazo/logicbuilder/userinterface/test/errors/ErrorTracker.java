package com.callazo.logicbuilder.userinterface.test.errors;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the latest background-validation results of every control program, so test scripts can
 * ask which errors are currently reported.
 */
public class ErrorTracker implements ValidationResultsObserver {
    /**
     * Keeps programs in first-report order. Reporting again keeps a program's place; removing it
     * and then reporting again moves it to the end.
     */
    private final Map<ControlProgram, ErrorList> errorsByControlProgram = new LinkedHashMap<>();

    /**
     * Synchronized with getErrors because background validation reports while scripts read. A null
     * or empty list removes the program, so only programs with errors stay.
     */
    public synchronized void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram) {
        if (errorList == null || errorList.isEmpty())
            errorsByControlProgram.remove(controlProgram);
        else
            errorsByControlProgram.put(controlProgram, errorList);
    }

    public void validationCanceled() {
        // the previous results stay valid
    }

    /**
     * @return the current errors of all programs, with messages in the given language
     */
    public synchronized List<Error> getErrors(Locale locale) {
        List<Error> errors = new ArrayList<>();
        for (Map.Entry<ControlProgram, ErrorList> entry : errorsByControlProgram.entrySet()) {
            ControlProgram controlProgram = entry.getKey();
            // A null program, or one without a file, gets an empty name.
            String name = controlProgram == null || controlProgram.getFile() == null ? "" : controlProgram.getFile().getName();
            for (Iterator<ErrorHolder> iterator = entry.getValue().iterator(); iterator.hasNext();) {
                ErrorHolder errorHolder = iterator.next();
                errors.add(new Error(name, String.valueOf(errorHolder.getErrorLevel()), errorHolder.getMessage(locale)));
            }
        }
        return errors;
    }
}
