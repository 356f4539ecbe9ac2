/*
 * Names three standard properties: microblock path, microblock property and editable.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

public enum StandardProperty
{
    MicroblockPath, MicroblockProperty, Editable
}
