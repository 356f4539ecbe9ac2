package com.callazo.green.core.repactions;

import com.callazo.green.core.database.DBDataType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a database-write alarm action inserts: the table and, per column, its name, data type and
 * value (field codes like $Report_Text$ are replaced before the action runs). It is kept as the
 * action's output text in JSON form:
 * {"tableName":"T","columns":[{"columnName":"C","dataType":"STRING","value":"v"},...]}
 */
public class JsonDbRaTemplate
{
    /**
     * One mapper is shared by all calls; an ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private String tableName;
    /**
     * Starts empty, so a new template writes "columns":[] and not null.
     */
    private List<Column> columns = new ArrayList<Column>();

    /** One column of the insert. */
    public static class Column
    {
        private String columnName;
        /**
         * Written and read by its enum constant name, e.g. "STRING".
         */
        private DBDataType dataType;
        private String value;

        /**
         * Jackson needs this no-argument constructor and the setters to read a column.
         */
        public Column()
        {
        }

        public Column(String columnName, DBDataType dataType, String value)
        {
            this.columnName = columnName;
            this.dataType = dataType;
            this.value = value;
        }

        public String getColumnName()
        {
            return columnName;
        }

        public void setColumnName(String columnName)
        {
            this.columnName = columnName;
        }

        public DBDataType getDataType()
        {
            return dataType;
        }

        public void setDataType(DBDataType dataType)
        {
            this.dataType = dataType;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public List<Column> getColumns()
    {
        // Returns the live list; changes show up in the template.
        return columns;
    }

    public void setColumns(List<Column> columns)
    {
        this.columns = columns;
    }

    /**
     * Reads a template from its JSON form.
     */
    public static JsonDbRaTemplate serializeRaDbWrite(String json) throws IOException
    {
        // Fails with an IOException on malformed JSON, on properties Jackson does not know, and on
        // an unknown dataType name.
        return mapper.readValue(json, JsonDbRaTemplate.class);
    }

    /**
     * Writes a template in its JSON form.
     */
    public static String deSerializeRaDbWrite(JsonDbRaTemplate template) throws IOException
    {
        // Writes through the getters, so tableName and columns are the property names.
        return mapper.writeValueAsString(template);
    }
}
