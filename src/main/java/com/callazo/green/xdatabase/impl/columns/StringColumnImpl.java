/*
 * Defines a sized string column of a table schema that also behaves as a string SQL expression via
 * SQLStringImpl. Its metadata lives in a ColumnDefinition that the schema constructors register on
 * the table after checking the length. The third constructor adopts an existing definition, and
 * cloneForTable registers a copy on another table. set wraps either another string expression or a
 * literal into a SET expression, while asc and desc build ORDER BY expressions on this column.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.OrderByExpressionImpl;
import com.callazo.green.xdatabase.impl.SQLStringImpl;
import com.callazo.green.xdatabase.impl.SQLStringLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringColumnImpl extends SQLStringImpl implements StringColumn, ColumnPrivate {
    /**
     * Source of the column name and of the type, length and nullability reused when the column is
     * cloned to another table.
     */
    private ColumnDefinition definition;

    public StringColumnImpl(TableSchema table, String name, int len) {
        this(table, name, len, AllowNull.FALSE);
    }

    public StringColumnImpl(TableSchema table, String name, int len, AllowNull allowNull) {
        super(SQLTypeImpl.Type.COLUMN);

        // The check runs before addColumn, so a rejected length leaves the table definition
        // unchanged. For example, len 2000 is accepted and len 2001 throws
        // IllegalArgumentException.
        if (len > 2000) {
            throw new IllegalArgumentException("String columns with length greater than 2000 are not supported.");
        }

        // Unlike the numeric columns, the caller's length is stored here. The schema must be a
        // TableSchemaImpl or the cast throws, and the column is nullable only for AllowNull.TRUE.
        definition = ((TableSchemaImpl) table).getDefinition().addColumn(name, getSqlType(), len, allowNull==AllowNull.TRUE);
    }

    public StringColumnImpl(ColumnDefinition definition) {
        super(SQLTypeImpl.Type.COLUMN);
        this.definition = definition;
    }

    @Override
    public ColumnDefinition getDefinition() {
        return definition;
    }

    @Override
    public ColumnPrivate cloneForTable(TableDefinition tableDef) {
        try {
            StringColumnImpl me = (StringColumnImpl) this.clone();
            // Copies the stored length along with name, type and nullability, so the new table
            // gets a column of the same size. Only the clone points at the new definition.
            me.definition = tableDef.addColumn(definition.getName(), definition.getSqlType(), definition.getLength(), definition.doesAllowNull());
            return me;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Cannot clone column");
        }
    }

    @Override
    @NotNull
    public String getName() {
        return definition.getName();
    }

    @NotNull
    public SetExpression set(@NotNull SQLType<String> expression) {
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable String literal) {
        // A null literal is wrapped in an SQLStringLiteral rather than rejected.
        return new SetExpressionImpl(this, new SQLStringLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc() {
        // true requests ascending order; desc passes false.
        return new OrderByExpressionImpl(this, true);
    }

    @NotNull
    public OrderByExpression desc() {
        return new OrderByExpressionImpl(this, false);
    }

    @Override
    public String toString() {
        return "String Column: " + getName();
    }
}
