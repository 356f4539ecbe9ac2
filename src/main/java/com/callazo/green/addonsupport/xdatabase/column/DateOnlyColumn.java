package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;
import java.util.Date;
import org.jetbrains.annotations.NotNull;

/**
 * A column of dates without times.
 */
public interface DateOnlyColumn extends Column<Date>, SQLDate {
    /**
     * @param expression the expression whose value to assign
     * @return the assignment of the expression to this column, for an insert or update
     */
    @NotNull
    SetExpression set(@NotNull SQLType<Date> expression);

    /**
     * @return an ascending ORDER BY term on this column
     */
    @NotNull
    OrderByExpression asc();

    /**
     * @return a descending ORDER BY term on this column
     */
    @NotNull
    OrderByExpression desc();
}
