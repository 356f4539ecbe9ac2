/*
 * A two-valued flag saying whether null is allowed.
 */
package com.callazo.green.addonsupport.xdatabase;

public enum AllowNull {TRUE, FALSE}
