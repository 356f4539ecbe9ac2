/*
 * Represents a BLOB table column as a SQL expression backed by a ColumnDefinition. Built from a
 * TableSchema, it adds a new definition to that schema's table. Built from a ColumnDefinition, as
 * ColumnFactory does for Types.BLOB, it wraps an existing one. cloneForTable copies the column
 * into another table definition, and set builds an assignment from a byte-array literal.
 */
package com.callazo.green.xdatabase.impl.columns;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.xdatabase.impl.SQLBlobImpl;
import com.callazo.green.xdatabase.impl.SQLBlobLiteral;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;
import com.callazo.green.xdatabase.impl.SetExpressionImpl;
import com.callazo.green.xdatabase.impl.TableSchemaImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlobColumnImpl extends SQLBlobImpl implements BlobColumn, ColumnPrivate
{
    /**
     * Holds name, type, length and nullability; getName reads from it, and cloneForTable replaces
     * it on the copy.
     */
    private ColumnDefinition definition;

    public BlobColumnImpl(TableSchema table, String name)
    {
        this(table, name, AllowNull.FALSE);
    }

    public BlobColumnImpl(TableSchema table, String name, AllowNull allowNull)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Adds the column to the schema's table definition as a side effect, with length -1. The
        // schema must be a TableSchemaImpl or the cast throws ClassCastException.
        definition = ((TableSchemaImpl)table).getDefinition().addColumn(name, getSqlType(), -1, allowNull == AllowNull.TRUE);
    }

    public BlobColumnImpl(ColumnDefinition definition)
    {
        super(SQLTypeImpl.Type.COLUMN);
        // Wraps the given definition as is and adds nothing to any table.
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
            // The clone copies fields shallowly, so until the next line the copy still points at
            // the original definition and table.
            BlobColumnImpl me = (BlobColumnImpl)clone();

            // Gives the copy a new definition in tableDef that carries over name, type, length and
            // nullability; the original column keeps its own definition.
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

    @Override
    @NotNull
    public SetExpression set(@Nullable byte[] literal)
    {
        // A null array is accepted and passed into the literal; this class itself defines no
        // expression overload of set and no asc or desc.
        return new SetExpressionImpl(this, new SQLBlobLiteral(literal));
    }

    @Override
    public String toString()
    {
        return "Blob Column: " + getName();
    }
}
