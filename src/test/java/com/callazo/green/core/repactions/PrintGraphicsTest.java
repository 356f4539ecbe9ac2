/*
 * Checks PrintGraphics page breaking through the Printable contract. With a 40-point font and an
 * imageable area only 60 points high, each of the two message lines takes its own page, so pages 0
 * and 1 exist and page 2 does not.
 */
package com.callazo.green.core.repactions;

import org.junit.jupiter.api.Test;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import static org.junit.jupiter.api.Assertions.*;

/** The print reporting action lays its text out in pages of the printer's page format. */
class PrintGraphicsTest
{
    @Test
    void aLineTallerThanHalfThePageGetsAPageOfItsOwn() throws Exception
    {
        PrintGraphics printer = new PrintGraphics();
        printer.setFont("Dialog", java.awt.Font.PLAIN, 40);
        printer.setMsg("Alarm: zone 4 too warm\nAlarm: zone 5 too cold");
        Paper paper = new Paper();
        // 60 points of printable height: one 40-point line fits, but a second line would need 80.
        paper.setImageableArea(0, 0, 612, 60);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        // Any Graphics will do to draw on, since only the returned page codes are checked.
        Graphics g = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).getGraphics();

        assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 0));
        assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 1));
        assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, format, 2));
    }
}
