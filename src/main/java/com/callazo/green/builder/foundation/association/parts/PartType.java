/*
 * Kinds of association part; the z-order sorter ranks all but Dummy.
 */
package com.callazo.green.builder.foundation.association.parts;

public enum PartType
{
    Dummy,
    Oval,
    Label,
    NavigationRegion,
    VariableColor
}
