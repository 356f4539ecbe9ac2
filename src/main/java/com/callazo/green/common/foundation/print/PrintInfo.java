/*
 * Holds the settings of one print job and turns them into what the Java print API and a
 * PrintableEx need. The constructor picks a print service and a paper size from the locale, and
 * setters can change service, paper, orientation and margins afterwards. getPrintAttributeSet
 * passes paper and orientation to a print request. getMediaBounds converts the paper's inch size
 * into a point rectangle, and getPrintableBounds builds on it by subtracting the inch margins,
 * also converted to points.
 */
package com.callazo.green.common.foundation.print;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

/**
 * What a print job needs: the printable, the print service, the paper, the orientation and the
 * margins. Sizes on the page are in points (1/72 inch); margins are in inches.
 */
public class PrintInfo
{
    /**
     * Page margins, in inches.
     */
    public static class Margins
    {
        /**
         * All four margins are in inches, and getPrintableBounds multiplies each by 72 to get
         * points.
         */
        private double top;
        private double left;
        private double bottom;
        private double right;

        public Margins(double top, double left, double bottom, double right)
        {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }

        public double getTop()
        {
            return top;
        }

        public double getLeft()
        {
            return left;
        }

        public double getBottom()
        {
            return bottom;
        }

        public double getRight()
        {
            return right;
        }
    }

    private static final double POINTS_PER_INCH = 72.0;
    private static final double DEFAULT_MARGIN = 0.5;

    private final PrintableEx printable;
    private PrintService currentService;
    private MediaSizeName mediaSizeName;
    private OrientationRequested orientation = OrientationRequested.PORTRAIT;
    private Margins margins = new Margins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);

    /**
     * Uses the default print service, letter paper in the US and Canada and A4 elsewhere,
     * portrait, and half inch margins.
     *
     * @throws PrinterNotFoundException if there is no print service
     */
    public PrintInfo(PrintableEx printable, LanguageInfo languageInfo) throws PrinterNotFoundException
    {
        this.printable = printable;
        // The default service is preferred, and the first of all available services is taken only
        // when there is no default. With no services at all, construction fails.
        currentService = PrintServiceLookup.lookupDefaultPrintService();
        if (currentService == null)
        {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            if (services.length == 0)
            {
                // Without a LanguageInfo the message is fixed English text instead of a resource
                // lookup.
                throw new PrinterNotFoundException(languageInfo == null ? "No printer found" : languageInfo.getText("no-printer-found"));
            }
            currentService = services[0];
        }
        String country = Locale.getDefault().getCountry();
        // The country of the default locale decides the paper: US and CA give NA letter, and any
        // other country gives ISO A4.
        mediaSizeName = "US".equals(country) || "CA".equals(country) ? MediaSizeName.NA_LETTER : MediaSizeName.ISO_A4;
    }

    public PrintableEx getPrintable()
    {
        return printable;
    }

    public PrintService getCurrentService()
    {
        return currentService;
    }

    public void setCurrentService(PrintService currentService)
    {
        this.currentService = currentService;
    }

    public MediaSizeName getMediaSizeName()
    {
        return mediaSizeName;
    }

    public void setMediaSizeName(MediaSizeName mediaSizeName)
    {
        this.mediaSizeName = mediaSizeName;
    }

    public OrientationRequested getOrientation()
    {
        return orientation;
    }

    public void setOrientation(OrientationRequested orientation)
    {
        this.orientation = orientation;
    }

    public Margins getMargins()
    {
        return margins;
    }

    public void setMargins(Margins margins)
    {
        this.margins = margins;
    }

    public PrintRequestAttributeSet getPrintAttributeSet()
    {
        PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
        // Only paper and orientation go into the request; margins and the chosen service are not
        // part of this attribute set.
        attributeSet.add(mediaSizeName);
        attributeSet.add(orientation);
        return attributeSet;
    }

    /**
     * @return the whole sheet, in points, turned for landscape
     */
    public Rectangle2D.Double getMediaBounds()
    {
        // The lookup gives the sheet in inches. A4 is about 8.27 by 11.69 inches, which is about
        // 595 by 842 points; letter is 612 by 792 points.
        MediaSize size = MediaSize.getMediaSizeForName(mediaSizeName);
        double width = size.getX(MediaSize.INCH) * POINTS_PER_INCH;
        double height = size.getY(MediaSize.INCH) * POINTS_PER_INCH;
        // Both landscape orientations swap width and height, so letter becomes 792 by 612 points.
        // The rectangle's origin stays at 0,0.
        if (orientation == OrientationRequested.LANDSCAPE || orientation == OrientationRequested.REVERSE_LANDSCAPE)
        {
            double swap = width;
            width = height;
            height = swap;
        }
        return new Rectangle2D.Double(0, 0, width, height);
    }

    /**
     * @return the sheet less the margins, in points
     */
    public Rectangle2D.Double getPrintableBounds()
    {
        Rectangle2D.Double media = getMediaBounds();
        double left = margins.getLeft() * POINTS_PER_INCH;
        double top = margins.getTop() * POINTS_PER_INCH;
        // Width loses both side margins: letter portrait with half-inch margins gives 612 - 36 -
        // 36 = 540 points, and the origin moves to 36,36.
        double width = media.getWidth() - left - margins.getRight() * POINTS_PER_INCH;
        double height = media.getHeight() - top - margins.getBottom() * POINTS_PER_INCH;
        // Margins wider than the sheet would give a negative size, so width and height are clamped
        // to zero while the origin still shifts by the margins.
        return new Rectangle2D.Double(media.getX() + left, media.getY() + top, Math.max(0, width), Math.max(0, height));
    }
}
