package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.Operator;

/**
 * Internal extension of an Operator that exposes the underlying core operator.
 */
public interface OperatorInternal extends Operator {
    /**
     * returns the System Operator as a Core Operator
     * @return the core operator
     */
    com.callazo.green.core.data.Operator getCoreOperator();
}
