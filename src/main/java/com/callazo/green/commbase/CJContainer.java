/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.callazo.green.commbase;

public abstract class CJContainer {
}
