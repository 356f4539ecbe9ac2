/*
 * Represents a floating-point table column as a numeric SQL expression, with Types.FLOAT passed to
 * the SQLNumberImpl base by both constructors. The TableSchema constructor adds a new definition
 * to the schema's table. The ColumnDefinition constructor, used by ColumnFactory for Types.FLOAT,
 * wraps an existing one. cloneForTable copies the definition into another table. It builds SET
 * assignments from a numeric expression or a Number literal, and ORDER BY terms through asc and
 * desc.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.OrderByExpressionImpl;
import com.callazo.green.xdatabase.impl.SQLNumberImpl;
import com.callazo.green.xdatabase.impl.SQLNumberLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.sql.Types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloatColumnImpl extends SQLNumberImpl implements FloatColumn, ColumnPrivate
{
    /**
     * Holds name, type, length and nullability; getName reads from it, and cloneForTable swaps it
     * on the copy.
     */
    private ColumnDefinition definition;

    public FloatColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public FloatColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        // super runs first, so getSqlType on the next line is read after the base has received
        // Types.FLOAT.
        super(SQLTypeImpl.Type.COLUMN, Types.FLOAT);
        // Registers the column with length -1; a schema that is not a TableSchemaImpl throws
        // ClassCastException.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, getSqlType(), -1, allowNull == AllowNull.TRUE);
    }

    public FloatColumnImpl(ColumnDefinition definition)
    {
        // The base gets Types.FLOAT whatever code the given definition holds, and nothing is added
        // to a table.
        super(SQLTypeImpl.Type.COLUMN, Types.FLOAT);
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
            // The shallow clone shares this column's definition until the next line replaces it.
            FloatColumnImpl me = (FloatColumnImpl)clone();

            // The copy gets a new definition in tableDef with the same name, type, length and
            // nullability, leaving the original column unchanged.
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
    public SetExpression set(@NotNull SQLType<Number> expression)
    {
        // Any SQLType<Number> is accepted, so the value can be another numeric column or an
        // arithmetic expression.
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Number literal)
    {
        // Accepts any Number subclass or null and wraps it in SQLNumberLiteral; nothing here
        // checks that it is a floating-point value.
        return new SetExpressionImpl(this, new SQLNumberLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc()
    {
        return new OrderByExpressionImpl(this, true);
    }

    @NotNull
    public OrderByExpression desc()
    {
        // false selects descending order; asc passes true.
        return new OrderByExpressionImpl(this, false);
    }

    @Override
    public String toString()
    {
        return "Float Column: " + getName();
    }
}
