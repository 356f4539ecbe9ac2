package com.callazo.green.addonsupport.viewbuilder.control.specification;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A builder for a style.
 */
public interface StyleBuilder {
    /**
     * Sets the default text color.
     *
     * @param textColor the color to use, may be <code>null</code>
     * @return this builder.
     */
    @NotNull
    StyleBuilder setForegroundColor(@Nullable Color textColor);

    /**
     * Sets the default font to use when painting control text.
     *
     * @param newValue the font, may be <code>null</code>
     *
     * @return this builder object to continue styling.
     */
    @NotNull
    StyleBuilder setFont(@Nullable Font newValue);

    /**
     * Sets the default font point size.
     *
     * @param newValue the size of the fonts used
     *
     * @return this builder object to continue styling.
     */
    @NotNull
    StyleBuilder setFontSize(int newValue);

    /**
     * Sets whether control text is underlined by default.
     *
     * @param newValue true to underline.
     *
     * @return this builder object to continue styling.
     */
    @NotNull
    StyleBuilder setUnderlined(boolean newValue);

    /**
     * Sets whether control text is bold by default.
     *
     * @param newValue true for bold.
     *
     * @return this builder object to continue styling.
     */
    @NotNull
    StyleBuilder setBold(boolean newValue);

    /**
     * Sets whether control text is italic by default.
     *
     * @param newValue true for italic.
     *
     * @return this builder object to continue styling.
     */
    @NotNull
    StyleBuilder setItalic(boolean newValue);
}
