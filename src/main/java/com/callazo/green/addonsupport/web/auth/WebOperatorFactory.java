package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.core.data.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

public class WebOperatorFactory {

    /**
     *
     * @param coreOperator A Green Core data.Operator
     * @return a new WebOperator exposing distinct interfaces for authentication and authorization.
     */
    public static WebOperator createFromCoreOperator(Operator coreOperator) {
        // Looks up the "webOperator" bean with the core operator as its constructor argument,
        // which suits a prototype bean that yields a new instance per call.
        return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", new Object[] { coreOperator });
    }
}
