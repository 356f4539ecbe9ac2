/*
 * Runtime-retained list of license groups on a resource method or class; LicenseFilter admits a
 * request when any listed group is licensed.
 */
package com.callazo.green.restfoundation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to define a license requirement
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LicenseRequirement {
    LicenseGroup[] value();
}
