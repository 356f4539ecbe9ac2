/*
 * Checks that a cancelable properties editor with one integer field refuses to finish while the
 * field holds a Fatal error, and saves once the value is fixed. Observers record each error status
 * change and each completion, so the test can check the order and number of notifications.
 */
package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.toolscommon.properties.foundation.fields.common.IntegerEditorField;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractCancelablePropertiesEditorTest {
    private static class PortEditor extends AbstractCancelablePropertiesEditor<IntegerEditorField> {
        /**
         * Accepts integers from 1 to 65535; the initial value 47808 is within range.
         */
        final IntegerEditorField port = new IntegerEditorField(true, "Port", 1, 65535);
        /**
         * Stays -1 until saveSettings runs, so the test can tell whether a save happened.
         */
        int saved = -1;

        PortEditor() {
            super(true);
            port.initialize("47808", this);
        }

        @Override
        protected boolean saveSettings() {
            saved = port.getNumericValue();
            return true;
        }
    }

    @Test
    void okIsRefusedWhileAFieldHasAFatalErrorAndSavesOnceItIsFixed() {
        PortEditor editor = new PortEditor();
        List<ErrorLevel> reported = new ArrayList<>();
        List<Boolean> completed = new ArrayList<>();
        editor.addPropertiesEditorObserver(new PropertiesEditor.PropertiesEditorObserver() {
            public void notificationErrorStatusChanged(ErrorLevel errorLevel) {
                reported.add(errorLevel);
            }

            public void notificationBusyStatusChanged(boolean isBusy) {
            }
        }, false);
        editor.addEditingCompleteObserver((EditingCompleteObserver<PortEditor>) (e, savedSettings) -> completed.add(savedSettings));

        editor.port.setValue("70000");
        assertEquals(ErrorLevel.Fatal, editor.getMostSevereError());
        // Refused because of the Fatal error: saveSettings is not called and no completion is
        // reported.
        assertFalse(editor.editingComplete(true));
        assertEquals(-1, editor.saved);

        editor.port.setValue("47809");
        assertTrue(editor.hasMadeChanges());
        assertTrue(editor.editingComplete(true));
        assertEquals(47809, editor.saved);
        // Only two status changes are reported, Fatal for the bad value and None after the fix;
        // the initial valid value reports nothing.
        assertEquals(List.of(ErrorLevel.Fatal, ErrorLevel.None), reported);
        assertEquals(List.of(true), completed);
    }
}
