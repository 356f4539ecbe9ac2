/*
 * Shows one character in a Style by measuring it with font metrics and drawing it once into a
 * preview image, which paint then copies onto the graphics. The public constructor and restyle
 * measure first and render second, because renderPreview sizes its image from size. shallowCopy
 * goes through the protected constructor, which skips both steps, and then shares the existing
 * image.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

import com.callazo.green.common.foundation.Style;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class CharacterCell<CellType extends CharacterCell> extends CellAbstract<CharacterCell>
{
    public CharacterCell(Character character, Style style)
    {
        this.character = character;
        calculateActualSize(style);
        renderPreview(style);
    }

    protected Character character = null;

    public Character getCharacter()
    {
        return character;
    }

    @Override
    public CharacterCell shallowCopy()
    {
        CharacterCell shallowCopy = new CharacterCell(character);
        // The size is copied so one cell's later changes leave the other alone, while the image
        // object is shared.
        shallowCopy.size = new Dimension(size);
        shallowCopy.previewImage = previewImage;
        return shallowCopy;
    }

    protected CharacterCell(Character character)
    {
        this.character = character;
    }

    @Override
    public void paint(Graphics2D graphics2D)
    {
        graphics2D.drawImage(previewImage, 0, 0, null);
    }

    /**
     * Assigns a new previewImage object, so copies made earlier keep the old rendering.
     */
    public void restyle(Style style) {
        calculateActualSize(style);
        renderPreview(style);
    }

    protected Dimension size = new Dimension();

    @Override
    public Dimension getSize()
    {
        // Returns a copy so callers cannot alter the stored size.
        return new Dimension(size);
    }

    private void calculateActualSize(Style style)
    {
        // The 1x1 image exists only to get a Graphics2D carrying the style's font for FontMetrics;
        // height is ascent plus descent plus leading.
        BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = (Graphics2D) tempImage.getGraphics();
        g2D.setColor(style.getForegroundColor());
        g2D.setFont(style.getFont());
        FontMetrics fontMetrics = g2D.getFontMetrics();

        size.width = fontMetrics.stringWidth(character.toString());
        size.height = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();

        tempImage.flush();
        g2D.dispose();
    }

    protected BufferedImage previewImage = null;

    private void renderPreview(Style style)
    {
        if (previewImage != null) {
            previewImage.flush();
        }

        previewImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = (Graphics2D) previewImage.getGraphics();
        g2D.setColor(style.getForegroundColor());
        g2D.setFont(style.getFont());
        FontMetrics fontMetrics = g2D.getFontMetrics();

        size.width = fontMetrics.stringWidth(character.toString());
        size.height = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();

        // The baseline sits one pixel above the ascent and the underline two pixels below it.
        g2D.drawString(character.toString(), 0, fontMetrics.getAscent() - 1);

        if (style.isUnderlined())
        {
            g2D.drawLine(0, fontMetrics.getAscent() + 2, size.width, fontMetrics.getAscent() + 2);
        }


        g2D.dispose();
    }

    @Override
    public boolean isEqual(Cell cell) {
        if (cell instanceof CharacterCell) {
            // Compares characters only, so cells with the same character in different styles count
            // as equal.
            return getCharacter().equals(((CharacterCell) cell).getCharacter());
        }

        return false;
    }
}
