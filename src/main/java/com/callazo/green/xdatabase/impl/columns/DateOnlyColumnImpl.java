/*
 * Represents a date-only table column. It shares the date expression behaviour of SQLDateImpl, but
 * wherever it builds literals itself (the getLiteral hook, IN lists and set) it uses
 * SQLDateOnlyLiteral. Its definition comes from a TableSchema, which adds a new one to the
 * schema's table, or from an existing ColumnDefinition, which ColumnFactory passes for Types.DATE.
 * cloneForTable copies it into another table. It also builds SET assignments and ORDER BY terms.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.DateOnlyColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.OrderByExpressionImpl;
import com.callazo.green.xdatabase.impl.SQLDateImpl;
import com.callazo.green.xdatabase.impl.SQLDateLiteral;
import com.callazo.green.xdatabase.impl.SQLDateOnlyLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.SetImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateOnlyColumnImpl extends SQLDateImpl implements DateOnlyColumn, ColumnPrivate
{
    /**
     * Holds name, type, length and nullability for this column; replaced only on copies made by
     * cloneForTable.
     */
    private ColumnDefinition definition;

    public DateOnlyColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public DateOnlyColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Unlike DateColumnImpl, the stored type is read from getSqlType rather than fixed. Length
        // is -1, and a schema that is not a TableSchemaImpl makes the cast fail.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, getSqlType(), -1, allowNull == AllowNull.TRUE);
    }

    public DateOnlyColumnImpl(ColumnDefinition definition)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Wraps the given definition and registers nothing.
        this.definition = definition;
    }

    @Override
    protected SQLDateLiteral getLiteral(Date literal)
    {
        // Any inherited code that calls this hook gets a date-only literal instead of a full date
        // literal; set below relies on it too.
        return new SQLDateOnlyLiteral(literal);
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull Date... set)
    {
        // The whole array is turned into date-only literals by SQLDateOnlyLiteral.fromArray and
        // wrapped in a SetImpl as the right side of IN. For example, in(d1, d2) tests against a
        // two-element set of date-only values.
        return createInfixBool("IN", new SetImpl<>(SQLDateOnlyLiteral.fromArray(set)));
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
            // Shallow clone, so the copy starts with this column's definition.
            DateOnlyColumnImpl me = (DateOnlyColumnImpl)clone();

            // Gives the copy its own definition in tableDef with the same name, type, length and
            // nullability; the original keeps its table.
            me.definition = tableDef.addColumn(definition.getName(), definition.getSqlType(), definition.getLength(), definition.doesAllowNull());

            return me;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Cannot clone column");
        }
    }

    @NotNull
    @Override
    public String getName()
    {
        return definition.getName();
    }

    @NotNull
    public SetExpression set(@NotNull SQLType<Date> expression)
    {
        // The expression is stored as is, with no conversion to date-only form.
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Date literal)
    {
        // A null Date is allowed and handed to getLiteral, which wraps it in SQLDateOnlyLiteral.
        return new SetExpressionImpl(this, getLiteral(literal));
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
        return "Date-Only Column: " + getName();
    }
}
