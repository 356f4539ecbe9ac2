package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * A tree node that gives its own text and icon in a language and may paint a decoration over its
 * cell (for example a mark on the icon).
 */
public interface DecorativeTreeNode
{
    /**
     * languageInfo may be null, as the renderer passes its own on unchecked.
     */
    Icon getIcon(LanguageInfo languageInfo);

    String getText(LanguageInfo languageInfo);

    /**
     * Paints over the cell after it was drawn, in the cell's coordinates.
     *
     * @param color the colour of the cell's text
     */
    void paintDecoration(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo);
}
