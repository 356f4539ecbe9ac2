/*
 * Unchecked exception holding only a message; ToolPaletteBuilder.create documents throwing it.
 */
package com.callazo.addonsupport.logicbuilder.ui.toolpalette;

public class DuplicateToolNameException extends RuntimeException
{
    public DuplicateToolNameException(String msg)
    {
        super(msg);
    }
}
