package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;

/**
 * The Palette class represents a single palette that is to be drawn on all the palette sections.  The purpose of
 * this class is to draw the palette on the palette section in the component such that the images for the microblocks
 * may be placed on the palette in a user friendly manner.
 *
 */
public class Palette
{
    private static final Color SELECTED_COLOR = Color.white;
    /**
     * Taken from the look and feel when the class loads, so it may be null if the key is not
     * defined.
     */
    public static final Color HIGHLIGHT_COLOR = UIManager.getColor("Menu.selectionBackground");
    public static final int BUFFER = 1;
    private PaletteItemTooltip tooltip;
    private ComponentInteraction componentInteraction;
    private ItemSelectionInteraction itemSelectionInteraction;
    private PaletteSection ourSection;
    private MouseMotionAdapter mouseMotionListener;
    private MouseAdapter mouseListener;
    private boolean isEnabled = true;

    /**
     * The ComponentInteraction interface describes methods for interacting with the Swing component for the palette.
     */
    public interface ComponentInteraction extends PaletteSectionSelectionInteraction
    {
        /**
         * @return the JComponent that needs to have a modification to the select or highlight indicator.
         */
        JComponent getJComponent();

        /**
         * Notify the component that an attempted selection was made on a palette item.
         */
        void selectionAttempted();
    }

    /**
     * This interface describes methods for changing the current and highlighted items for a palette.
     */
    public interface ItemSelectionInteraction
    {
        /**
         * @return the PaletteItem that is current.
         */
        PaletteItem getCurrentPaletteItem();

        /**
         * Set the PaletteItem that will be the new 'current'.
         * @param paletteItem the palette item to be set as current.
         */
        void setCurrentPaletteItem(PaletteItem paletteItem);

        /**
         * @return the PaletteItem that is highlighted.
         */
        PaletteItem getHighlightedPaletteItem();

        /**
         * Set the PaletteItem that will be highlighted.
         * @param paletteItem the palette item to be highlighted, or null for none.
         */
        void setHighlightedPaletteItem(PaletteItem paletteItem);
    }

    /**
     * Create the palette to draw on the ComponentInteraction.
     * @param componentInteraction allows interaction with the palette's component.
     * @param itemSelectionInteraction allows interaction with selecting palette items.
     */
    public Palette(ComponentInteraction componentInteraction, ItemSelectionInteraction itemSelectionInteraction)
    {
        this.componentInteraction = componentInteraction;
        this.itemSelectionInteraction = itemSelectionInteraction;
        // The tooltip is bound to the component now, so getJComponent must already return the
        // component when the palette is built.
        this.tooltip = new PaletteItemTooltip(componentInteraction.getJComponent());
        createListeners();
        // Listeners are attached at construction because a palette starts enabled.
        addListeners();
    }

    /**
     * @return the PaletteSection that controls this palette.
     */
    public PaletteSection getSection()
    {
        return ourSection;
    }

    /**
     * Set the palette section that controls this palette.
     * @param section the PaletteSection to draw this palette.
     */
    public void setSection(PaletteSection section)
    {
        this.ourSection = section;
    }

    /**
     * Draw the palette on the palette component.
     * @param g the Graphics2D object that allows drawing of graphics.
     */
    public void paint(Graphics2D g)
    {
        // setSection must be called before the first paint, or this throws on a null section.
        Dimension size = ourSection.getSize();

        g.setColor(Color.black);
        g.fillRect(0, 0, size.width, size.height);

        Image menuImage;

        if (isEnabled)
            menuImage = ourSection.getMenuImage();
        else
            menuImage = ourSection.getDisabledMenuImage();

        if (menuImage != null)
            g.drawImage(menuImage, 0, 0, null);

        boolean drawHighlight = false;
        boolean drawSelection = false;

        Iterator it = ourSection.getItems().iterator();
        while (it.hasNext())
        {
            PaletteItem menuItem = (PaletteItem) it.next();
            // Every item is asked to paint; each item itself skips painting when hidden.
            menuItem.paintOnMenu(g);

            // Selection and highlight outlines are drawn only for items that are visible in this
            // section, so an item current in another section gets no outline here.
            if (menuItem.isVisible())
            {
                if (itemSelectionInteraction.getCurrentPaletteItem() == menuItem)
                    drawSelection = true;

                if (itemSelectionInteraction.getHighlightedPaletteItem() == menuItem)
                    drawHighlight = true;
            }
        }

        // Outlines are drawn after all items so no later item image covers them; the highlight
        // goes last and wins where both fall on the same item.
        if (isEnabled)
        {
            if (drawSelection)
                itemSelectionInteraction.getCurrentPaletteItem().highlightOnMenu(g, SELECTED_COLOR);
            if (drawHighlight)
                itemSelectionInteraction.getHighlightedPaletteItem().highlightOnMenu(g, HIGHLIGHT_COLOR);
        }
    }

