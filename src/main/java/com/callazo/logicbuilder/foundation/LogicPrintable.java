package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintableEx;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * <code>LogicPrintable</code> provides printing capabilities.
 * <p/>
 * There can be a clipping option so you can select to print only the portion of
 * the logic list which falls on the page being printed.
 * <p/>
 * Scaling factors smaller or larger than 1.0 can be set with
 * {@link #setPrintScale}.
 */
public class LogicPrintable implements PrintableEx
{
    private LanguageInfo languageInfo;
    private ValueSetIdentifier valueSetIdentifier;
    private Rectangle currentView;
    private Rectangle printableBounds;
    private String name;
    private int numberOfPagesWide;
    private int numberOfPagesHigh;
    private double printScale;
    private boolean clipping;
    protected LogicList logicList;

    /**
     * Creates a new instance of <code>LogicPrintable</code>.
     *
     * @param logicList the logic list which will be rendered and then
     *                  printed.
     * @param view      the view which is currently showing, returned scaled
     *                  by {@link #getCurrentView}.
     * @param name      used by {@link #getName}
     *                  to return a name for the printable which is to be
     *                  printed.
     */
    public LogicPrintable(LogicList logicList, Rectangle view, String name, LanguageInfo languageInfo,
                          ValueSetIdentifier valueSetIdentifier)
    {
        this.logicList = logicList;
        currentView = view;
        this.name = name;
        this.languageInfo = languageInfo;
        this.valueSetIdentifier = valueSetIdentifier;
        clipping = true;
        printScale = 1.0;
        printableBounds = logicList.calculateSmallestRectangle(false);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Set the scaling which needs to be applied to the logic printable.
     *
     * @param printScale scale factor
     */
    public void setPrintScale(double printScale)
    {
        this.printScale = printScale;
    }

    /**
     * Get the scale factor for the logic printable.
     *
     * @return double scale factor
     */
    public double getPrintScale()
    {
        return printScale;
    }

    /**
     * Renders a portion of <code>LogicList</code> according to the page which is
     * being printed right now. It essentially redirects the graphics so the
     * desired portion of the bigger graphics (in terms of pages) is rendered
     * for that specific page.
     *
     * @param g             graphics context provided. This is a graphics context
     *                      which is continually passed to the logical list rendering until all
     *                      pages are rendered.
     * @param pageBounds    the page bounds for the page which it is currently on.
     * @param currentPage   the page which is currently being rendered.
     */
    public void print(Graphics g, Rectangle2D.Double pageBounds, int currentPage)
    {
        // Top left of the logic's bounding box in scaled (printed) units; page 0 starts here
        // instead of at the logic's origin.
        Point startDrawingAtBoundOfPrintable = new Point((int) (printableBounds.getBounds().getLocation().x * printScale),
                (int) (printableBounds.getBounds().getLocation().y * printScale));

        Graphics2D g2D = (Graphics2D) g;
        DirtyRegion dirtyRegion = null;

        // Coordinate in the printable which represents the top left coordinate
        // for the current page which we are working on. This coordinate is in
        // absolute terms, starting from top left of whole printable area.
        //
        // It's used to calculate how large the clip bounds need to be.
        int currentPageXCoordinate = (int) ((currentPage % numberOfPagesWide) * pageBounds.getWidth()) + startDrawingAtBoundOfPrintable.x;
        int currentPageYCoordinate = (int) ((currentPage / numberOfPagesWide) * pageBounds.getHeight()) + startDrawingAtBoundOfPrintable.y;

        if (clipping)
        {
            // The clip is in page coordinates and is set before any translate, so it stays fixed
            // to the page area.
            g2D.setClip(pageBounds);
            Rectangle clipBounds = new Rectangle(currentPageXCoordinate, currentPageYCoordinate,
                    pageBounds.getBounds().width, pageBounds.getBounds().height);
            // The dirty region is handed to logicList.print, which draws in unscaled logic
            // coordinates, so the page rectangle is divided back by printScale.
            dirtyRegion = new RectangularDirtyRegion(getScaledBounds(clipBounds));
        }

        // Translate the graphics to be where the print page is drawn.
        g2D.translate(pageBounds.getX(), pageBounds.getY());

        // Translate the graphics so our starting point coordinate is at the origin
        // of the printable area. Needs to be accounted for when we translate back.
        // This way we draw the 1st page at 0,0. This is because the clip bounds are
        // already translated by pageBounds.getX and pageBounds.getY.
        g2D.translate(-currentPageXCoordinate, -currentPageYCoordinate);
        // Scaling comes after both translations, so the offsets above are in printed units while
        // drawing runs in logic units.
        g2D.scale(printScale, printScale);

        // Does the actual drawing to g2D. Inside this method it also uses the
        // clip bounds.
        logicList.print(g2D, 1.0f, dirtyRegion, valueSetIdentifier);

        // Undo the scaling first so the translations below run in printed units.
        g2D.scale(1.0 / printScale, 1.0 / printScale);

        // Put the translation back so subsequent pages are drawn in the right spot.
        g2D.translate(currentPageXCoordinate, currentPageYCoordinate);
        g2D.translate(-pageBounds.getX(), -pageBounds.getY());
    }

    /**
     * Converts printed units to logic units. With printScale 0.5, a 600-wide page covers 1200
     * logic units. printScale must not be 0.
     */
    private Rectangle getScaledBounds(Rectangle rect)
    {
        int rectx = (int) (rect.x / printScale);
        int recty = (int) (rect.y / printScale);
        int width = (int) (rect.width / printScale);
        int height = (int) (rect.height / printScale);

        return new Rectangle(rectx, recty, width, height);
    }

    /**
     * Calculates how many total pages the logic would require to be printed. This is
     * entirely based on how much sheet space the logic needs on paper.
     *
     * @param pageBounds is the page bounds based on the page format the user selects, this
     *                   provides real estate for logic to be drawn.
     * @return number of pages required to print the whole logic
     */
    public int calculateNumberOfPages(Rectangle2D.Double pageBounds)
    {
        // Uses the smallest area required for the whole logic, scaled by the print scale.
        numberOfPagesWide = (int) Math.ceil((printableBounds.width * printScale / pageBounds.getWidth()));
        numberOfPagesHigh = (int) Math.ceil((printableBounds.height * printScale / pageBounds.getHeight()));

        return numberOfPagesWide * numberOfPagesHigh;
    }

    /**
     * Scaled copy of the logic's bounding box; the stored bounds are never changed.
     */
    public Rectangle getBounds()
    {
        int x = (int) (printableBounds.x * printScale);
        int y = (int) (printableBounds.y * printScale);
        int width = (int) (printableBounds.width * printScale);
        int height = (int) (printableBounds.height * printScale);

        return new Rectangle(x, y, width, height);
    }

    /**
     * Scaled copy of the view passed to the constructor.
     */
    public Rectangle getCurrentView()
    {
        int x = (int) (currentView.x * printScale);
        int y = (int) (currentView.y * printScale);
        int width = (int) (currentView.width * printScale);
        int height = (int) (currentView.height * printScale);

        return new Rectangle(x, y, width, height);
    }

    public void setClipping(boolean clipping)
    {
        this.clipping = clipping;
    }

    /**
     * Recomputes the page grid as a side effect, so print() uses the layout for these page bounds.
     */
    public int numberOfPagesWide(Rectangle2D.Double pageBounds)
    {
        calculateNumberOfPages(pageBounds);

        return numberOfPagesWide;
    }

    public int numberOfPagesTall(Rectangle2D.Double pageBounds)
    {
        calculateNumberOfPages(pageBounds);

        return numberOfPagesHigh;
    }
}
