package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Base of the editable field panels that show an error message under the field; holds the text
 * area such messages are shown in.
 */
public abstract class AbstractEditableFieldErrorPanel extends JPanel
{
    /**
     * A wrapping text area whose preferred height is what its text needs at the width its
     * container gives it (so a long message takes more lines, not more width).
     */
    public static class BetterSizedTextArea extends JTextArea
    {
        public Dimension getPreferredSize()
        {
            Dimension preferred = super.getPreferredSize();
            Container parent = getParent();
            // Without wrapping, a parent, or a laid-out parent width, the normal preferred size is
            // kept.
            if (!getLineWrap() || parent == null || parent.getWidth() <= 0)
            {
                return preferred;
            }
            Insets insets = parent.getInsets();
            // The parent's inner width, at least 1. For example, a 200 px parent with 5 px insets
            // on each side gives 190.
            int width = Math.max(1, parent.getWidth() - insets.left - insets.right);
            // sizing the view to the width lets it compute the wrapped height
            setSize(width, Short.MAX_VALUE);
            // Short.MAX_VALUE height above keeps the height from limiting the wrap, so only the
            // width decides the line count.
            return new Dimension(width, super.getPreferredSize().height);
        }
    }
}
