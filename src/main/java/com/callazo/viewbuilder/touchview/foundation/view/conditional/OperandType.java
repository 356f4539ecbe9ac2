/*
 * Second-operand kinds; Path makes value2 parse into a path object.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

public enum OperandType {
    Text,
    Number,
    Path
}
