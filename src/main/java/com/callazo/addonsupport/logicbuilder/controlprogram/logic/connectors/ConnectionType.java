/*
 * Two kinds of connection, binary or analog, reported by wires and receptacles.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors;

public enum ConnectionType
{
    Binary,
    Analog
}
