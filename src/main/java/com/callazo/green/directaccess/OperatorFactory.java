/*
 * Wraps a core operator in an API Operator bean named operator from the application context,
 * passing it as argument.
 */
package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

public class OperatorFactory {
    public static Operator createFromCoreOperator(com.callazo.green.core.data.Operator operator) {
        return ApplicationContextFactory.getBean(Operator.class, "operator", new Object[]{operator});
    }
}
