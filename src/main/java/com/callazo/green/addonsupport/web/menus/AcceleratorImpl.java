/*
 * Holds the key character and modifier that make up a menu accelerator; both are set only by the
 * constructor and only read afterwards.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public class AcceleratorImpl implements Accelerator {
    private char keyChar;
    private Modifier modifier;

    public AcceleratorImpl(char keyChar, Modifier modifier) {
        this.keyChar = keyChar;
        this.modifier = modifier;
    }

    public char getKeyChar() {
        return keyChar;
    }

    @NotNull
    public Modifier getModifier() {
        return modifier;
    }
}
