/*
 * Builds date comparison and membership expressions. Each method pairs this node with an operand
 * under one SQL operator and returns a boolean expression node; the operand is a literal date,
 * another date expression, a value set or a subquery. Single-date literals come from getLiteral,
 * so a subclass can supply its own literal form. The protected constructors let subclasses choose
 * a JDBC type other than DATE. Query results are read as timestamps and turned into java.util.Date
 * values.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class SQLDateImpl extends SQLTypeImpl<Date>
        implements SQLDate {
    /**
     * The public and private constructors fix the JDBC type at DATE; the protected overloads below
     * take the type as an argument.
     */
    public SQLDateImpl(Type type, String value) {
        super(type, value, Types.DATE);
    }

    protected SQLDateImpl(Type type) {
        super(type, Types.DATE);
    }

    private SQLDateImpl(SubQuery<?> qb) {
        super(qb, Types.DATE);
    }

    protected SQLDateImpl(Type type, String value, int sqlType) {
        super(type, value, sqlType);
    }

    protected SQLDateImpl(Type type, int sqlType) {
        super(type, sqlType);
    }

    protected SQLDateImpl(SubQuery<?> builder, int sqlType) {
        super(builder, sqlType);
    }

    /**
     * Hook for each single-literal comparison below, so overriding it changes how all of them
     * render their literal. The IN method that takes dates builds SQLDateLiteral directly and does
     * not use this hook.
     */
    protected SQLDateLiteral getLiteral(Date literal) {
        return new SQLDateLiteral(literal);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull Date literal) {
        return createInfixBool("=", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SQLDate val) {
        return createInfixBool("=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool("=", new SQLStringImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull Date literal) {
        return createInfixBool("<>", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull SQLDate val) {
        return createInfixBool("<>", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool("<>", new SQLStringImpl(subQuery));
    }

    /**
     * before and after map to the strict operators < and >, while notBefore is >= and notAfter is
     * <=. Equal dates therefore satisfy only the "not" variants.
     */
    @NotNull
    @Override
    public SQLBool before(@NotNull Date literal) {
        return createInfixBool("<", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool before(@NotNull SQLDate val) {
        return createInfixBool("<", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool before(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool("<", new SQLStringImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool notBefore(@NotNull Date literal) {
        return createInfixBool(">=", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool notBefore(@NotNull SQLDate val) {
        return createInfixBool(">=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool notBefore(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool(">=", new SQLStringImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool after(@NotNull Date literal) {
        return createInfixBool(">", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool after(@NotNull SQLDate val) {
        return createInfixBool(">", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool after(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool(">", new SQLStringImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool notAfter(@NotNull Date literal) {
        return createInfixBool("<=", getLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool notAfter(@NotNull SQLDate val) {
        return createInfixBool("<=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool notAfter(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool("<=", new SQLStringImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull Date... set) {
        // Each date becomes its own literal through SQLDateLiteral.fromArray, not through
        // getLiteral.
        return createInfixBool("IN", new SetImpl<>(SQLDateLiteral.fromArray(set)));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SQLType<Date> ... set) {
        return createInfixBool("IN", new SetImpl<>(set));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SubQuery<? extends SQLDate> subQuery) {
        return createInfixBool("IN", new SQLDateImpl(subQuery));
    }

    @Override
    protected Date extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        // Reading the column as a Timestamp keeps the time of day. Its millisecond value is copied
        // into a plain Date, and SQL NULL comes back as null.
        Timestamp timeVal = rs.getTimestamp(idx);
        return timeVal == null ? null : new Date(timeVal.getTime());
    }
}
