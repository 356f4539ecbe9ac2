/*
 * Turns stored ColumnDefinitions back into typed column objects by switching on their JDBC type
 * code. The single-definition methods choose the column class. The array methods run each
 * definition in a list through that choice, keep list order and can drop the table's
 * auto-incrementing column. The column classes built here take the definition through their
 * ColumnDefinition constructor, which adds nothing to a table.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods to create column types and columns from their definitions.
 */
public class ColumnFactory
{
    private ColumnFactory()
    {
    }

    public static SQLType<?> createTypeFromDefinition(ColumnDefinition def)
    {
        int sqlType = def.getSqlType();
        // The case chosen depends only on the JDBC type code: Types.TIMESTAMP gives the full date
        // column and Types.DATE the date-only one. Codes with no case, such as Types.DOUBLE or
        // Types.CHAR, fall to the default and throw.
        switch (sqlType)
        {
            case Types.BIT:
                return new BoolColumnImpl(def);

            case Types.SMALLINT:
                return new ShortColumnImpl(def);

            case Types.INTEGER:
                return new IntColumnImpl(def);

            case Types.BIGINT:
                return new LongColumnImpl(def);

            case Types.FLOAT:
                return new FloatColumnImpl(def);

            case Types.VARCHAR:
                return new StringColumnImpl(def);

            case Types.TIMESTAMP:
                return new DateColumnImpl(def);

            case Types.DATE:
                return new DateOnlyColumnImpl(def);

            case Types.BLOB:
                return new BlobColumnImpl(def);

            default:
                throw new IllegalArgumentException("Unsupported SQL Type was provided in ColumnDefinition!");
        }
    }

    public static Column<?> createColumnFromDefinition(ColumnDefinition def)
    {
        // Relies on the chosen class also being a Column; one that is not would throw
        // ClassCastException here.
        return (Column<?>)createTypeFromDefinition(def);
    }

    public static SQLType<?>[] createTypeArrayFromDefinitions(List<ColumnDefinition> columnDefinitionList, boolean includeAutoIncrement)
    {
        // Sized to the whole input, though skipping the auto-incrementing column can leave it one
        // entry short.
        List<SQLType<?>> results = new ArrayList<SQLType<?>>(columnDefinitionList.size());

        // Only the first definition's table is asked for its auto-incrementing column, so the list
        // is expected to come from one table. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ColumnDefinition autoIncrementing = columnDefinitionList.get(0).getTableDefinition().getAutoIncrementingColumn();
        for (ColumnDefinition columnDefinition : columnDefinitionList)
        {
            // For example, for [id (auto-increment), name, age] with includeAutoIncrement false,
            // id is skipped and the result holds the name and age types in that order; with true,
            // all three come back.
            if (!includeAutoIncrement && columnDefinition.equals(autoIncrementing))
            {
                continue;
            }
            results.add(ColumnFactory.createTypeFromDefinition(columnDefinition));
        }

        return results.toArray(new SQLType<?>[results.size()]);
    }

    public static Column<?>[] createColumnArrayFromDefinitions(List<ColumnDefinition> columnDefinitionList, boolean allowAutoIncrement)
    {
        List<Column<?>> results = new ArrayList<Column<?>>(columnDefinitionList.size());

        // Same lookup and same empty-list failure as createTypeArrayFromDefinitions.
        ColumnDefinition autoIncrementing = columnDefinitionList.get(0).getTableDefinition().getAutoIncrementingColumn();
        for (ColumnDefinition columnDefinition : columnDefinitionList)
        {
            // allowAutoIncrement works exactly like includeAutoIncrement above: false drops the
            // matching definition, true keeps every one.
            if (!allowAutoIncrement && columnDefinition.equals(autoIncrementing))
            {
                continue;
            }
            results.add(ColumnFactory.createColumnFromDefinition(columnDefinition));
        }

        return results.toArray(new Column<?>[results.size()]);
    }

}
