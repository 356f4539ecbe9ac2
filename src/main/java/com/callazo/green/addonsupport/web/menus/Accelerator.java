package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an accelerator, generally the ctrl or alt key with another character to identify the menu entry.
 */
public interface Accelerator
{

    /**
     * Key used to specify the modifier used withe the <code>getKeyChar</code> to generate this accelerators.
     */
    enum Modifier {
        CTRL,
        ALT,
        SHIFT
    }
    
    /**
     * Each accelerator has exactly one modifier, so combinations such as ctrl plus shift cannot be
     * expressed.
     */
    char getKeyChar();
    
    @NotNull Modifier getModifier();
}
