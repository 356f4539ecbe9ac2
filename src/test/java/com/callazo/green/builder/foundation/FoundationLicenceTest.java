/*
 * Builds a Foundation with a stub observer and stub UI, with no licence set up, and records each
 * error type the observer receives. The constructor runs the licence check itself, so the asserts
 * follow it directly with no start call.
 */
package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The view builder core stops at its licence check: with no licence it reports an invalid
 * licence to its observer and builds none of its directors.
 */
class FoundationLicenceTest
{
    @Test
    void noLicenceStopsTheCore()
    {
        // Errors are collected in order, so the list assert also shows that the invalid licence is
        // reported exactly once.
        List<FoundationObserver.ErrorType> errors = new ArrayList<>();
        FoundationObserver observer = new FoundationObserver()
        {
            public void startUpComplete() { }
            public void shutdownComplete() { }
            public void aboutToShutDown() { }
            public void reportStartupError(String message, ErrorType type) { errors.add(type); }
        };
        // A minimal UI: no parent component, always agrees to shut down, ignores updates and uses
        // the US locale.
        BuilderUI ui = new BuilderUI()
        {
            public Component getParent() { return null; }
            public boolean shutdownInterface() { return true; }
            public void updateUI(Object obj) { }
            public Locale getDefaultLocale() { return Locale.US; }
        };

        Foundation foundation = new Foundation(ui, observer, new InternationalizationLord(), null, null);

        assertEquals(List.of(FoundationObserver.ErrorType.InvalidLicense), errors);
        // Null directors show that construction stopped at the licence check instead of building
        // them.
        assertNull(foundation.getViewDirector());
        assertNull(foundation.getViewLibrarian());
    }
}
