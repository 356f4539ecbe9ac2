/*
 * Represents a boolean table column as a SQL expression backed by a ColumnDefinition. A
 * TableSchema constructor registers a new definition in the schema's table, while the
 * ColumnDefinition constructor wraps an existing one, as ColumnFactory does for Types.BIT.
 * cloneForTable copies the column into another table. The column builds SET assignments from
 * another boolean expression or a Boolean literal, and ORDER BY terms through asc and desc.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.OrderByExpressionImpl;
import com.callazo.green.xdatabase.impl.SQLBoolImpl;
import com.callazo.green.xdatabase.impl.SQLBoolLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoolColumnImpl extends SQLBoolImpl implements BoolColumn, ColumnPrivate
{
    /**
     * Source of the column's name, type, length and nullability; replaced only on copies made by
     * cloneForTable.
     */
    private ColumnDefinition definition;

    public BoolColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public BoolColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Registers the column in the schema's table with length -1 and nullability taken from
        // allowNull; a schema that is not a TableSchemaImpl makes the cast fail.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, getSqlType(), -1, allowNull == AllowNull.TRUE);
    }

    public BoolColumnImpl(ColumnDefinition definition)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Registers nothing; the definition is used as given.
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
            // Shallow clone, so the copy starts out sharing this column's definition.
            BoolColumnImpl me = (BoolColumnImpl)clone();

            // A new definition with the same name, type, length and nullability is added to
            // tableDef and given only to the copy, leaving the original tied to its own table.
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
    public SetExpression set(@NotNull SQLType<Boolean> expression)
    {
        // The right-hand side is kept as given, so it can be another column or a computed boolean
        // expression rather than a constant.
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Boolean literal)
    {
        // A null Boolean is accepted and wrapped like any other value in SQLBoolLiteral.
        return new SetExpressionImpl(this, new SQLBoolLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc()
    {
        // The flag true means ascending; desc passes false.
        return new OrderByExpressionImpl(this, true);
    }

    @NotNull
    public OrderByExpression desc()
    {
        return new OrderByExpressionImpl(this, false);
    }

    @Override
    public String toString()
    {
        return "Boolean Column: " + getName();
    }
}
