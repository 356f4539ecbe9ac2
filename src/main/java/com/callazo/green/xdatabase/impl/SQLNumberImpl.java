/*
 * Builds numeric expression nodes. Comparison methods pair this node with a literal, another
 * numeric expression or a subquery under an SQL operator and return a boolean node. plus, minus,
 * mult and div instead return a new numeric node, which can be compared or combined further. IN
 * accepts literal values, numeric expressions or a subquery. The JDBC type given at construction,
 * or taken from a subquery's first column, decides how a result column is read back, so a numeric
 * node needs one of the types the reader handles.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.jetbrains.annotations.NotNull;

public class SQLNumberImpl extends SQLTypeImpl<Number> implements SQLNumber {


    /**
     * The caller supplies sqlType rather than having it fixed, since numbers may be INTEGER,
     * BIGINT, SMALLINT, FLOAT or DOUBLE.
     */
    public SQLNumberImpl(Type type, String value, int sqlType) {
        super(type, value, sqlType);
    }

    public SQLNumberImpl(Type type, int sqlType) {
        super(type, sqlType);
    }

    private SQLNumberImpl(SubQuery<?> qb) {
        // A subquery operand takes its JDBC type from the inner query's first column, so its value
        // is read using that column's type. The cast requires the SubQuery to be a SubQueryImpl.
        super(qb, ((SubQueryImpl)qb).getInnerQuery().getFirstColumnType());
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull Number literal) {
        // A literal operand carries a JDBC type chosen from its Java class; for example, an
        // Integer 5 becomes an INTEGER literal.
        return createInfixBool("=", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SQLNumber val) {
        return createInfixBool("=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool("=", new SQLNumberImpl(subQuery));
    }

    /**
     * gt, lt, gte and lte map to >, <, >= and <=, and ne is written as <>.
     */
    @NotNull
    @Override
    public SQLBool gt(@NotNull Number literal) {
        return createInfixBool(">", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool gt(@NotNull SQLNumber val) {
        return createInfixBool(">", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool gt(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool(">", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool lt(@NotNull Number literal) {
        return createInfixBool("<", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool lt(@NotNull SQLNumber val) {
        return createInfixBool("<", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool lt(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool("<", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool gte(@NotNull Number literal) {
        return createInfixBool(">=", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool gte(@NotNull SQLNumber val) {
        return createInfixBool(">=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool gte(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool(">=", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool lte(@NotNull Number literal) {
        return createInfixBool("<=", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool lte(@NotNull SQLNumber val) {
        return createInfixBool("<=", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool lte(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool("<=", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull Number literal) {
        return createInfixBool("<>", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull SQLNumber val) {
        return createInfixBool("<>", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool ne(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool("<>", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLNumber plus(@NotNull Number literal) {
        // Arithmetic goes through createInfixNumber rather than createInfixBool, so the result is
        // again a numeric node and can be compared in turn, as in x.plus(1).gt(10).
        return createInfixNumber("+", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLNumber plus(@NotNull SQLNumber val) {
        return createInfixNumber("+", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLNumber plus(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixNumber("+", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLNumber minus(@NotNull Number literal) {
        return createInfixNumber("-", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLNumber minus(@NotNull SQLNumber val) {
        return createInfixNumber("-", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLNumber minus(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixNumber("-", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLNumber mult(@NotNull Number literal) {
        return createInfixNumber("*", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLNumber mult(@NotNull SQLNumber val) {
        return createInfixNumber("*", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLNumber mult(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixNumber("*", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLNumber div(@NotNull Number literal) {
        // Division is emitted as the SQL / operator, so integer or decimal behaviour is decided by
        // the database that runs it.
        return createInfixNumber("/", new SQLNumberLiteral(literal));
    }

    @NotNull
    @Override
    public SQLNumber div(@NotNull SQLNumber val) {
        return createInfixNumber("/", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLNumber div(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixNumber("/", new SQLNumberImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull Number... set) {
        // Each Number becomes a literal whose JDBC type follows its class. An unsupported class
        // such as BigDecimal raises IllegalArgumentException while the set is being built.
        return createInfixBool("IN", new SetImpl<>(SQLNumberLiteral.fromArray(set)));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SQLNumber... set) {
        return createInfixBool("IN", new SetImpl<>(set));
    }

    @NotNull
    @Override
    public SQLBool in(@NotNull SubQuery<? extends SQLNumber> subQuery) {
        return createInfixBool("IN", new SQLNumberImpl(subQuery));
    }

    @Override
    protected Number extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        // Only INTEGER, BIGINT, SMALLINT, FLOAT and DOUBLE can be read; any other
        // sqlType reaches the exception below.
        if (sqlType == Types.INTEGER) return rs.getInt(idx);
        // BIGINT is read as long, SMALLINT as short and FLOAT through getFloat, so a FLOAT column
        // yields a Float, not a Double.
        if (sqlType == Types.BIGINT) return rs.getLong(idx);
        if (sqlType == Types.SMALLINT) return rs.getShort(idx);
        if (sqlType == Types.FLOAT) return rs.getFloat(idx);
        if (sqlType == Types.DOUBLE) return rs.getDouble(idx);

        // Example: a node built with Types.DECIMAL passes every check above and ends here.
        throw new RuntimeException("Unknown column SQL type: " + sqlType);
    }

}
