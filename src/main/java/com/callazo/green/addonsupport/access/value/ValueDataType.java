package com.callazo.green.addonsupport.access.value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This value is a variant descriptor for the value type being returned by this method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ValueDataType {

    // The value type that the annotated method returns.
    Class type();

    // Whether the described value may be written.
    boolean writable();
}
