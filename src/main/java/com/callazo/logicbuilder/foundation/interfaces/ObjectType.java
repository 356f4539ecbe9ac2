package com.callazo.logicbuilder.foundation.interfaces;

/**
 * Marker interface shared by microblock definitions, wires, labels, and logic blocks.
 */
public interface ObjectType
{
}
