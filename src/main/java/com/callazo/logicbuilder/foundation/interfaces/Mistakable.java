/*
 * Marker type for highlightable items; it adds no methods of its own.
 */
package com.callazo.logicbuilder.foundation.interfaces;

public interface Mistakable extends Highlightable
{
}
