/*
 * Offers a fixed, sorted list of database types for a new database and starts on the default type.
 * buildChoiceList reads the supported names and the default name from DatabaseProperties. It wraps
 * each name in a DatabaseType, flagged as default when it matches, and sorts them ignoring case.
 * initialize picks the starting value from getChoices and hands it to initializeFromInternalValue.
 * validate then rejects any current choice the field does not contain, and canEnterAnyValue
 * forbids free text.
 */
package com.callazo.green.config.foundation.services.newdatabase.fields;

import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseTypeEditorField extends AbstractEnumerationEditorField<String, DatabaseTypeEditorField.DatabaseType>
{
    public DatabaseTypeEditorField(boolean enabled)
    {
        super(enabled);
    }

    /**
     * A choice whose value, database type and display text are all the same string.
     */
    public class DatabaseType implements EnumerationEditorField.EnumerationChoice<String>
    {
        private String type;
        /**
         * Only the two-argument constructor can set this, so choices from the create methods are
         * never default.
         */
        private boolean isDefault = false;

        public DatabaseType(String type)
        {
            this.type = type;
        }

        public DatabaseType(String type, boolean isDefault)
        {
            this.type = type;
            this.isDefault = isDefault;
        }

        public String getValue()
        {
            return type;
        }

        public boolean isDefault()
        {
            return isDefault;
        }

        public String getDatabaseType()
        {
            return type;
        }

        public String toString()
        {
            return type;
        }
    }

    public String toString()
    {
        return "Database Type: " + getValueOfCurrentChoice();
    }

    public void initialize(PropertiesEditor editor)
    {
        String originalValue = null;

        // Starting from the first choice, the loop keeps the last one flagged default. With none
        // flagged, the first sorted choice is used, and with no choices the value stays null.
        List<DatabaseType> choices = getChoices();
        if (!choices.isEmpty())
        {
            DatabaseProperties.getDefaultDatabaseName();

            DatabaseType defaultDatabaseType = choices.get(0);
            for (DatabaseType databaseType : choices)
            {
                if (databaseType.isDefault())
                {
                    defaultDatabaseType = databaseType;
                }
            }
            originalValue = defaultDatabaseType.getValue();
        }
        super.initializeFromInternalValue(originalValue, editor);
    }

    protected List<DatabaseType> buildChoiceList()
    {
        List<DatabaseType> databaseTypes = new ArrayList<DatabaseType>();

        List availableDatabaseTypes = DatabaseProperties.getSupportedDatabaseNames("new");
        String defaultDatabaseName = DatabaseProperties.getDefaultDatabaseName();
        for (Object availableDatabaseType : availableDatabaseTypes)
        {
            // The raw list is cast one element at a time, so a non-String entry throws
            // ClassCastException.
            String type = (String) availableDatabaseType;
            DatabaseType databaseType = new DatabaseType(type, type.equals(defaultDatabaseName));
            databaseTypes.add(databaseType);
        }
        // Case-insensitive order: the names "b", "A", "C" become "A", "b", "C".
        Collections.sort(databaseTypes, new Comparator<DatabaseType>()
        {
            public int compare(DatabaseType o1, DatabaseType o2)
            {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        });
        return databaseTypes;
    }

    protected EditorFieldError validate()
    {
        if (!containsChoice(getCurrentChoice()))
        {
            return new BasicEditorFieldError("Invalid choice");
        }
        return null;
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }

    /**
     * Both create methods build a non-default choice from the text and leave the check for an
     * unknown value to validate.
     */
    public DatabaseType createChoiceFromTextualValue(String value)
    {
        return new DatabaseType(value.toString());
    }

    public DatabaseType createChoiceFromInternalValue(String value)
    {
        return new DatabaseType(value.toString());
    }
}
