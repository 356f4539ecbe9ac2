/*
 * Base node of the expression tree that statements build and visitors render into SQL. Each node
 * carries a Type that tells SQLTypeVisitor how to dispatch it, an optional raw value, a
 * java.sql.Types code and its ordered children; subselect nodes also hold their subquery. The
 * create helpers build operator nodes with this node as the first child, and numeric operators
 * derive the result type from both operands. Subclasses only supply how a value is read from a
 * result set, and extractResult adds the shared null and error handling.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Abstraction of the sql types supported by this api
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class SQLTypeImpl<T> implements SQLType<T> {
    /**
     * Picks the visitor hook for a node; CUSTOM nodes render themselves through accept, and SET
     * holds a list of values.
     */
    public enum Type {
        ANSI_INFIX_OPERATOR, ANSI_PREFIX_OPERATOR, ANSI_POSTFIX_OPERATOR,
        COLUMN, LITERAL, PARAMETER, SUBSELECT, FUNCTION, CUSTOM, SET;
    }

    private final Type type;
    /**
     * A java.sql.Types code, used for numeric promotion and read by SetImpl for its own type.
     */
    final int sqlType;
    final String value;
    private final List<SQLTypeImpl<?>> children;
    private SubQuery<?> subSelect;

    SQLTypeImpl(Type type, String value, int sqlType) {
        this.type = type;
        this.value = value;
        // Capacity two fits the usual operator node with a left and a right operand.
        children = new ArrayList<>(2);
        this.sqlType = sqlType;
    }

    SQLTypeImpl(Type type, int sqlType) {
        this(type, null, sqlType);
    }

    /**
     * Subselect nodes have no value; the subquery is kept in subSelect and exposed through
     * getSubSelectBuilder.
     */
    SQLTypeImpl(SubQuery<?> builder, int sqlType) {
        this(Type.SUBSELECT, sqlType);
        subSelect = builder;
    }

    @NotNull
    public SQLBool isNull() {
        // The operator text goes to SQLBoolImpl with the postfix type, and this node is the only
        // child.
        return createPostfixBool("IS NULL");
    }

    @NotNull
    public SQLBool isNotNull() {
        return createPostfixBool("IS NOT NULL");
    }

    protected SQLBool createInfixBool(String syntaxValue, SQLType<?> rhs) {
        SQLBoolImpl node = new SQLBoolImpl(Type.ANSI_INFIX_OPERATOR, syntaxValue);
        node.addChild(this);
        node.addChild((SQLTypeImpl<?>) rhs);
        return node;
    }

    SQLBool createPrefixBool(String syntaxValue) {
        SQLBoolImpl node = new SQLBoolImpl(Type.ANSI_PREFIX_OPERATOR, syntaxValue);
        node.addChild(this);
        return node;
    }

    SQLBool createPostfixBool(String syntaxValue) {
        SQLBoolImpl node = new SQLBoolImpl(Type.ANSI_POSTFIX_OPERATOR, syntaxValue);
        node.addChild(this);
        return node;
    }

    SQLNumber createInfixNumber(String syntaxValue, SQLType<?> rhs) {
        // Both operands need a Types code from the promotion list, or this throws; the cast
        // assumes rhs is a SQLTypeImpl.
        int newType = getPromotedNumericType(getSqlType(), ((SQLTypeImpl<?>)rhs).getSqlType());
        SQLNumberImpl node = new SQLNumberImpl(Type.ANSI_INFIX_OPERATOR, syntaxValue, newType);
        node.addChild(this);
        node.addChild((SQLTypeImpl<?>) rhs);
        return node;
    }

    /**
     * Walks the list in order and returns the first type that either side has. Example: for
     * INTEGER with BIGINT, DOUBLE and FLOAT miss, BIGINT matches the right side, so the result is
     * BIGINT. TINYINT with TINYINT gives TINYINT. If only one side is in the list, that side's
     * type wins. Codes outside the list on both sides, such as DECIMAL, throw
     * IllegalArgumentException.
     */
    private int getPromotedNumericType(int leftType, int rightType)
    {
        final int[] promotionOrder = {Types.DOUBLE, Types.FLOAT, Types.BIGINT, Types.INTEGER, Types.TINYINT};

        for(int promotionType: promotionOrder)
        {
            if(leftType == promotionType || rightType == promotionType)
                return promotionType;
        }

        throw new IllegalArgumentException("Unsupported numeric types encountered:" + leftType + " & " + rightType);
    }

    public Type getType() {
        return type;
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * Empty by default; CUSTOM nodes override it, since the visitor calls accept for them instead
     * of a typed hook.
     */
    public void accept(SQLTypeVisitor visitor, SQLTypeCollector collector) throws DatabaseException {

    }

    /**
     * Returns the raw value; SQLStringLiteral overrides this to escape the text.
     */
    public String getValue(SQLContext context) throws DatabaseException {
        return value;
    }

    public void addChild(SQLTypeImpl<?> child) {
        children.add(child);
    }

    public List<SQLTypeImpl<?>> getChildren() {
        // Callers get a read-only view; children change only through addChild.
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(type);

        if (value != null)
            builder.append(" Value: '").append(value).append('\'');

        builder.append(" SQL Type: ").append(sqlType);
        builder.append(" Children count: ").append(children.size());

        return builder.toString();
    }

    public SubQuery<?> getSubSelectBuilder() {
        return subSelect;
    }

    /**
     * By default a node binds nothing to a prepared statement and needs none.
     */
    public boolean setValueOnPreparedStatement(DatabaseImpl database, PreparedStatement preparedStatement, int index) throws SQLException {
        return false;
    }

    public boolean requiresPreparedStatement() {
        return false;
    }

    public T extractResult(Bridge bridge, ResultSet rs, int idx) throws DatabaseException {

        try {
            // JDBC getters may return a default value for SQL NULL, so wasNull is checked right
            // after the read and null is returned instead. Any SQLException is wrapped in
            // DatabaseException with the same message and cause.
            T result = extractResultIgnoreNull(bridge, rs, idx);

            return rs.wasNull() ? null : result;
        }
        catch (SQLException sqlex) {
            throw new DatabaseException(sqlex.getMessage(), sqlex);
        }
    }

    /**
     * Reads column idx without regard to SQL NULL; extractResult handles that case.
     */
    protected abstract T extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException;
}
