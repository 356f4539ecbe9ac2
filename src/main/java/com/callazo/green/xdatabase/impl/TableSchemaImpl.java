/*
 * Builds the schema of one database table. Creating an instance registers a new table definition
 * with the owning database's definition, and later calls for the primary key, indexes, foreign
 * keys and the auto-increment column are forwarded to that definition. Column factories build
 * typed column objects bound to this table. Methods that take columns unwrap each one to its
 * column definition through a cast to ColumnPrivate, so they accept only columns that implement
 * it. Foreign keys are declared in two steps: addForeignKey names the local columns, then
 * references on the returned object supplies the target columns.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.AllowNull;
import com.callazo.green.addonsupport.xdatabase.ForeignKey;
import com.callazo.green.addonsupport.xdatabase.TableSchema;
import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.DateColumn;
import com.callazo.green.addonsupport.xdatabase.column.DateOnlyColumn;
import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;
import com.callazo.green.xdatabase.impl.columns.BlobColumnImpl;
import com.callazo.green.xdatabase.impl.columns.BoolColumnImpl;
import com.callazo.green.xdatabase.impl.columns.ColumnPrivate;
import com.callazo.green.xdatabase.impl.columns.DateColumnImpl;
import com.callazo.green.xdatabase.impl.columns.DateOnlyColumnImpl;
import com.callazo.green.xdatabase.impl.columns.FloatColumnImpl;
import com.callazo.green.xdatabase.impl.columns.IntColumnImpl;
import com.callazo.green.xdatabase.impl.columns.LongColumnImpl;
import com.callazo.green.xdatabase.impl.columns.ShortColumnImpl;
import com.callazo.green.xdatabase.impl.columns.StringColumnImpl;
import com.callazo.green.xdatabase.impl.definition.ColumnDefinition;
import com.callazo.green.xdatabase.impl.definition.DatabaseDefinition;
import com.callazo.green.xdatabase.impl.definition.TableDefinition;

import org.jetbrains.annotations.NotNull;

public class TableSchemaImpl implements Cloneable, TableSchema
{
    /**
     * Owning database; it is protected so subclasses such as the version table can run queries and
     * updates through it.
     */
    protected DatabaseImpl db;
    /**
     * Holds every structural setting of the table; apart from the database link, this class keeps
     * no state of its own.
     */
    private final TableDefinition definition;

    public TableDefinition getDefinition()
    {
        return definition;
    }

    /**
     * The definition is registered with the database definition here, so the table is part of the
     * database schema as soon as this object exists; the constructor itself does not check whether
     * the name is already in use.
     */
    public TableSchemaImpl(DatabaseImpl db, String name)
    {
        final DatabaseDefinition dbDef = db.getDefinition();
        definition = new TableDefinition(dbDef, name);
        dbDef.addTable(definition);
        this.db = db;
    }

    @Override
    @NotNull
    public String getName()
    {
        return definition.getName();
    }

    /**
     * Two tables are equal when they have the same runtime class and the same name; the owning
     * database is not compared. hashCode uses the name alone, which keeps it consistent with this.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableSchema table = (TableSchema) o;

        return getName().equals(table.getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }

    /**
     * Middle step of a foreign key declaration. It keeps the constraint name and the local column
     * array as passed, and nothing reaches the table definition until references is called.
     */
    private class ForeignKeyLocalImpl implements ForeignKeyLocal
    {
        private final String name;
        private final Column<?>[] localColumns;

        private ForeignKeyLocalImpl(String name, Column<?>[] localColumns)
        {
            this.name = name;
            this.localColumns = localColumns;
        }

        /**
         * Passes the name, the local columns and the target columns to the definition, which
         * builds the constraint and returns it. Every call on the same object passes the same
         * name.
         */
        @Override @NotNull
        public ForeignKey references(@NotNull final Column<?>... foreignColumns)
        {
            //noinspection NullableProblems
            return definition.addForeignKeyConstraint(name, localColumns, foreignColumns);
        }
    }

    /**
     * Only records the arguments, so a foreign key that is never finished with references leaves
     * the table unchanged.
     */
    @Override @NotNull
    public ForeignKeyLocal addForeignKey(@NotNull String name, @NotNull final Column<?>...columns)
    {
        return new ForeignKeyLocalImpl(name, columns);
    }

    /**
     * Converts each column to its definition in argument order, so the key column order follows
     * the call. A column that does not implement ColumnPrivate fails with ClassCastException
     * before the definition is touched.
     */
    @Override
    public void setPrimaryKey(@NotNull Column<?>... columns)
    {
        ColumnDefinition[] defs = new ColumnDefinition[columns.length];
        for(int i=0; i<columns.length; i++)
            defs[i] = ((ColumnPrivate)columns[i]).getDefinition();
        definition.setPrimaryKey(defs);
    }

    /**
     * Unwraps the columns the same way as setPrimaryKey, then adds the named index with its
     * columns in the given order.
     */
    @Override
    public void addIndex(@NotNull String name, @NotNull Column<?>... columns)
    {
        ColumnDefinition[] defs = new ColumnDefinition[columns.length];
        for(int i=0; i<columns.length; i++)
            defs[i] = ((ColumnPrivate)columns[i]).getDefinition();
        definition.addIndex(name, defs);
    }

    /**
     * The three overloads limit auto-generation to int, short and long columns at compile time,
     * and each one forwards the column definition to setAutoIncrement.
     */
    @Override
    public void setAutoGenerate(@NotNull IntColumn column)
    {
        definition.setAutoIncrement(((ColumnPrivate)column).getDefinition());
    }

    @Override
    public void setAutoGenerate(@NotNull ShortColumn column)
    {
        definition.setAutoIncrement(((ColumnPrivate)column).getDefinition());
    }

    @Override
    public void setAutoGenerate(@NotNull LongColumn column)
    {
        definition.setAutoIncrement(((ColumnPrivate)column).getDefinition());
    }

    /**
     * Each column factory passes this table to the column constructor; the overloads without
     * AllowNull leave the nullability choice to that constructor.
     */
    @Override @NotNull
    public BoolColumn addBoolColumn(@NotNull String name)
    {
        return new BoolColumnImpl(this, name);
    }

    @Override @NotNull
    public BoolColumn addBoolColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new BoolColumnImpl(this, name, allowNull);
    }

    @Override @NotNull
    public DateColumn addDateColumn(@NotNull String name)
    {
        return new DateColumnImpl(this, name);
    }

    @Override @NotNull
    public DateColumn addDateColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new DateColumnImpl(this, name, allowNull);
    }

    @NotNull
    @Override
    public DateOnlyColumn addDateOnlyColumn(@NotNull String name)
    {
        return new DateOnlyColumnImpl(this, name);
    }

    @NotNull
    @Override
    public DateOnlyColumn addDateOnlyColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new DateOnlyColumnImpl(this, name, allowNull);
    }

    @Override @NotNull
    public FloatColumn addFloatColumn(@NotNull String name)
    {
        return new FloatColumnImpl(this, name);
    }

    @Override @NotNull
    public FloatColumn addFloatColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new FloatColumnImpl(this, name, allowNull);
    }

    @Override @NotNull
    public IntColumn addIntColumn(@NotNull String name)
    {
        return new IntColumnImpl(this, name);
    }

    @Override @NotNull
    public IntColumn addIntColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new IntColumnImpl(this, name, allowNull);
    }

    @Override @NotNull
    public LongColumn addLongColumn(@NotNull String name)
    {
        return new LongColumnImpl(this, name);
    }

    @Override @NotNull
    public LongColumn addLongColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new LongColumnImpl(this, name, allowNull);
    }

    @Override @NotNull
    public ShortColumn addShortColumn(@NotNull String name)
    {
        return new ShortColumnImpl(this, name);
    }

    @Override @NotNull
    public ShortColumn addShortColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new ShortColumnImpl(this, name, allowNull);
    }

    /**
     * len is passed to the column constructor unchecked, as the string column's length.
     */
    @Override @NotNull
    public StringColumn addStringColumn(@NotNull String name, int len)
    {
        return new StringColumnImpl(this, name, len);
    }

    @Override @NotNull
    public StringColumn addStringColumn(@NotNull String name, int len, @NotNull AllowNull allowNull)
    {
        return new StringColumnImpl(this, name, len, allowNull);
    }

    @Override @NotNull
    public BlobColumn addBlobColumn(@NotNull String name)
    {
        return new BlobColumnImpl(this, name);
    }

    @Override @NotNull
    public BlobColumn addBlobColumn(@NotNull String name, @NotNull AllowNull allowNull)
    {
        return new BlobColumnImpl(this, name, allowNull);
    }
}
