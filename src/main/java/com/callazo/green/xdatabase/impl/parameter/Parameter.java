/*
 * A typed query parameter that binds a concrete value through use.
 */
package com.callazo.green.xdatabase.impl.parameter;

public interface Parameter<T> {

    ParameterValue<T> use(T value);
    
}
