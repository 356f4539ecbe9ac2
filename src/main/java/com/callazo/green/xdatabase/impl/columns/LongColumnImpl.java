/*
 * Defines a BIGINT column of a table schema that also acts as a numeric SQL expression through its
 * SQLNumberImpl base. The column's name, type, length and nullability are held in a
 * ColumnDefinition. That definition is registered on the table's definition by the schema
 * constructors, passed in directly by the third constructor, or registered on another table by
 * cloneForTable. The set, asc and desc methods wrap this column into SET and ORDER BY expression
 * objects used by the query DSL.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.Types;

public class LongColumnImpl extends SQLNumberImpl implements LongColumn, ColumnPrivate {
    /**
     * Backing metadata that getName reads from; cloneForTable replaces it only on the copy, so
     * each table keeps its own entry.
     */
    private ColumnDefinition definition;

    public LongColumnImpl(TableSchema table, String name) {
        this(table, name, AllowNull.FALSE);
    }

    public LongColumnImpl(TableSchema table, String name, AllowNull allowNull) {
        super(SQLTypeImpl.Type.COLUMN, Types.BIGINT);

        // The schema must be a TableSchemaImpl or the cast throws ClassCastException. Length -1 is
        // passed because a BIGINT carries no size, and the column is nullable only when
        // AllowNull.TRUE is given.
        definition = ((TableSchemaImpl) table).getDefinition().addColumn(name, getSqlType(), -1, allowNull==AllowNull.TRUE);
    }

    public LongColumnImpl(ColumnDefinition definition) {
        super(SQLTypeImpl.Type.COLUMN, Types.BIGINT);
        this.definition = definition;
    }

    @Override
    public ColumnDefinition getDefinition() {
        return definition;
    }

    @Override
    public ColumnPrivate cloneForTable(TableDefinition tableDef) {
        try {
            // The copy is given a new definition registered on tableDef with this column's name,
            // type, length and nullability, so the column is added to the target table. The
            // checked CloneNotSupportedException is turned into an unchecked RuntimeException.
            LongColumnImpl me = (LongColumnImpl) this.clone();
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
    public SetExpression set(@NotNull SQLType<Number> expression) {
        return new SetExpressionImpl(this, expression);
    }

    @Override
    @NotNull
    public SetExpression set(@Nullable Number literal) {
        // A null literal is not rejected here; it is wrapped in an SQLNumberLiteral like any other
        // number.
        return new SetExpressionImpl(this, new SQLNumberLiteral(literal));
    }

    @NotNull
    public OrderByExpression asc() {
        // The boolean selects the direction: true for ascending here, false in desc.
        return new OrderByExpressionImpl(this, true);
    }

    @NotNull
    public OrderByExpression desc() {
        return new OrderByExpressionImpl(this, false);
    }


    @Override
    public String toString() {
        return "Long Column: " + getName();
    }
}
