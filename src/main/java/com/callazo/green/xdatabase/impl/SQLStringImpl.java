/*
 * Builds string-typed expression nodes and turns string comparisons into boolean nodes whose SQL
 * is written by the database bridge. Each equality or membership test first wraps its right-hand
 * side, which may be a literal, another string expression or a subquery. It then adds this node
 * and that operand as the two children of an anonymous CUSTOM boolean node. When a visitor reaches
 * that node, it calls the bridge's handleStringEq or handleStringIn with the ignore-case flag.
 * Results are read back from a result set column as text.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.jetbrains.annotations.NotNull;

public class SQLStringImpl extends SQLTypeImpl<String> implements SQLString {
    public SQLStringImpl(Type type, String value) {
        super(type, value, Types.VARCHAR);
    }

    /**
     * Leaves the value null; only subclasses can call it.
     */
    protected SQLStringImpl(Type tableRow) {
        super(tableRow, Types.VARCHAR);
    }

    /**
     * Wraps a subquery as a SUBSELECT node, so a subquery can stand as the right operand of eq,
     * eqIgnoreCase and in.
     */
    public SQLStringImpl(SubQuery<?> qb) {
        super(qb, Types.VARCHAR);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull String literal) {
        // A plain Java string becomes a LITERAL node, whose text SQLStringLiteral escapes through
        // the bridge when rendered.
        return createEq(new SQLStringLiteral(literal), false);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SQLString column) {
        return createEq(column, false);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SubQuery<? extends SQLString> subQuery) {
        return createEq(new SQLStringImpl(subQuery), false);
    }

    @NotNull
    @Override
    public SQLBool eqIgnoreCase(@NotNull String literal) {
        return createEq(new SQLStringLiteral(literal), true);
    }

    @NotNull
    @Override
    public SQLBool eqIgnoreCase(@NotNull SQLString column) {
        return createEq(column, true);
    }

    @NotNull
    @Override
    public SQLBool eqIgnoreCase(@NotNull SubQuery<? extends SQLString> subQuery) {
        return createEq(new SQLStringImpl(subQuery), true);
    }

    @NotNull
    private SQLBool createEq(SQLType<?> rhs, final boolean ignoreCase) {
        // Type CUSTOM makes SQLTypeVisitor.visit call accept instead of a typed hook, so the
        // bridge writes the SQL for string equality using the ignoreCase flag captured from this
        // call.
        SQLBoolImpl node = new SQLBoolImpl(Type.CUSTOM) {
            @Override
            public void accept(SQLTypeVisitor visitor, SQLTypeCollector collector) throws DatabaseException {
                visitor.context.getDatabase().getBridge().handleStringEq(this, visitor, collector, ignoreCase);
            }
        };

        // Children go in a fixed order: this node is the left operand at index 0 and rhs is the
        // right operand at index 1. The cast assumes any SQLString passed in is a SQLTypeImpl, or
        // it throws ClassCastException.
        node.addChild(this);
        node.addChild((SQLTypeImpl<?>) rhs);
        return node;
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull String... set) {
        // Each string is wrapped in a literal and the array becomes one SET node; an empty array
        // fails in SetImpl, which reads the first element for its SQL type.
        return createIn(new SetImpl<>(SQLStringLiteral.fromArray(set)), false);
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SQLString... set) {
        return createIn(new SetImpl<>(set), false);
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SubQuery<? extends SQLString> subQuery) {
        // A subquery becomes the right child directly rather than being put into a SET.
        return createIn(new SQLStringImpl(subQuery), false);
    }

    @NotNull
    private SQLBool createIn(SQLType<?> rhs, final boolean ignoreCase) {
        SQLBoolImpl node = new SQLBoolImpl(Type.CUSTOM) {
            @Override
            public void accept(SQLTypeVisitor visitor, SQLTypeCollector collector) throws DatabaseException {
                visitor.context.getDatabase().getBridge().handleStringIn(this, visitor, collector, ignoreCase);
            }
        };

        node.addChild(this);
        node.addChild((SQLTypeImpl<?>) rhs);
        return node;
    }

    @Override
    protected String extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        // SQL NULL comes back as null here; extractResult in SQLTypeImpl also checks wasNull.
        return rs.getString(idx);
    }
}
