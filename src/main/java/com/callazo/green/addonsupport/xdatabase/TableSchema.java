package com.callazo.green.addonsupport.xdatabase;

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

import org.jetbrains.annotations.NotNull;

public interface TableSchema {

    @NotNull
    String getName();

    /**
     * Links the given local columns to the table named by tableName and returns the
     * ForeignKeyLocal handle that describes that link.
     */
    @NotNull
    ForeignKeyLocal addForeignKey(@NotNull String tableName, @NotNull Column<?>... columns);

    /**
     * Accepts several columns, so a composite key is declared in one call, for example
     * setPrimaryKey(orderId, lineNo).
     */
    void setPrimaryKey(@NotNull Column<?>... columns);

    /**
     * Each call declares one named index over one or more columns.
     */
    void addIndex(@NotNull String indexName, @NotNull Column<?>... columns);

    void setAutoGenerate(@NotNull LongColumn column);

    void setAutoGenerate(@NotNull IntColumn column);

    void setAutoGenerate(@NotNull ShortColumn column);

    //----- Add various column types (see below class of returned columns for more info). -----//
    @NotNull
    BoolColumn addBoolColumn(@NotNull String name);

    @NotNull
    BoolColumn addBoolColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    DateColumn addDateColumn(@NotNull String name);

    @NotNull
    DateColumn addDateColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    DateOnlyColumn addDateOnlyColumn(@NotNull String name);

    @NotNull
    DateOnlyColumn addDateOnlyColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    FloatColumn addFloatColumn(@NotNull String name);

    @NotNull
    FloatColumn addFloatColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    IntColumn addIntColumn(@NotNull String name);

    @NotNull
    IntColumn addIntColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    LongColumn addLongColumn(@NotNull String name);

    @NotNull
    LongColumn addLongColumn(@NotNull String name, @NotNull AllowNull allowNull);

    @NotNull
    ShortColumn addShortColumn(@NotNull String name);

    @NotNull    
    ShortColumn addShortColumn(@NotNull String name, @NotNull AllowNull allowNull);

    /**
     * Unlike the other column types, a string column needs its length given when it is added.
     */
    @NotNull
    StringColumn addStringColumn(@NotNull String name, int length);

    @NotNull
    StringColumn addStringColumn(@NotNull String name, int length, @NotNull AllowNull allowNull);

    @NotNull
    BlobColumn addBlobColumn(@NotNull String name);

    @NotNull
    BlobColumn addBlobColumn(@NotNull String name, @NotNull AllowNull allowNull);
}
