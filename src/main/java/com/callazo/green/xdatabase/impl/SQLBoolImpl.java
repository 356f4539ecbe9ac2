/*
 * Builds boolean SQL expression nodes. Each logical, IN or equality method pairs this node with an
 * operand and returns a new boolean node, which a visitor later renders as SQL. The operand can be
 * a literal, another boolean expression, a value set or a subquery. Equality uses a node with its
 * own rendering, so a dialect whose bridge lacks boolean-expression equality still receives an
 * equivalent expression. Boolean results are read back from a result set with getBoolean.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.SubQuery;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.jetbrains.annotations.NotNull;

public class SQLBoolImpl extends SQLTypeImpl<Boolean> implements SQLBool {

    @NotNull
    @Override
    public SQLBool eq(@NotNull Boolean literal) {
        return createEq(new SQLBoolLiteral(literal));
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SQLBool val) {
        return createEq((SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool eq(@NotNull SubQuery<? extends SQLBool> subQuery) {
        return createEq(new SQLBoolImpl(subQuery));
    }

    /**
     * Create an equals link.
     * @param rhs rhs value for this node
     * @return the equals node
     */
    private SQLBool createEq(SQLType<?> rhs) {

        // The node is a CUSTOM type whose value is "=", so visitInfix can print it as an ordinary
        // infix operator when the dialect allows it.
        SQLBoolImpl node = new SQLBoolImpl(Type.CUSTOM, "=") {
            @Override
            public void accept(SQLTypeVisitor visitor, SQLTypeCollector collector) throws DatabaseException {
                // Without native support, equality is rewritten as (a AND b) OR NOT (a OR b),
                // which is true exactly when both sides agree. For a=true and b=false it gives
                // false OR NOT true = false; for both false it gives false OR NOT false = true.
                // Each operand is visited twice, so its SQL appears twice in the output.
                if (!visitor.context.getDatabase().getBridge().supportsBooleanExpressionEquals()) {
                    collector.appendString("((");
                    visitor.visit((SQLTypeImpl<?>) getChildren().get(0), collector);
                    collector.appendString(" ");
                    collector.appendString("AND");
                    collector.appendString(" ");
                    visitor.visit((SQLTypeImpl<?>) getChildren().get(1), collector);
                    collector.appendString(") ");
                    collector.appendString("OR");
                    collector.appendString(" ");
                    collector.appendString("NOT");
                    collector.appendString(" (");
                    visitor.visit((SQLTypeImpl<?>) getChildren().get(0), collector);
                    collector.appendString(" ");
                    collector.appendString("OR");
                    collector.appendString(" ");
                    visitor.visit((SQLTypeImpl<?>) getChildren().get(1), collector);
                    collector.appendString("))");
                } else {
                    visitor.visitInfix(this, collector);
                }
            }
        };

        // Child order matters: accept reads index 0 as the left side (this node) and index 1 as
        // the right side.
        node.addChild(this);
        node.addChild(((SQLTypeImpl<?>) rhs));
        return node;
    }

    public SQLBoolImpl(Type type, String value) {
        // Each constructor here tags the node with JDBC type BIT.
        super(type, value, Types.BIT);
    }

    public SQLBoolImpl(Type type) {
        super(type, Types.BIT);
    }

    private SQLBoolImpl(SubQuery<?> qb) {
        super(qb, Types.BIT);
    }

    @NotNull
    @Override
    public SQLBool and(@NotNull SQLBool val) {
        return createInfixBool("AND", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool and(@NotNull SubQuery<? extends SQLBool> subQuery) {
        return createInfixBool("AND", new SQLBoolImpl(subQuery));
    }

    @NotNull
    @Override
    public SQLBool not() {
        // NOT is unary, so it goes through the prefix builder rather than the infix one used by
        // AND and OR.
        return createPrefixBool("NOT");
    }

    @NotNull
    @Override
    public SQLBool or(@NotNull SQLBool val) {
        return createInfixBool("OR", (SQLType<?>) val);
    }

    @NotNull
    @Override
    public SQLBool or(@NotNull SubQuery<? extends SQLBool> subQuery) {
        return createInfixBool("OR", new SQLBoolImpl(subQuery));
    }

    @Override
    public SQLBool in(

        Boolean ... set) {
        // Each Boolean in the array becomes its own literal, and a null element becomes a NULL
        // literal; the set is the right-hand operand of IN.
        return createInfixBool("IN", new SetImpl<>(SQLBoolLiteral.fromArray(set)));
    }

    @Override
    public SQLBool in(SQLType<Boolean>... set) {
        return createInfixBool("IN", new SetImpl<>(set));
    }

    @Override
    public SQLBool in(SubQuery<? extends SQLBool> subQuery) {
        return createInfixBool("IN", new SQLBoolImpl(subQuery));
    }

    @Override
    protected Boolean extractResultIgnoreNull(Bridge bridge, ResultSet rs, int idx) throws SQLException {
        // getBoolean returns false for SQL NULL, and this method does not tell that case apart
        // itself.
        return rs.getBoolean(idx);
    }

}
