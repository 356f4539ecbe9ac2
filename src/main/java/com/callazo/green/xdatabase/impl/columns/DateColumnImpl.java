/*
 * Represents a date-and-time table column as a SQL expression backed by a ColumnDefinition stored
 * as Types.TIMESTAMP, the code ColumnFactory maps back to this class. Built from a TableSchema, it
 * adds a new definition to that schema's table. Built from a ColumnDefinition, it wraps an
 * existing one. cloneForTable copies it into another table. It builds SET assignments from a Date
 * expression or a Date literal, and ORDER BY terms through asc and desc.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.DateColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.OrderByExpressionImpl;
import com.callazo.green.xdatabase.impl.SQLDateImpl;
import com.callazo.green.xdatabase.impl.SQLDateLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.Types;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateColumnImpl extends SQLDateImpl implements DateColumn, ColumnPrivate
{
    /**
     * Holds the column's name, type, length and nullability; getName and cloneForTable read from
     * it.
     */
    private ColumnDefinition definition;

    public DateColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public DateColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Types.TIMESTAMP is fixed here rather than read from getSqlType, so the stored code is
        // the one ColumnFactory turns back into a DateColumnImpl. Length is -1, and the schema
        // must be a TableSchemaImpl or the cast fails.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, Types.TIMESTAMP, -1, allowNull == AllowNull.TRUE);
    }

    public DateColumnImpl(ColumnDefinition definition)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Wraps an existing definition without adding anything to a table.
        this.definition = definition;
    }

    @Override
    public ColumnDefinition getDefinition()
    {
        return definition;
    }

    @Override
    public ColumnPrivate cloneForTable(TableDefinition tableDef)
    {
        try
        {
            // The shallow clone shares the definition until the next line replaces it.
            DateColumnImpl me = (DateColumnImpl)clone();

            // Copies name, type, length and nullability into a new definition added to tableDef,
            // so the copy belongs to that table while the original is untouched.
            me.definition = tableDef.addColumn(definition.getName(), definition.getSqlType(), definition.getLength(), definition.doesAllowNull());

            return me;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Cannot clone column");
        }
    }

    @Override
    @NotNull
    public String getName()
    {
        return definition.getName();
    }

    @NotNull
    public SetExpression set(@NotNull SQLType<Date> expression)
    {
        // Any Date-typed expression, such as another date column, is stored unchanged as the
        // assigned value.
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Date literal)
    {
        // Always builds a full SQLDateLiteral, null included; DateOnlyColumnImpl instead goes
        // through getLiteral.
        return new SetExpressionImpl(this, new SQLDateLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc()
    {
        return new OrderByExpressionImpl(this, true);
    }

    @NotNull
    public OrderByExpression desc()
    {
        // false marks descending; asc passes true.
        return new OrderByExpressionImpl(this, false);
    }

    @Override
    public String toString()
    {
        return "Date Column: " + getName();
    }
}