    /**
     * @return the tool tip object for this palette section.
     */
    public JToolTip createToolTip()
    {
        return tooltip;
    }

    /**
     * Set up the listeners to be applied to the ComponentInteraction object.
     */
    private void createListeners()
    {
        mouseMotionListener = new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                highlightItem(e.getPoint());
            }
        };

        mouseListener = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Right button presses are ignored so they neither select nor count as a selection
                // attempt.
                if (e.getButton() != MouseEvent.BUTTON3)
                {
                    handleClick(e.getPoint());
                    // Reported for every non-right press, even one that hits no item.
                    componentInteraction.selectionAttempted();
                }
            }

            public void mouseExited(MouseEvent e)
            {
                itemSelectionInteraction.setHighlightedPaletteItem(null);
                componentInteraction.getJComponent().repaint();
            }
        };
    }

    /**
     * Add the mouse listeners to the ComponentInteraction.
     */
    private void addListeners()
    {
        // Removing first keeps a repeated enable from adding the same listeners twice, which would
        // double every event.
        removeListeners();
        componentInteraction.getJComponent().addMouseMotionListener(mouseMotionListener);
        componentInteraction.getJComponent().addMouseListener(mouseListener);
    }

    /**
     * Remove the mouse listeners from the ComponentInteraction.
     */
    private void removeListeners()
    {
        componentInteraction.getJComponent().removeMouseMotionListener(mouseMotionListener);
        componentInteraction.getJComponent().removeMouseListener(mouseListener);
    }

    /**
     * Handle the click of the mouse on the palette, presumably to select the palette item that is
     * under the click.
     *
     * @param where is the point where the mouse click occurred.
     */
    private void handleClick(Point where)
    {
        PaletteItem clicked = getItemAt(where);

        if (clicked != null)
        {
            // Clicking an item that cannot be selected clears the current item rather than leaving
            // the old one.
            if (!clicked.canBeSelected())
                itemSelectionInteraction.setCurrentPaletteItem(null);
            else
            {
                itemSelectionInteraction.setCurrentPaletteItem(clicked);
                // The highlight is cleared so only the white selection outline shows until the
                // mouse moves again.
                itemSelectionInteraction.setHighlightedPaletteItem(null);
                clicked.selected();
            }
        }
        componentInteraction.getJComponent().repaint();
    }

    /**
     * Return a palette item that is found at the indicated point
     *
     * @param where is the point being tested
     * @return the visible item that contains the point or null if none.
     */
    private PaletteItem getItemAt(Point where)
    {
        PaletteItem 	foundMenuItem = null;
        Iterator		it = ourSection.getItems().iterator();

        // Returns the first visible item in section order that contains the point; a later
        // overlapping item is never found.
        while (it.hasNext() && foundMenuItem == null)
        {
            foundMenuItem = (PaletteItem)it.next();
            if (!foundMenuItem.isVisible() || !foundMenuItem.contains(where))
                foundMenuItem = null;
        }

        return foundMenuItem;
    }

    /**
     * This method is the handler for the mouse over events.  We would like to highlight an item when
     * the cursor is over the item.
     *
     * @param where is the point to be tested for a new highlight.
     */
    private void highlightItem(Point where)
    {
        PaletteItem newItem = getItemAt(where);

        // Items that cannot be selected get neither a highlight nor a tooltip.
        if ( newItem == null || !newItem.canBeSelected())
        {
            tooltip.setItem(null);
            itemSelectionInteraction.setHighlightedPaletteItem(null);
        }
        else
        {
            tooltip.setItem(newItem);
            itemSelectionInteraction.setHighlightedPaletteItem(newItem);
        }
        componentInteraction.getJComponent().repaint();
    }

    /**
     * Control whether or not this palette is enabled.
     * @param shouldBeEnabled indicates whether or not this palette is to be enabled.
     */
    public void setEnabled(boolean shouldBeEnabled)
    {
        // Disabling detaches the mouse listeners, so hover and clicks stop; paint then uses the
        // disabled menu image and skips outlines.
        isEnabled = shouldBeEnabled;
        if (isEnabled)
            addListeners();
        else
            removeListeners();
    }

    /**
     * @return the enable status of this palette.
     */
    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * Set the font used for tooltips.
     *
     * @param font is the new font to be used for tool tips
     */
    public void setFont(Font font)
    {
        tooltip.setFont(font);
    }
}
