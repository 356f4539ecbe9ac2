package com.callazo.addonsupport.logicbuilder.ui.toolpalette;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Creates a tool pallete within the Logic Builder.
 */
public interface ToolPaletteBuilder
{
    /**
     * <p>Specifies that this tool palette should position itself along the left side of the LogicPanel. For best results when using {@link #floating()},
     * this should be called with {@link #bottom()}.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder left();

    /**
     * <p>Specifies that this tool palette should position itself along the bottom of the LogicPanel. For best results when using {@link #floating()},
     * this should be called with {@link #left()}.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder bottom();

    /**
     * <p>Specifies that this palette will be able to be moved and resized outside of the LogicPanel.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder floating();

    /**
     * <p>Specifies that this tool palette be constrained to the LogicPanel (but still allow it to be resized within the LogicPanel)
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder attached();

    /**
     * <p>Specifies the icon to be used with the tool palette.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder icon(@NotNull Icon icon);

    /**
     * <p>Adds a named panel to the tool palette.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder addPanel(@NotNull String name, @NotNull JPanel panel);

    /**
     * <p>Specifies the preferred or desired size of the attached or float tool palette.
     *
     * @return this {@link ToolPaletteBuilder}
     */
    ToolPaletteBuilder setSize(int width, int height);

    /**
     * Creates a tool palette using the built-up properties.
     *
     * @throws DuplicateToolNameException Thrown if a palette with the same name already exists.
     */
    ToolPalette create();
}
