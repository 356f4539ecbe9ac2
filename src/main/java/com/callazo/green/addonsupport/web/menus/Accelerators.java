package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for generating accelerators quickly.
 */
public class Accelerators
{
    /**
     * Static factory only; never instantiated.
     */
    private Accelerators(){}

    /**
     * Create an accelerator for the supplied character with the ctrl key.
     * @param c the character
     * @return the resulting accelerator
     */
    @NotNull
    public static Accelerator ctrl(char c)
    {
        // Unlike Link, this references ApplicationContextFactory directly. Calling it therefore
        // needs the platform classes present.
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", c, Accelerator.Modifier.CTRL);
    }

    /**
     * Create an accelerator for the supplied character with the alt key.
     * @param c the character
     * @return the resulting accelerator
     */
    @NotNull
    public static Accelerator alt(char c)
    {
        // Same bean as ctrl, with only the modifier changed.
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", c, Accelerator.Modifier.ALT);
    }
    
    /**
     * Create an accelerator for the supplied character with the shift key.
     * @param c the character
     * @return the resulting accelerator
     */
    @NotNull
    public static Accelerator shift(char c)
    {
        // Same bean as ctrl, with only the modifier changed.
        return ApplicationContextFactory.getBean(Accelerator.class, "accelerator", c, Accelerator.Modifier.SHIFT);
    }
    
}
