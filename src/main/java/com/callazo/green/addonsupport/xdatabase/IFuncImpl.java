/*
 * Builds SQL function-call expression nodes. Each public method creates a new FUNCTION node whose
 * value is the FuncName's string form and whose only child is the argument. The node class is
 * chosen by the result type. Number results carry a java.sql.Types code: max and min reuse the
 * argument's code, avg uses FLOAT, and count and round use BIGINT. Arguments are cast to
 * SQLTypeImpl, so they must be implementation nodes, or the cast throws ClassCastException. The
 * class has no fields and keeps no state between calls.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import com.callazo.green.xdatabase.impl.FuncName;
import com.callazo.green.xdatabase.impl.SQLDateImpl;
import com.callazo.green.xdatabase.impl.SQLNumberImpl;
import com.callazo.green.xdatabase.impl.SQLStringImpl;
import com.callazo.green.xdatabase.impl.SQLTypeImpl;

import java.sql.Types;

import org.jetbrains.annotations.NotNull;

public class IFuncImpl implements IFunc {

    @Override
    public @NotNull SQLNumber max(@NotNull SQLNumber expr) {
        // The result keeps the argument's SQL type, so MAX over an INTEGER expression is typed
        // INTEGER.
        return numberFromFunction(FuncName.MAX, expr, ((SQLTypeImpl)expr).getSqlType());
    }

    @Override
    public @NotNull SQLDate max(@NotNull SQLDate expr) {
        return dateFromFunction(FuncName.MAX, expr);
    }

    @Override
    public @NotNull SQLNumber min(@NotNull SQLNumber expr) {
        return numberFromFunction(FuncName.MIN, expr, ((SQLTypeImpl)expr).getSqlType());
    }

    @Override
    public @NotNull SQLDate min(@NotNull SQLDate expr) {
        return dateFromFunction(FuncName.MIN, expr);
    }

    @Override
    public @NotNull SQLNumber avg(@NotNull SQLNumber expr) {
        // The result is FLOAT whatever the input type, so an average of INTEGER values is typed
        // FLOAT rather than INTEGER.
        return numberFromFunction(FuncName.AVG, expr, Types.FLOAT);
    }

    @Override
    public @NotNull SQLNumber count(@NotNull SQLType<?> expr) {
        // The argument may be of any SQL type, and the result is always typed BIGINT.
        return numberFromFunction(FuncName.COUNT, expr, Types.BIGINT);
    }

    @Override
    public @NotNull SQLNumber round(@NotNull SQLNumber expr) {
        // The result is typed BIGINT even when the input is FLOAT or DOUBLE.
        return numberFromFunction(FuncName.ROUND, expr, Types.BIGINT);
    }

    @Override
    public @NotNull SQLString upper(@NotNull SQLString str) {
        return stringFromFunction(FuncName.UPPER, str);
    }

    @Override
    public @NotNull SQLString lower(@NotNull SQLString str) {
        return stringFromFunction(FuncName.LOWER, str);
    }

    private @NotNull SQLDate dateFromFunction(@NotNull FuncName name, @NotNull SQLDate date){
        SQLDateImpl node = new SQLDateImpl(SQLTypeImpl.Type.FUNCTION, name.toString());
        node.addChild((SQLTypeImpl)date);
        return node;
    }

    /**
     * The sqlType given here becomes the node's type code, and the expression is attached as its
     * single child.
     */
    private @NotNull SQLNumber numberFromFunction(@NotNull FuncName name, @NotNull SQLType<?> expr, int sqlType){
        SQLNumberImpl node = new SQLNumberImpl(SQLTypeImpl.Type.FUNCTION, name.toString(), sqlType);
        node.addChild((SQLTypeImpl)expr);
        return node;
    }

    private @NotNull SQLString stringFromFunction(@NotNull FuncName name, @NotNull SQLString str){
        SQLStringImpl node = new SQLStringImpl(SQLTypeImpl.Type.FUNCTION, name.toString());
        node.addChild((SQLTypeImpl)str);
        return node;
    }
}
