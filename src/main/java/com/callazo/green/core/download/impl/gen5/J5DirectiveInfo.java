/*
 * Common type for all directives, exposing nothing but the directive's name.
 */
package com.callazo.green.core.download.impl.gen5;

public interface J5DirectiveInfo {
    String getName();
}
