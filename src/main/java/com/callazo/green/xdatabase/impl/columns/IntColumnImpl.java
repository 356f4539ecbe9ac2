/*
 * Represents an integer table column as a numeric SQL expression, with Types.INTEGER given to the
 * SQLNumberImpl base by both constructors. Built from a TableSchema, it adds a new definition to
 * that schema's table. Built from a ColumnDefinition, as ColumnFactory does for Types.INTEGER, it
 * wraps an existing one. cloneForTable copies it into another table. It builds SET assignments
 * from a numeric expression or a Number literal, and ORDER BY terms through asc and desc.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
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

public class IntColumnImpl extends SQLNumberImpl implements IntColumn, ColumnPrivate
{
    /**
     * Source of name, type, length and nullability; replaced only on copies made by cloneForTable.
     */
    private ColumnDefinition definition;

    public IntColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public IntColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        // The base receives Types.INTEGER before getSqlType is read on the next line.
        super(SQLTypeImpl.Type.COLUMN, Types.INTEGER);
        // Registers the column with length -1 and nullability from allowNull; the schema must be a
        // TableSchemaImpl or the cast fails.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, getSqlType(), -1, allowNull == AllowNull.TRUE);
    }

    public IntColumnImpl(ColumnDefinition definition)
    {
        // Types.INTEGER is fixed regardless of the definition's own code, and no table is changed.
        super(SQLTypeImpl.Type.COLUMN, Types.INTEGER);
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
            // Shallow clone, so the copy begins sharing the original's definition.
            IntColumnImpl me = (IntColumnImpl)clone();

            // A fresh definition with the same name, type, length and nullability is added to
            // tableDef for the copy only.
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
        // The expression is kept as given, so another numeric column or computed value can be
        // assigned.
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Number literal)
    {
        // Any Number is wrapped as is; for example, a Double 2.5 is not truncated to an integer
        // here, and null is also accepted.
        return new SetExpressionImpl(this, new SQLNumberLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc()
    {
        // true means ascending; desc passes false.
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
        return "Int Column: " + getName();
    }
}
