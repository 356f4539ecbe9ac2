/*
 * Builds a vertical Swing bar with a black strip of left and right arrow buttons above a panel
 * that draws one section of a Palette at a time. setSections measures every section, stretches its
 * expandable gaps to match the tallest one, stores the sections, fills the popup menu and selects
 * the first. Left clicks on the arrows cycle through the visible sections. Right clicks anywhere
 * on the bar open the popup. initialize must run before setSections or setEnabled, because it
 * creates the popup menu and arrow buttons those methods use. Each real section change is pushed
 * to SelectionChangedObserver instances through the ObservableOverlord.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.generic;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.palette.ExpandableGapPaletteItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class PaletteBar implements Palette.ComponentInteraction, Palette.ItemSelectionInteraction, PaletteSectionSelectionInteraction, InternationalizationObserver
{

    /**
     * currentPaletteItem is only stored here and handed to the popup menu when displayPopup opens
     * it.
     */
    public PaletteItem getCurrentPaletteItem()
    {
        return currentPaletteItem;
    }

    public void setCurrentPaletteItem(PaletteItem currentPaletteItem)
    {
        this.currentPaletteItem = currentPaletteItem;
    }


    /**
     * Called through notifyPaletteSelectionChanged only when setCurrentPaletteSection actually
     * switches to a different section.
     */
    public interface SelectionChangedObserver
    {
        void paletteSelectionChanged(PaletteSection currentPaletteSection);
    }


    public PaletteItem getHighlightedPaletteItem()
    {
        return highlightedPaletteItem;
    }

    public void setHighlightedPaletteItem(PaletteItem highlightedPaletteItem)
    {
        this.highlightedPaletteItem = highlightedPaletteItem;
    }


    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel;
    private PaletteBarPanel paletteBarPanel = new PaletteBarPanel();
    /**
     * The palette receives this bar twice, once for component interaction and once for item
     * selection. It holds the current section and does the painting of that section.
     */
    private Palette palette = new Palette(this, this);
    private PalettePopupMenu popupMenu;
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    /**
     * Every section passed to setSections is appended here and never removed.
     */
    private List<PaletteSection> availableSections = new ArrayList<PaletteSection>();
    /**
     * Rebuilt from availableSections by keeping only sections whose isVisible is true, in the same
     * order. Arrow navigation and the overall size both work from this list.
     */
    private List<PaletteSection> visibleSections = new ArrayList<PaletteSection>();
    private LanguageInfo applicationLanguageInfo;
    private PaletteItem currentPaletteItem;
    private PaletteItem highlightedPaletteItem;
    private ArrowButton previousButton;
    private ArrowButton nextButton;
    /**
     * Shared switch read by the arrow actions, displayPopup and the bar's background painting.
     */
    private boolean isEnabled = true;




    /**
     * Must be called once before setSections, setEnabled or any click handling, since popupMenu
     * and both arrow buttons stay null until setupUI runs.
     */
    public void initialize(LanguageInfo languageInfo)
    {
        this.applicationLanguageInfo = languageInfo;

        setupUI();
    }



    private void setupUI()
    {
        this.popupMenu = new PalettePopupMenu(this, this, this.applicationLanguageInfo);

        this.mainPanel.setLayout(new BoxLayout(this.mainPanel, BoxLayout.Y_AXIS));

        this.mainPanel.add(getButtonPanel());
        this.mainPanel.add(this.paletteBarPanel);
        this.mainPanel.setOpaque(false);

        this.mainPanel.invalidate();


        // Listeners are attached last because addListeners uses buttonPanel, which getButtonPanel
        // has only just created.
        addListeners();
    }

    /**
     * Despite its name, this builds a new panel on every call and stores it in buttonPanel as a
     * side effect.
     */
    private JPanel getButtonPanel()
    {
        this.buttonPanel = new JPanel();
        this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel, BoxLayout.X_AXIS));
        this.buttonPanel.setBackground(Color.black);

        // A right click (BUTTON3) opens the popup and a left click steps backwards. Both are
        // ignored while the bar is disabled.
        this.previousButton = new ArrowButton(this.applicationLanguageInfo.getImageIcon("left-arrow.gif"), new ArrowAction(){
            public void clicked(boolean isRightButton)
            {
                if (PaletteBar.this.isEnabled)
                {
                    if (isRightButton)
                    {
                        displayPopup();
                    }
                    else
                    {
                        selectPreviousSection();
                    }
                }
            }
        });


        this.nextButton = new ArrowButton(this.applicationLanguageInfo.getImageIcon("right-arrow.gif"), new ArrowAction(){
            public void clicked(boolean isRightButton)
            {
                if (PaletteBar.this.isEnabled){
                    if (isRightButton)
                    {
                        displayPopup();
                    }
                    else
                    {
                        selectNextSection();
                    }
                }
            }
        });

        this.buttonPanel.setOpaque(true);
        this.buttonPanel.add(this.previousButton);
        // A 12-pixel-wide spacer keeps the two arrows apart.
        this.buttonPanel.add(Box.createRigidArea(new Dimension(12,1)));
        this.buttonPanel.add(this.nextButton);

        return this.buttonPanel;
    }

    private void addListeners()
    {
        // Right clicks on the drawn palette area or on the arrow strip also open the section
        // popup.
        this.paletteBarPanel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    PaletteBar.this.displayPopup();
                }
            }

        });

        this.buttonPanel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    PaletteBar.this.displayPopup();
                }
            }

        });
    }

    public JPanel getMainPanel()
    {
        return this.mainPanel;
    }


    public void setCurrentPaletteSection(PaletteSection currentPaletteSection)
    {
        // Identity check, so re-selecting the current section neither repaints nor notifies
        // observers.
        if (this.palette.getSection() == currentPaletteSection)
        {
            return;
        }
        this.palette.setSection(currentPaletteSection);
        this.paletteBarPanel.repaint();

        notifyPaletteSelectionChanged(currentPaletteSection);

    }


    public PaletteSection getCurrentPaletteSection()
    {
        return this.palette.getSection();
    }


    public JComponent getJComponent()
    {
        return this.paletteBarPanel;
    }



    public void selectionAttempted()
    {

    }



    /**
     * Appends to the sections already held rather than replacing them. Sizing runs before the
     * sections are stored. The overall size is taken from visible sections only. The first section
     * of the passed list is then selected whether or not it is visible, and an empty list selects
     * nothing.
     */
    public void setSections(List<PaletteSection> availableSections)
    {
        sizePaletteSectionItems(availableSections);

        Iterator iterator = availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = (PaletteSection) iterator.next();
            this.availableSections.add(paletteSection);
            this.popupMenu.addInitializedSection(paletteSection);

        }

        rebuildVisiblePalettes();

        calculateOverallSize();


        if(availableSections.size() > 0)
        {
            PaletteSection paletteSection = availableSections.get(0);
            setCurrentPaletteSection(paletteSection);
        }
    }

    private void sizePaletteSectionItems(List<PaletteSection> availableSections)
    {
        // Carries each section's collapsed gaps and collapsed height from the measuring pass to
        // the resizing pass.
        HashMap<PaletteSection, PaletteBar.PaletteSectionInfo> gapMap = new HashMap<PaletteSection, PaletteSectionInfo>();
        int maximumHeight = 0;

        // go through each section with its gaps collapsed and measure its height;
        // also while we are there, determine maximum height needed;
        Iterator<PaletteSection> iterator = availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = iterator.next();
            DetermineMaximumHeightVisitor visitor = new DetermineMaximumHeightVisitor();
            visitSectionItemsForSizingPurposes(paletteSection, visitor);
            // maximumHeight ends as the tallest collapsed section, the height every section's gaps
            // are stretched to reach.
            maximumHeight = Math.max(visitor.totalHeight, maximumHeight);

            PaletteSectionInfo paletteSectionInfo = new PaletteSectionInfo(visitor.gaps, visitor.totalHeight);
            gapMap.put(paletteSection, paletteSectionInfo);
        }

        // adjust all expanding gaps to meet the maximum;
        iterator = availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = iterator.next();
            PaletteSectionInfo paletteSectionInfo =gapMap.get(paletteSection);
            resizeExpandingGapItems(maximumHeight, paletteSectionInfo.sizeOfNonGaps, paletteSectionInfo.gapPaletteItems);
        }


        // set the palette item locations;
        iterator = availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = iterator.next();

            SetLocationVisitor visitor = new SetLocationVisitor();
            // The walk is repeated because item locations and section sizes must use the gap
            // heights set in the previous pass.
            visitSectionItemsForSizingPurposes(paletteSection, visitor);
        }


    }

    /**
     * A null gap list is replaced by an empty one so resizeExpandingGapItems can test isEmpty
     * safely.
     */
    private class PaletteSectionInfo
    {
        List<ExpandableGapPaletteItem> gapPaletteItems;
        private int sizeOfNonGaps;

        private PaletteSectionInfo(List<ExpandableGapPaletteItem> gaps, int sizeOfNonGaps)
        {
            this.sizeOfNonGaps = sizeOfNonGaps;

            if (gaps == null)
            {
                this.gapPaletteItems = new ArrayList<ExpandableGapPaletteItem>();
            }
            else
            {
                this.gapPaletteItems = gaps;
            }
        }
    }


    /**
     * Gaps are collapsed inside visitItem, before the walker reads each item's size. Because of
     * this, the following items' y positions and totalHeight measure only non-gap content. Gaps
     * are collected in visiting order.
     */
    private class DetermineMaximumHeightVisitor implements SectionItemVisitor
    {
        private List<ExpandableGapPaletteItem> gaps;
        private int totalHeight;

        private DetermineMaximumHeightVisitor()
        {
            this.gaps = new ArrayList<ExpandableGapPaletteItem>();
            this.totalHeight =0;
        }

        public void visitItem(PaletteItem paletteItem, int xLocation, int yLocation)
        {
            if (paletteItem instanceof ExpandableGapPaletteItem)
            {
                ExpandableGapPaletteItem expandingGapPaletteItem = (ExpandableGapPaletteItem) paletteItem;
                expandingGapPaletteItem.setSizeOnMenuToNothing();
                gaps.add(expandingGapPaletteItem);
            }
            // This value is overwritten on every visit, so it ends as the bottom edge of the last
            // visible item, header offset included. It stays 0 when a section has no visible
            // items.
            this.totalHeight = yLocation + paletteItem.getSizeOnMenu().height;
        }

        public void sectionComplete(PaletteSection paletteSection, int maxWidth, int yLocation)
        {

        }
    }


    private void resizeExpandingGapItems(int maximumHeight, int heightOfNonGapItems, List<ExpandableGapPaletteItem> gapPaletteItems)
    {
        // Sections without gaps are left alone. This also avoids dividing by zero below.
        if (gapPaletteItems.isEmpty())
        {
            return;
        }

        int difference = maximumHeight - heightOfNonGapItems;
        // The shortfall is split evenly with integer division, and the remainder is dropped. For
        // example, with a maximum of 100, non-gap height 59 and two gaps, each gap gets 41 / 2 =
        // 20 and the section ends 1 pixel short. The difference cannot be negative, because both
        // values come from the same list.
        int sizeOfEachGap = difference / gapPaletteItems.size();

        Iterator<ExpandableGapPaletteItem> iterator = gapPaletteItems.iterator();
        while (iterator.hasNext())
        {
            ExpandableGapPaletteItem expandingGapPaletteItem = iterator.next();

            // Gap width is fixed at 10. Only the height varies.
            expandingGapPaletteItem.setSize(10, sizeOfEachGap);
        }
    }


    /**
     * Second visitor, used once gaps have their final height. It moves each item to the point the
     * walker computed and sets the section's size from the walker's final totals.
     */
    private class SetLocationVisitor implements SectionItemVisitor
    {
        public void visitItem(PaletteItem paletteItem, int xLocation, int yLocation)
        {

            paletteItem.setLocation(new Point(xLocation, yLocation));
        }

        public void sectionComplete(PaletteSection paletteSection, int maxWidth, int yLocation)
        {
            paletteSection.setSize(maxWidth, yLocation);
        }
    }




    private interface SectionItemVisitor
    {
        void visitItem(PaletteItem paletteItem, int xLocation, int yLocation);
        void sectionComplete(PaletteSection paletteSection, int maxWidth, int yLocation);

    }

    /**
     * Walks a section's visible items top to bottom, starting 1 pixel below the menu image (or a
     * 10x10 default header). Each item is placed at x=1, and the walker advances by its height
     * plus 1. For example, with a 40x12 image and two 41x15 items, the items go at y=13 and y=29,
     * and sectionComplete gets width 41+2=43 and height 45+1=46.
     */
    private void visitSectionItemsForSizingPurposes(PaletteSection paletteSection, SectionItemVisitor visitor)
    {
        int maxWidth = 10;  //this is the default, when the section has no menu image
        int maxHeight = 10;

        if (paletteSection.getMenuImage() != null)
        {
            maxWidth = paletteSection.getMenuImage().getWidth(null);
            maxHeight = paletteSection.getMenuImage().getHeight(null);
        }

        int yLocation = 1 + maxHeight;

        Iterator<PaletteItem> iterator = paletteSection.getItems().iterator();
        while (iterator.hasNext())
        {
            PaletteItem paletteItem = iterator.next();
            // Invisible items get no location and take up no space.
            if (paletteItem.isVisible())
            {
                visitor.visitItem(paletteItem, 1, yLocation);

                Dimension dimension = paletteItem.getSizeOnMenu();
                yLocation += dimension.height + 1;

                maxWidth = Math.max(maxWidth, dimension.width);
            }
        }

        visitor.sectionComplete(paletteSection, maxWidth + 2, yLocation + 1);
    }






    /**
     * Returns the same mutable Dimension for every size query, so layout managers see exactly what
     * calculateOverallSize wrote into it.
     */
    private class PaletteBarPanel extends JPanel
    {
        private Dimension size = new Dimension(0,0);


        public Dimension getSize()
        {
            return this.size;
        }


        public Dimension getPreferredSize()
        {
            return this.size;
        }


        public Dimension getMinimumSize()
        {
            return this.size;
        }


        public Dimension getMaximumSize()
        {
            return this.size;
        }


        protected void paintComponent(Graphics graphics)
        {
            Graphics2D graphics2D = (Graphics2D) graphics;
            Dimension currentSize = getSize();

            // isEnabled here is PaletteBar's field, not a Component method call. The background is
            // black when enabled and gray when disabled, and the palette paints on top of it.
            if (isEnabled)
            {
                graphics.setColor(Color.black);
            }
            else
            {
                graphics.setColor(Color.gray);
            }

            graphics.fillRect(0,0, currentSize.width, currentSize.height);
            PaletteBar.this.palette.paint(graphics2D);
        }


        /**
         * Tooltips are built by the palette, not by Swing's default.
         */
        public JToolTip createToolTip()
        {
            return PaletteBar.this.palette.createToolTip();
        }
    }



    private interface ArrowAction
    {
        void clicked(boolean isRightButton);

    }


    /**
     * Width and height are maximised independently over visible sections. For example, 43x46 and
     * 60x30 give a 60x46 panel.
     */
    private void calculateOverallSize()
    {
        int width = 0;
        int height = 0;


        Iterator<PaletteSection> iterator = visibleSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = iterator.next();
            Dimension dimension = paletteSection.getSize();
            width = Math.max(dimension.width, width);
            height = Math.max(dimension.height, height);

        }

        this.paletteBarPanel.size.setSize(width, height);

        Component parent = this.paletteBarPanel.getParent();
        // Before the panel has a parent, only the stored size changes. Once it is in a container,
        // the parent is revalidated so the new size takes effect.
        if (parent != null)
        {
            this.mainPanel.invalidate();
            parent.invalidate();
            parent.validate();
            parent.doLayout();

        }
    }






    private void displayPopup()
    {
        if (this.isEnabled)
        {
            this.popupMenu.displayPopup(this.paletteBarPanel, this.currentPaletteItem);
    }
    }


    public void selectNextSection()
    {
        if (this.visibleSections.size() == 0)
        {
            return;
        }
        // If the current section is not visible, indexOf returns -1 and the next index becomes 0.
        // For example, with three visible sections, index 2 wraps round to 0.
        int index = this.visibleSections.indexOf(this.palette.getSection());
        index = getNextSectionIndex(index);
        PaletteSection paletteSection = this.visibleSections.get(index);
        this.setCurrentPaletteSection(paletteSection);
    }



    private int getNextSectionIndex(int currentIndex)
    {
        if (currentIndex < this.visibleSections.size() -1)
        {
            currentIndex++;
        }
        else
        {
            currentIndex = 0;
        }
        return currentIndex;
    }


    public void selectPreviousSection()
    {
        if (this.visibleSections.size() == 0)
        {
            return;
        }
        // A -1 index from an invisible current section is not greater than 0, so it maps to the
        // last section. Index 0 also wraps round to the last.
        int index = this.visibleSections.indexOf(this.palette.getSection());
        index = getPreviousSectionIndex(index);
        PaletteSection paletteSection = this.visibleSections.get(index);
        this.setCurrentPaletteSection(paletteSection);
    }



    private int getPreviousSectionIndex(int currentIndex)
    {
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        else
        {
            currentIndex = this.visibleSections.size() -1;
        }
        return currentIndex;
    }




    /**
     * A fixed-size image button sized from its icon. On hover it draws an outline in
     * Palette.HIGHLIGHT_COLOR, and it forwards clicks to its ArrowAction.
     */
    private class ArrowButton extends JComponent
    {
        private Image image;
        private boolean isHighlighted = false;
        private Dimension size;
        private ArrowAction action;

        public ArrowButton(ImageIcon imageIcon, ArrowAction arrowAction)
        {
            this.action = arrowAction;
            this.image = imageIcon.getImage();
            this.size = new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight());
            addListeners();
        }

        private void addListeners()
        {
            addMouseListener(new MouseAdapter()
            {
                public void mouseEntered(MouseEvent mouseEvent)
                {
                    // isEnabled() here is the button's own Component state, set by
                    // PaletteBar.setEnabled. Clicks are therefore gated here and again by the
                    // bar's field inside the ArrowAction.
                    if (isEnabled())
                    {
                        isHighlighted = true;
                        repaint();
                    }
                }

                public void mouseExited(MouseEvent mouseEvent)
                {
                    if (isEnabled())
                    {
                        isHighlighted = false;
                        repaint();
                    }
                }

                public void mouseClicked(MouseEvent mouseEvent)
                {
                    if (isEnabled())
                    {
                        action.clicked(mouseEvent.getButton() == MouseEvent.BUTTON3);
                    }
                }
            });
        }

        protected void paintComponent(Graphics graphics)
        {
            Graphics2D graphics2D = (Graphics2D) graphics;
            graphics2D.drawImage(this.image, 0,0,null);
            if (this.isHighlighted)
            {
                graphics2D.setColor(Palette.HIGHLIGHT_COLOR);
                // Subtracting 1 keeps the outline's right and bottom edges inside the component.
                graphics2D.drawRect(0,0, this.size.width -1, this.size.height -1);
            }
        }

        public Dimension getSize()
        {
            return this.size;
        }


        public Dimension getPreferredSize()
        {
            return this.size;
        }


        public Dimension getMinimumSize()
        {
            return this.size;
        }


        public Dimension getMaximumSize()
        {
            return this.size;
        }
    }


    /**
     * This is a raw iterator over the live list, whose contents are replaced whenever
     * resetVisibleSections runs.
     */
    public Iterator visibleSectionIterator()
    {
        return this.visibleSections.iterator();
    }


    public void addSelectionChangedObserver(SelectionChangedObserver selectionChangedObserver, boolean isOnEventThread)
    {
        this.observableOverlord.addObserver(selectionChangedObserver, isOnEventThread);
    }


    public void removeSelectionChangedObserver(SelectionChangedObserver selectionChangedObserver)
    {
        this.observableOverlord.removeObserver(selectionChangedObserver);
    }


    private void notifyPaletteSelectionChanged(final PaletteSection paletteSection)
    {
        // The section is captured by the anonymous notification, and each registered observer is
        // cast to SelectionChangedObserver before being called.
        this.observableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object o)
            {
                ((SelectionChangedObserver) o).paletteSelectionChanged(paletteSection);
            }
        });
    }



    /**
     * Requires initialize to have run first. Disabling stops arrow hover and clicks, the popup,
     * and palette interaction. The whole main panel is repainted so the background colour changes.
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;

        this.nextButton.setEnabled(isEnabled);
        this.previousButton.setEnabled(isEnabled);
        this.palette.setEnabled(isEnabled);

        this.mainPanel.repaint();
    }





    /**
     * The visible list and item sizes are rebuilt first. After that the popup and the current
     * selection are brought into line with the new list.
     */
    public void resetVisibleSections()
    {
        rebuildVisiblePalettes();

        this.popupMenu.resetVisibleSections();

        resetCurrentPaletteAfterVisiblePalettesChange();


    }

    private void resetCurrentPaletteAfterVisiblePalettesChange()
    {
        // With no section selected there is nothing to correct.
        if (this.palette.getSection() == null)
        {
            return;
        }

        // The current section is kept only if it is still visible and more than 80 percent of its
        // items are enabled. Otherwise the first visible section is chosen. If none is visible,
        // the current section stays.
        if (this.palette.getSection().isVisible() && isMostlyEnabled(this.palette.getSection()))
        {
            return;
        }


        if (!this.visibleSections.isEmpty())
        {
            PaletteSection paletteSection = this.visibleSections.get(0);

            setCurrentPaletteSection(paletteSection);
        }
    }

    private boolean isMostlyEnabled(PaletteSection paletteSection)
    {
        int correctAmount = 0;
        List<PaletteItem> items = paletteSection.getItems();
        Iterator<PaletteItem> iterator = items.iterator();
        while (iterator.hasNext())
        {
            PaletteItem paletteItem =  iterator.next();
            if (paletteItem.isEnabled())
            {
                correctAmount++;
            }
        }

        // For example, 4 of 5 enabled gives exactly 0.8, which is not enough, while 5 of 5 passes.
        // An empty section gives 0/0, which is NaN, and fails the test.
        float agreementFactor = (float)correctAmount / (float)items.size();

        return agreementFactor > 0.8;
    }


    private void rebuildVisiblePalettes()
    {
        this.visibleSections.clear();
        Iterator<PaletteSection> iterator = this.availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection =  iterator.next();
            if (paletteSection.isVisible())
            {
                this.visibleSections.add(paletteSection);
            }
        }

        // Items in every available section are reset, but only the visible sections are measured
        // again below.
        resetPaletteItems();

        sizePaletteSectionItems(visibleSections);
    }




    private void resetPaletteItems()
    {
        Iterator<PaletteSection> iterator = this.availableSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection =  iterator.next();
            paletteSection.resetPaletteItems();
        }
    }




    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Only the font is pushed to the palette, and the popup menu updates itself.
        this.palette.setFont(languageInfo.getFont());
        this.popupMenu.languageInfoChanged(languageInfo);
    }


    public PaletteSection getVisiblePaletteSectionWithOrder(int number)
    {
        Iterator<PaletteSection> iterator = this.visibleSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSection paletteSection = iterator.next();
            // Returns the first visible section whose definition order matches. It returns null
            // when none matches, including when the matching section is invisible.
            if (paletteSection.getDefinition().getOrder() == number)
            {
                return paletteSection;
            }
        }

        return null;
    }
}
