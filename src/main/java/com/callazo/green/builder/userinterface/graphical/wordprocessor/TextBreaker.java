package com.callazo.green.builder.userinterface.graphical.wordprocessor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Breaks styled text into lines: each '\n' starts a new line and lines longer than the width wrap
 * at word boundaries. Text without a font attribute, and empty lines, use the breaker's font.
 */
public class TextBreaker
{
    private final Font font;
    private final FontRenderContext fontRenderContext;

    public TextBreaker(Font font, FontRenderContext fontRenderContext)
    {
        this.font = font;
        this.fontRenderContext = fontRenderContext;
    }

    /**
     * The lines of the text wrapped to the width; a width of 0 or less means no wrapping. There is
     * always at least one line.
     */
    public List<LineInfo> getLineInfo(AttributedString text, int width, FontRenderContext frc)
    {
        // A null context falls back to the one given at construction.
        FontRenderContext context = frc != null ? frc : fontRenderContext;
        List<LineInfo> lines = new ArrayList<LineInfo>();
        AttributedCharacterIterator iterator = text.getIterator();
        int begin = iterator.getBeginIndex();
        int end = iterator.getEndIndex();
        float y = 0;

        int paragraphStart = begin;
        // Using <= means empty text, or text ending in '\n', still ends with an empty line. For
        // example, "" gives one line and "a\n" gives two.
        while (paragraphStart <= end)
        {
            int paragraphEnd = findLineEnd(iterator, paragraphStart, end);
            if (paragraphEnd == paragraphStart)
            {
                // An empty line still takes the height of one line of the default font.
                LineMetrics metrics = font.getLineMetrics(" ", context);
                // For example, ascent 10, descent 3 and leading 1 add 14 to y.
                y += metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
                lines.add(new LineInfo(y));
            }
            else
            {
                AttributedString paragraph = new AttributedString(iterator, paragraphStart, paragraphEnd);
                // The default font is set over the whole paragraph first, and the caller's fonts
                // are laid over it afterwards. FONT outranks family, size and weight attributes,
                // so those apply only through a FONT.
                paragraph.addAttribute(TextAttribute.FONT, font);
                copyFonts(iterator, paragraphStart, paragraphEnd, paragraph);
                AttributedCharacterIterator paragraphIterator = paragraph.getIterator();
                LineBreakMeasurer measurer = new LineBreakMeasurer(paragraphIterator, context);
                // With no wrapping, each paragraph becomes exactly one layout.
                float wrapWidth = width > 0 ? width : Float.MAX_VALUE;
                // The paragraph copy is indexed from 0, not from paragraphStart.
                while (measurer.getPosition() < paragraphIterator.getEndIndex())
                {
                    TextLayout layout = measurer.nextLayout(wrapWidth);
                    // y moves down by the ascent to reach the baseline, then by descent and
                    // leading to reach the bottom. With 10, 3 and 1, line one has baseline 10 and
                    // bottom 14, and line two has baseline 24 and bottom 28.
                    y += layout.getAscent();
                    float baseline = y;
                    y += layout.getDescent() + layout.getLeading();
                    LineInfo line = new LineInfo(y);
                    line.add(new SegmentInfo(layout, 0, baseline));
                    lines.add(line);
                }
            }
            paragraphStart = paragraphEnd + 1;
        }
        return lines;
    }

    /**
     * The size of the text laid out without wrapping: the widest line by the total height.
     */
    public Dimension getSize(AttributedString text, FontRenderContext frc)
    {
        List<LineInfo> lines = getLineInfo(text, 0, frc);
        float width = 0;
        for (LineInfo line : lines)
        {
            for (SegmentInfo segment : line)
            {
                width = Math.max(width, segment.getxPosition() + segment.getWidth());
            }
        }
        // getLineInfo always returns at least one line, so this index is valid.
        float height = lines.get(lines.size() - 1).getMaximumYPosition();
        // Rounded up so that the text is not clipped. For example, 12.2 becomes 13.
        return new Dimension((int) Math.ceil(width), (int) Math.ceil(height));
    }

    private static int findLineEnd(AttributedCharacterIterator iterator, int start, int end)
    {
        // end is exclusive. setIndex returns the character at the index.
        for (int index = start; index < end; index++)
        {
            if (iterator.setIndex(index) == '\n')
                return index;
        }
        return end;
    }

    /**
     * Puts back the fonts the caller set, which the default font added above would otherwise hide.
     */
    private static void copyFonts(AttributedCharacterIterator source, int start, int end, AttributedString target)
    {
        int index = start;
        while (index < end)
        {
            source.setIndex(index);
            // Runs are clipped at end and shifted by start, because the target string is indexed
            // from 0.
            int runLimit = Math.min(source.getRunLimit(TextAttribute.FONT), end);
            Object runFont = source.getAttribute(TextAttribute.FONT);
            // Runs without a font keep the default font.
            if (runFont != null)
                target.addAttribute(TextAttribute.FONT, runFont, index - start, runLimit - start);
            index = runLimit;
        }
    }
}
