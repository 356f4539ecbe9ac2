/*
 * Marks which form a path or property id holds; Undefined means none yet.
 */
package com.callazo.green.core.comm.gen5;

public enum Gen5Type {
    Undefined, String, Binary
}
