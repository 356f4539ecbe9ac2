package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The database port fields of a new system: a port from 1 to 65535 (or blank) while the server
 * connection is validated; a port field follows another one until the user types its own value.
 */
class DatabasePortEditorFieldTest {

    /** Whether the server connection is to be validated, as the database server field tells it. */
    private static class ServerInfo implements DatabaseServerEditorField.NeedsDatabaseServerInformation {
        /**
         * Changed by the test; the field learns of a change only when the listeners are fired.
         */
        boolean validate = true;
        final List<EditorField.EditorFieldValueChangeObserver> listeners = new ArrayList<>();

        public boolean needsDatabaseServerConnectionValidation() { return validate; }

        public void addNeedsDatabaseServerConnectionValidationChangeListener(EditorField.EditorFieldValueChangeObserver o) { listeners.add(o); }
    }

    @Test
    void portRangeIsCheckedOnlyWhileTheServerConnectionIsValidated() {
        ServerInfo info = new ServerInfo();
        DatabasePortEditorField port = new DatabasePortEditorField(true);
        port.initialize("5432", new BasicPropertiesEditor<>(true), info);
        assertTrue(port.isValid());

        port.setValue("0");
        assertEquals("Must be between 1 and 65535", port.getError().getMessage());
        port.setValue("65536");
        assertFalse(port.isValid());
        port.setValue("");
        assertTrue(port.isValid());

        // A non-number fails while validation is on.
        port.setValue("x");
        assertFalse(port.isValid());
        info.validate = false;
        // Changing the flag alone does not re-check the field; the listeners must be fired.
        info.listeners.forEach(EditorField.EditorFieldValueChangeObserver::valueChanged);
        assertTrue(port.isValid());
    }

    @Test
    void aPortFollowsAnotherUntilTheUserTypesItsOwn() {
        ServerInfo info = new ServerInfo();
        BasicPropertiesEditor<EditorField> editor = new BasicPropertiesEditor<>(true);
        DatabasePortEditorField core = new DatabasePortEditorField(true);
        DatabasePortEditorField trend = new DatabasePortEditorField(true);
        core.initialize("5432", editor, info);
        trend.initialize("5432", editor, info);
        // The trend port copies every later core value until the user sets its own.
        trend.synchronizeWith(core);

        core.setValue("5433");
        assertEquals("5433", trend.getValue());

        // Setting the trend port itself ends the link, so the next core change is not copied.
        trend.setValue("6000");
        core.setValue("5434");
        assertEquals("6000", trend.getValue());
    }
}
